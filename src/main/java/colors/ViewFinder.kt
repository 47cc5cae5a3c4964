package colors

import android.content.Context
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import com.google.android.material.color.MaterialColors

object ViewFinder {
    @JvmStatic
    fun resolveColor(context: Context, @AttrRes attr: Int, @ColorInt default: Int): Int = MaterialColors.getColor(context, attr, default)

    /** [overlay] drawn over [base] at [fraction] of its alpha. */
    @JvmStatic
    fun layer(fraction: Float, @ColorInt base: Int, @ColorInt overlay: Int): Int = MaterialColors.layer(base, overlay, fraction)
}
