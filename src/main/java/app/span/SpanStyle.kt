package app.span

import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.TextPaint
import android.text.style.AbsoluteSizeSpan
import android.text.style.DynamicDrawableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.MetricAffectingSpan
import android.text.style.StyleSpan
import androidx.annotation.ColorInt
import app.span.image.DrawableSpan

/** The spans that one piece of a SpannableBuilder's text gets. */
class SpanStyle {
  enum class Style(val typeface: Int) { NORMAL(Typeface.NORMAL), BOLD(Typeface.BOLD), ITALIC(Typeface.ITALIC) }

  val spans: MutableList<Any> = mutableListOf()

  fun setForegroundColor(@ColorInt color: Int) = apply { spans += ForegroundColorSpan(color) }

  fun setColor(@ColorInt color: Int) = setForegroundColor(color)

  fun textColor(@ColorInt color: Int) = setForegroundColor(color)

  fun color(@ColorInt color: Int) = setForegroundColor(color)

  /** An image at its own size (or its bounds, if set) in place of the text. */
  fun setDrawable(drawable: Drawable?) = apply {
    drawable ?: return@apply
    if (drawable.bounds.isEmpty) drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
    spans += DrawableSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE)
  }

  fun drawable(drawable: Drawable?) = setDrawable(drawable)

  fun setFontFamily(typeface: Typeface?) = apply {
    typeface ?: return@apply
    spans += object : MetricAffectingSpan() {
      override fun updateDrawState(paint: TextPaint) = updateMeasureState(paint)
      override fun updateMeasureState(paint: TextPaint) {
        paint.typeface = Typeface.create(typeface, paint.typeface?.style ?: Typeface.NORMAL)
      }
    }
  }

  fun setStyle(style: Style) = apply { spans += StyleSpan(style.typeface) }

  fun size(px: Int) = apply { spans += AbsoluteSizeSpan(px) }
}
