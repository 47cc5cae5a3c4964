package app.spans

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.TypefaceSpan
import androidx.annotation.ColorInt

/** The spans that text appended with it gets. */
class SpannableTextBuilder {
  val spans: MutableList<Any> = mutableListOf()

  fun font(typeface: Typeface?) = apply { typeface?.let { spans += TypefaceSpan(it) } }

  fun setColor(@ColorInt color: Int) = apply { spans += ForegroundColorSpan(color) }
}

/**
 * Builds styled text: [append] adds text with a style; or [add] a style, write to [content], then
 * [applyStyle] puts the style on what was written since.
 */
class SpannableBuilder {
  private val text = SpannableStringBuilder()
  private var style: SpannableTextBuilder? = null
  private var start = 0
  val content: Appendable get() = text

  fun append(style: SpannableTextBuilder, value: CharSequence) = apply {
    add(style)
    text.append(value)
    applyStyle()
  }

  fun add(style: SpannableTextBuilder) {
    this.style = style
    start = text.length
  }

  fun applyStyle() {
    style?.spans?.forEach { text.setSpan(it, start, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
    style = null
  }

  fun newLine() {
    text.append('\n')
  }

  fun build(): CharSequence = text
}
