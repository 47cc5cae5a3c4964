package spannable

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import androidx.annotation.ColorInt
import spans.SpanFactory

/** The spans that a part of a text gets: objects, or [SpanEntry]s that make a new span per part. */
class SpannableTextBuilder {
  val spans: MutableList<Any> = mutableListOf()

  fun color(@ColorInt color: Int) {
    spans += ForegroundColorSpan(color)
  }

  fun setColor(@ColorInt color: Int) = color(color)
}

/** A span made by [factory] for each part it styles. */
class SpanEntry(private val factory: SpanFactory) {
  fun create(): Any = factory.create()
}

/** Builds a text from parts, each styled by a [SpannableTextBuilder]. */
class SpannableBuilder {
  val builder = SpannableStringBuilder()
  val content: SpannableStringBuilder get() = builder

  fun append(style: SpannableTextBuilder, text: String) {
    val start = builder.length
    builder.append(text)
    style.spans.forEach { span ->
      builder.setSpan(if (span is SpanEntry) span.create() else span, start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
  }

  fun spannable(style: SpannableTextBuilder, text: String) = append(style, text)

  fun build(): CharSequence = builder
}
