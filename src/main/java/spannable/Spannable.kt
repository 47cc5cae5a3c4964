package spannable

import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.style.AbsoluteSizeSpan
import android.text.style.DynamicDrawableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.MetricAffectingSpan
import android.text.style.StyleSpan
import androidx.annotation.ColorInt
import app.span.image.DrawableSpan
import spans.SpanFactory

/** The spans that a part of a text gets: objects, or [SpanEntry]s that make a new span per part. */
class SpannableTextBuilder {
    enum class Style(val typeface: Int) { NORMAL(Typeface.NORMAL), BOLD(Typeface.BOLD), ITALIC(Typeface.ITALIC) }

    val spans: MutableList<Any> = mutableListOf()

    fun setForegroundColor(@ColorInt color: Int) = apply { spans += ForegroundColorSpan(color) }

    /** An image at its own size (or its bounds, if set) in place of the text. */
    fun setDrawable(drawable: Drawable?) = apply {
        drawable ?: return@apply
        if (drawable.bounds.isEmpty) drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
        spans += DrawableSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE)
    }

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

/** A span made by [factory] for each part it styles. */
class SpanEntry(private val factory: SpanFactory) {
    fun create(): Any = factory.create()
}

/**
 * Builds a text from parts, each styled by a [SpannableTextBuilder]: [appendStyled] adds a styled part; or
 * [add] a style, write to [content], then [applyStyle] puts the style on what was written since.
 */
class SpannableBuilder {
    val content = SpannableStringBuilder()
    private var style: SpannableTextBuilder? = null
    private var start = 0

    /** A span that still waits for the end of its text. */
    class OpenSpan(val span: Any, val start: Int)

    fun appendStyled(style: SpannableTextBuilder, text: CharSequence) = apply {
        add(style)
        content.append(text)
        applyStyle()
    }

    /** A style on its own, such as an image, over one placeholder character. */
    fun appendSpan(style: SpannableTextBuilder) = appendStyled(style, " ")

    fun appendText(text: CharSequence) = apply { content.append(text) }

    fun add(style: SpannableTextBuilder) {
        this.style = style
        start = content.length
    }

    fun applyStyle() {
        style?.spans?.forEach { span ->
            content.setSpan(if (span is SpanEntry) span.create() else span, start, content.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        style = null
    }

    fun newLine() {
        content.append('\n')
    }

    fun build(): CharSequence = content
}
