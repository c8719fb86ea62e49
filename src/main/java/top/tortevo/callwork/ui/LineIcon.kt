/*
 * Draws a small stroked icon, chosen by a name string, on a 24-unit design grid scaled to fit the
 * view. onDraw centres the largest square that fits and scales the canvas so that grid coordinates
 * map onto it. It then draws the named shape with the one shared stroke paint, falling back to two
 * concentric circles for any unlisted name. The line helper turns flat coordinate lists into
 * polylines.
 */
package top.tortevo.callwork.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import kotlin.math.min

internal class LineIcon(
    context: Context,
    private val name: String,
    private val tint: Int = AppUi.primary,
) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = tint
        style = Paint.Style.STROKE
        // This width is in grid units, because it is applied after canvas.scale. On a 48 px square
        // view the scale is 2, so the stroke renders 3.4 px wide.
        strokeWidth = 1.7f
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val size = min(width, height).toFloat()
        // save and restore bracket the translate and scale, so neither carries over to anything
        // drawn on this canvas afterwards.
        canvas.save()
        // The offset is half the leftover space on the longer side. A 60×40 view gets a 40 px
        // square shifted 10 px to the right.
        canvas.translate((width - size) / 2f, (height - size) / 2f)
        canvas.scale(size / 24f, size / 24f)
        when (name) {
            "clock" -> {
                canvas.drawCircle(12f, 12f, 9f, paint)
                line(canvas, 12f, 7f, 12f, 12f, 16f, 14f)
            }
            "user" -> {
                canvas.drawCircle(12f, 7f, 4f, paint)
                val body = Path().apply {
                    moveTo(4f, 21f)
                    // close() adds a straight bottom edge from (20,21) back to (4,21) beneath the
                    // curved shoulders.
                    cubicTo(4f, 12f, 20f, 12f, 20f, 21f)
                    close()
                }
                canvas.drawPath(body, paint)
            }
            "check" -> {
                canvas.drawCircle(12f, 12f, 9f, paint)
                line(canvas, 7f, 12f, 11f, 16f, 17f, 9f)
            }
            "brand", "audio" -> {
                line(canvas, 3f, 10f, 3f, 14f)
                line(canvas, 7.5f, 6f, 7.5f, 18f)
                line(canvas, 12f, 2f, 12f, 22f)
                line(canvas, 16.5f, 7f, 16.5f, 17f)
                line(canvas, 21f, 10f, 21f, 14f)
            }
            "sync" -> {
                // The arc starts at 40° and sweeps 275° clockwise to 315°, leaving an 85° gap on
                // the right side next to the arrowhead corner drawn by the following line.
                canvas.drawArc(4f, 4f, 20f, 20f, 40f, 275f, false, paint)
                line(canvas, 20f, 4f, 20f, 10f, 14f, 10f)
            }
            "home" -> {
                line(canvas, 3f, 11f, 12f, 3f, 21f, 11f)
                line(canvas, 5f, 10f, 5f, 21f, 10f, 21f, 10f, 15f, 14f, 15f, 14f, 21f, 19f, 21f, 19f, 10f)
            }
            "phone" -> {
                val p = Path().apply {
                    moveTo(6f, 3f)
                    lineTo(3f, 5f)
                    cubicTo(2f, 12f, 12f, 22f, 19f, 21f)
                    lineTo(21f, 18f)
                    lineTo(16f, 14f)
                    lineTo(13f, 16f)
                    cubicTo(10f, 14f, 8f, 12f, 7f, 9f)
                    lineTo(10f, 7f)
                    close()
                }
                canvas.drawPath(p, paint)
            }
            "folder" -> line(canvas, 3f, 20f, 3f, 5f, 9f, 5f, 12f, 8f, 21f, 8f, 21f, 20f, 3f, 20f)
            "upload" -> {
                line(canvas, 12f, 16f, 12f, 3f)
                line(canvas, 7f, 8f, 12f, 3f, 17f, 8f)
                line(canvas, 4f, 16f, 4f, 21f, 20f, 21f, 20f, 16f)
            }
            "delete" -> {
                line(canvas, 9f, 5f, 21f, 5f, 21f, 19f, 9f, 19f, 2f, 12f, 9f, 5f)
                line(canvas, 12f, 9f, 17f, 15f)
                line(canvas, 17f, 9f, 12f, 15f)
            }
            "rank" -> {
                canvas.drawRoundRect(3f, 13f, 7f, 21f, 1f, 1f, paint)
                canvas.drawRoundRect(10f, 4f, 14f, 21f, 1f, 1f, paint)
                canvas.drawRoundRect(17f, 9f, 21f, 21f, 1f, 1f, paint)
            }
            "back" -> line(canvas, 15f, 6f, 9f, 12f, 15f, 18f)
            "arrow" -> line(canvas, 9f, 6f, 15f, 12f, 9f, 18f)
            "help" -> {
                canvas.drawCircle(12f, 12f, 9f, paint)
                canvas.drawArc(9f, 6f, 15f, 12f, 180f, 270f, false, paint)
                line(canvas, 12f, 12f, 12f, 14f)
                // With the ROUND cap set on this paint, the point renders as a dot about one
                // stroke width across.
                canvas.drawPoint(12f, 18f, paint)
            }
            else -> {
                canvas.drawCircle(12f, 12f, 8f, paint)
                canvas.drawCircle(12f, 12f, 3f, paint)
            }
        }
        canvas.restore()
    }

    // Draws a polyline through consecutive (x, y) pairs.
    private fun line(canvas: Canvas, vararg points: Float) {
        val path = Path().apply {
            moveTo(points[0], points[1])
            var i = 2
            while (i < points.size) {
                lineTo(points[i], points[i + 1])
                i += 2
            }
        }
        canvas.drawPath(path, paint)
    }
}
