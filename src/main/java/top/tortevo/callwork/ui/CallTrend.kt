/*
 * Draws a line chart of call counts, with a shaded area under the line, three horizontal gridlines
 * labelled with scale numbers, and a dot and label for each point. Values and labels are fixed
 * when the view is built, and the same pairs form its accessibility description. All geometry is
 * computed in onDraw from the view's current size, with margins in dp.
 */
package top.tortevo.callwork.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.Typeface
import android.view.View
import kotlin.math.max

internal class CallTrend(
    context: Context,
    private val values: List<Int>,
    private val labels: List<String>,
) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        contentDescription = "\u8fd17\u5929\u62e8\u6253\u6b21\u6570\uff1a" +
            labels.zip(values).joinToString { "${it.first} ${it.second}\u6b21" }
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val density = resources.displayMetrics.density
        val left = 24f * density
        val right = width - 12f * density
        val top = 16f * density
        val bottom = height - 30f * density
        // The scale top is at least 2, so an empty or all-zero list never divides by zero.
        // Gridline labels use integer division: a largest value of 5 gives 0, 2 and 5.
        val max = max(2, values.maxOrNull() ?: 0)
        paint.textSize = 10f * resources.displayMetrics.scaledDensity
        paint.typeface = Typeface.create("sans-serif", Typeface.NORMAL)

        for (i in 0..2) {
            val y = bottom - (bottom - top) * i / 2
            paint.color = AppUi.border
            paint.strokeWidth = density
            canvas.drawLine(left, y, right, y, paint)
            paint.color = AppUi.secondary
            paint.textAlign = Paint.Align.LEFT
            canvas.drawText((max * i / 2).toString(), 0f, y + 3f * density, paint)
        }

        val points = values.mapIndexed { i, value ->
            PointF(left + (right - left) * i / 6f, bottom - (bottom - top) * value / max)
        }
        val trend = Path()
        points.forEachIndexed { i, p -> if (i == 0) trend.moveTo(p.x, p.y) else trend.lineTo(p.x, p.y) }
        // Running from the last point down to the bottom corners and closing turns the trend line
        // into a filled region beneath it.
        val area = Path(trend).apply {
            lineTo(right, bottom)
            lineTo(left, bottom)
            close()
        }

        paint.color = AppUi.selected
        paint.style = Paint.Style.FILL
        canvas.drawPath(area, paint)
        paint.shader = null
        paint.color = AppUi.primary
        paint.strokeWidth = 2f * density
        paint.style = Paint.Style.STROKE
        canvas.drawPath(trend, paint)
        paint.style = Paint.Style.FILL

        points.forEachIndexed { index, p ->
            paint.color = AppUi.primary
            canvas.drawCircle(p.x, p.y, 3f * density, paint)
            paint.color = AppUi.secondary
            paint.textAlign = Paint.Align.CENTER
            canvas.drawText(labels[index], p.x, height - 5f * density, paint)
        }
    }
}
