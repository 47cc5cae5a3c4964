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

    fun font(typeface: Typeface?) = setFontFamily(typeface)

    fun setStyle(style: Style) = apply { spans += StyleSpan(style.typeface) }

    fun size(px: Int) = apply { spans += AbsoluteSizeSpan(px) }
}

/** A span made by [factory] for each part it styles. */
class SpanEntry(private val factory: SpanFactory) {
    fun create(): Any = factory.create()
}

/**
 * Builds a text from parts, each styled by a [SpannableTextBuilder]: [append] adds a styled part; or
 * [add] a style, write to [content], then [applyStyle] puts the style on what was written since.
 */
class SpannableBuilder {
    val builder = SpannableStringBuilder()
    val content: SpannableStringBuilder get() = builder
    val spannable: SpannableStringBuilder get() = builder
    private var style: SpannableTextBuilder? = null
    private var start = 0

    /** A span that still waits for the end of its text. */
    class OpenSpan(val span: Any, val start: Int)

    fun appendStyled(style: SpannableTextBuilder, text: CharSequence) = apply {
        add(style)
        builder.append(text)
        applyStyle()
    }

    fun append(style: SpannableTextBuilder, text: CharSequence) = appendStyled(style, text)

    fun spannable(style: SpannableTextBuilder, text: CharSequence) = appendStyled(style, text)

    /** A style on its own, such as an image, over one placeholder character. */
    fun appendSpan(style: SpannableTextBuilder) = appendStyled(style, " ")

    fun append(style: SpannableTextBuilder) = appendSpan(style)

    fun appendText(text: CharSequence) = apply { builder.append(text) }

    fun append(text: CharSequence) = appendText(text)

    fun add(style: SpannableTextBuilder) {
        this.style = style
        start = builder.length
    }

    fun applyStyle() {
        style?.spans?.forEach { span ->
            builder.setSpan(if (span is SpanEntry) span.create() else span, start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        style = null
    }

    fun newLine() {
        builder.append('\n')
    }

    fun build(): CharSequence = builder
}
