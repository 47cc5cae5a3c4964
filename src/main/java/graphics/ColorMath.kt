/*
 * Static color helpers over AndroidX ColorUtils: one replaces a color's alpha (0 to 255), the
 * other lays one color over another.
 */
package graphics

import androidx.annotation.ColorInt
import androidx.core.graphics.ColorUtils

object ColorMath {
    @JvmStatic
    fun withAlpha(@ColorInt color: Int, alpha: Int): Int = ColorUtils.setAlphaComponent(color, alpha)

    @JvmStatic
    fun composite(@ColorInt foreground: Int, @ColorInt background: Int): Int = ColorUtils.compositeColors(foreground, background)
}
