/*
 * Holds the app's shared colour palette and builds rounded background drawables from it. panel is
 * the base factory, and accent and ripple both call it, so any change to its dp scaling or stroke
 * affects all three.
 */
package top.tortevo.callwork.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable

internal object AppUi {
    val background = Color.rgb(246, 246, 243)
    val surface = Color.WHITE
    val border = Color.rgb(225, 228, 232)
    val text = Color.rgb(35, 39, 44)
    val secondary = Color.rgb(98, 105, 113)
    val primary = Color.rgb(45, 92, 197)
    val subtle = Color.rgb(239, 241, 244)
    val selected = Color.rgb(234, 240, 252)
    val success = Color.rgb(39, 114, 82)
    val warning = Color.rgb(143, 91, 19)

    fun panel(
        context: Context,
        color: Int = surface,
        radius: Int = 12,
        stroke: Boolean = false,
    ): GradientDrawable = GradientDrawable().apply {
        setColor(color)
        // The radius is given in dp, so at density 2.0 the default 12 becomes 24 px.
        cornerRadius = radius * context.resources.displayMetrics.density
        if (stroke) {
            // Truncating density keeps the stroke a whole number of pixels, and coerceAtLeast(1)
            // keeps a density below 1, where 0.75 truncates to 0, from producing no border.
            val width = context.resources.displayMetrics.density.toInt().coerceAtLeast(1)
            setStroke(width, border)
        }
    }

    fun accent(context: Context): GradientDrawable = panel(context, primary, 10)

    // Ripple tinted with the primary color at low alpha; the surface panel acts as the mask.
    fun ripple(context: Context, color: Int = 0): RippleDrawable =
        RippleDrawable(
            ColorStateList.valueOf(0x182D5CC5),
            panel(context, color, 8),
            panel(context, surface, 8),
        )
}
