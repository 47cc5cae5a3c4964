package app.util

import android.content.Context
import android.util.TypedValue
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt

object DialogUtils {
  /** The colour that the theme gives [attr]. */
  @ColorInt
  fun resolveColor(context: Context, @AttrRes attr: Int): Int {
    val value = TypedValue()
    context.theme.resolveAttribute(attr, value, true)
    return value.data
  }
}
