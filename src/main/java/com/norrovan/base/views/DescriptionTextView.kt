/*
 * Renders an HTML description as styled text in which every link becomes an ActionSpan. setHtml
 * parses the HTML, swaps each URLSpan for an ActionSpan over the same range, and trims the result.
 * showDescription hides the view for a null or blank description; otherwise it shows the view and
 * calls setHtml. When a link is tapped, the span checks the view's clickableActions and either
 * hands the link target to onTextUnitClickListener or opens it with an ACTION_VIEW intent.
 */
package com.norrovan.base.views

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.text.HtmlCompat
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleCoroutineScope
import app.extensions.hide
import app.extensions.show

/**
 * A text that shows HTML descriptions. A tapped link whose target is one of [clickableActions] goes
 * to [onTextUnitClickListener]; any other link opens in the browser.
 */
class DescriptionTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {
    var fragmentManager: FragmentManager? = null
    /**
     * Read at tap time, so changing it later also changes how links already shown behave.
     */
    var clickableActions: Set<String> = emptySet()
    /**
     * When null, tapping an action link does nothing.
     */
    var onTextUnitClickListener: ((String) -> Unit)? = null

    init {
        // Without a link movement method, ClickableSpans in the text don't receive taps.
        movementMethod = LinkMovementMethod.getInstance()
    }

    fun setHtml(htmlValue: String, lifecycleScope: LifecycleCoroutineScope, fragmentManager: FragmentManager) {
        this.fragmentManager = fragmentManager
        val html = HtmlCompat.fromHtml(htmlValue, HtmlCompat.FROM_HTML_MODE_LEGACY)
        // The copy shares its span objects with html, so the spans found in html can be located
        // and removed in text.
        val text = SpannableStringBuilder(html)
        for (link in html.getSpans(0, html.length, URLSpan::class.java)) {
            val start = text.getSpanStart(link)
            val end = text.getSpanEnd(link)
            text.removeSpan(link)
            // Keeps the link's range and only its target string; EXCLUSIVE_EXCLUSIVE stops the
            // span from growing over text inserted at its edges.
            text.setSpan(ActionSpan(link.url), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        // Drops leading and trailing whitespace, such as newlines left by block tags; the trimmed
        // subsequence keeps its spans.
        setText(text.trim())
    }

    /** Shows [description] as HTML, or nothing when there is none. */
    fun showDescription(description: String?, lifecycleScope: LifecycleCoroutineScope, fragmentManager: FragmentManager) {
        // Blank counts as none, so a description of only spaces hides the view just as null does.
        if (description.isNullOrBlank()) {
            hide()
        } else {
            show()
            setHtml(description, lifecycleScope, fragmentManager)
        }
    }

    fun bindDescription(description: String?, lifecycleScope: LifecycleCoroutineScope, fragmentManager: FragmentManager) =
        showDescription(description, lifecycleScope, fragmentManager)

    fun setDescription(description: String?, lifecycleScope: LifecycleCoroutineScope, fragmentManager: FragmentManager) =
        showDescription(description, lifecycleScope, fragmentManager)

    /**
     * Unlike the description methods, this never hides the view, even for blank text.
     */
    fun bindText(text: String, lifecycleScope: LifecycleCoroutineScope, fragmentManager: FragmentManager) =
        setHtml(text, lifecycleScope, fragmentManager)

    /** A tappable part of the text that stands for [key]: an action of the screen or a URL. */
    class ActionSpan(private val key: String) : ClickableSpan() {
        override fun onClick(widget: View) {
            // The span reads its settings from the view it was tapped in, which must be a
            // DescriptionTextView.
            val view = widget as DescriptionTextView
            // Exact string match: a link target "share" counts as an action only if
            // clickableActions holds "share".
            if (key in view.clickableActions) {
                view.onTextUnitClickListener?.invoke(key)
            } else {
                // Any other target is handed to the system as a URI to view.
                view.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(key)))
            }
        }
    }
}
