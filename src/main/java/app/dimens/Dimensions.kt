/*
 * Converts dp to pixels using the system display density from Resources.getSystem, not an
 * Activity's resources. The Int versions round to the nearest pixel: at density 2.625, 16 dp gives
 * 42 and 3 dp gives 7.875, rounded to 8.
 */
package app.dimens

import android.content.res.Resources

/** dp to pixels on the device's display. */
object DimensionUtil {
    fun dpToPx(dp: Float): Float = dp * Resources.getSystem().displayMetrics.density
    fun dpToPx(dp: Int): Int = Math.round(dpToPx(dp.toFloat()))
}

/**
 * The JvmName keeps this top-level function's JVM name apart from the others that share its Kotlin
 * name.
 */
@JvmName("dpToPxOf")
fun dpToPx(dp: Float): Float = DimensionUtil.dpToPx(dp)

fun Float.dpToPx(): Float = DimensionUtil.dpToPx(this)

/**
 * Rounds like DimensionUtil.dpToPx(Int), so 16.dp is a whole number of pixels.
 */
val Int.dp: Int get() = DimensionUtil.dpToPx(this)

fun Number.toDp(): Float = DimensionUtil.dpToPx(toFloat())
