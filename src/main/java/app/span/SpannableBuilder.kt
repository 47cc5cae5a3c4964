package app.span

import android.text.SpannableStringBuilder
import android.text.Spanned

/** Builds a text piece by piece, each piece with the spans of its SpanStyle. */
class SpannableBuilder {
  val builder = SpannableStringBuilder()

  val spannable: SpannableStringBuilder get() = builder

  /** A span that still waits for the end of its text. */
  class OpenSpan(val span: Any, val start: Int)

  fun appendStyled(style: SpanStyle, text: CharSequence) = apply {
    val start = builder.length
    builder.append(text)
    style.spans.forEach { builder.setSpan(it, start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
  }

  fun append(style: SpanStyle, text: CharSequence) = appendStyled(style, text)

  /** A style on its own, such as an image, over one placeholder character. */
  fun appendSpan(style: SpanStyle) = appendStyled(style, " ")

  fun append(style: SpanStyle) = appendSpan(style)

  fun appendText(text: CharSequence) = apply { builder.append(text) }

  fun append(text: CharSequence) = appendText(text)

  fun build(): CharSequence = builder
}
