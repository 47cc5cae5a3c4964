/*
 * Base view for one rendered form element, typed by the element data it shows. bind stores the
 * participant ID, the untyped element and the read-only flag, then calls the overridable
 * bindElementData, which keeps the typed data and sets the view's tag and visibility from the
 * element's attributes. buildLabelHtml turns the element's attributes into label HTML, and
 * setLabel puts it into a DescriptionTextView, adding a clickable part that opens a dialog when
 * the element has info text. Copy strings and change notifications both go through
 * formBuilderContract.
 */
package app.formbuilder.ui

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import com.bumptech.glide.Glide
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.norrovan.base.views.DescriptionTextView
import com.shoptalk.eu.mobile.R
import app.dimens.DimensionUtil
import html.asHtmlImgSrcTag
import html.decodeHtmlEntities
import app.ui.HtmlImageGetter
import spannable.SpanEntry
import spannable.SpannableBuilder
import spannable.SpannableTextBuilder
import spans.SpanFactory
import app.copies.UiCopiesOwner
import app.copies.UiCopiesProvider
import app.copies.UiCopyKey

abstract class FormElementView<T : FormElement>(
    context: Context,
    val formBuilderContract: FormElementContract
) : ConstraintLayout(context), UiCopiesOwner {

    open fun onPostBind() {}

    open fun onValueSet(value: String?) {
    }

    /**
     * Read from the contract on each access, so every element view uses the contract's provider.
     */
    override val uiCopiesProvider: UiCopiesProvider
        get() = formBuilderContract.uiCopiesProvider

    /**
     * Both are set only through bind and bindElementData; reading them before bind throws
     * UninitializedPropertyAccessException. Label, required and info checks read formElement, not
     * formElementData.
     */
    lateinit var formElement: BaseFormElement<*>
    lateinit var formElementData: T

    var programParticipantId: String? = null

    var readOnly = false

    /**
     * A required element shown read-only returns false, as does any optional element.
     */
    fun isRequiredAndEditable(): Boolean {
        return formElement.attributes().isRequired && !readOnly
    }

    /**
     * Builds the HTML shown as the element's label: the icon, the label text,
     * a red required marker and the secondary label.
     */
    fun buildLabelHtml(builder: StringBuilder): String {
        // The icon, if any, goes first as an img tag followed by a space.
        val icon = formElement.attributes().icon
        if (icon != null) {
            builder.append(icon.asHtmlImgSrcTag())
            builder.append(" ")
        }

        val label = formElement.attributes().label
        builder.append(label?.trim()?.replace(Regex(""), " ")?.decodeHtmlEntities())
        if (formElement.attributes().required) {
            // The non-breaking space keeps the red asterisk on the same line as the label text.
            builder.append("<font color='red'>\u00A0*</font>")
        }
        // The secondary label comes after the required marker and is cleaned the same way as the
        // label.
        val viewFieldLabel = formElement.attributes().subLabel
        if (viewFieldLabel != null) {
            builder.append("" + viewFieldLabel.trim().replace(Regex(""), " ").decodeHtmlEntities() + "")
        }
        // Returns everything in the builder, including any text the caller put in before; the
        // callers here pass a new builder.
        return builder.toString()
    }

    fun bind(
        elementData: T,
        element: BaseFormElement<*>,
        participantId: String?,
        readOnly: Boolean
    ) {
        // Fields are set before bindElementData so overrides can already read formElement,
        // readOnly and programParticipantId.
        programParticipantId = participantId
        formElement = element
        this.readOnly = readOnly
        bindElementData(elementData)
    }

    fun notifyFormChanged() {
        // Reports the untyped element to the contract, which decides how the form reacts.
        formBuilderContract.onElementChanged(formElement)
    }

    open fun bindElementData(element: T) {
        formElementData = element
        // The tag is the element's ID, so the view can be found with findViewWithTag using that
        // ID.
        tag = element.attributes().id
        // Hidden elements use GONE so they take no space in the layout.
        visibility = if (element.attributes().visible)
            View.VISIBLE
        else View.GONE
    }

    /**
     * When the element has info text, the label gets a colored clickable part
     * that opens the info text in a dialog.
     */
    fun setLabel(
        label: DescriptionTextView,
        fragmentManager: androidx.fragment.app.FragmentManager,
        lifecycleScope: androidx.lifecycle.LifecycleCoroutineScope
    ) {
        // With info text the label is built as a spannable with an extra styled, clickable part;
        // without it the fallback after ?: renders the plain label HTML.
        formElement.attributes().info?.let {
            val labelSpannableBuilder = SpannableBuilder()

            // Supplies drawables for img tags such as the icon when the label HTML is parsed
            // below.
            val imageGetter = HtmlImageGetter(
                lifecycleScope,
                resources = resources,
                requestManager = Glide.with(this),
                textView = label,
                DimensionUtil.dpToPx(18F).toInt(),

                DimensionUtil.dpToPx(18F).toInt(),
                DimensionUtil.dpToPx(4F).toInt(),
                false,
                null
            )
            labelSpannableBuilder.content.append(
                HtmlCompat.fromHtml(buildLabelHtml(StringBuilder()), HtmlCompat.FROM_HTML_MODE_LEGACY, imageGetter, null)
            )

            // The extra part is colored blue_530 and gets a span from SpanFactory at the front of
            // its span list.
            val annotationTextBuilder = SpannableTextBuilder()
            annotationTextBuilder.setForegroundColor(ContextCompat.getColor(context, R.color.blue_530))
            annotationTextBuilder.spans.add(0, SpanEntry(SpanFactory()))
            labelSpannableBuilder.appendStyled(annotationTextBuilder, "")
            val labelSpannable = labelSpannableBuilder.build()
            label.fragmentManager = fragmentManager
            // Leading and trailing whitespace left by the HTML conversion is trimmed before
            // display.
            label.text = labelSpannable.trim()
            val actionList = setOf("")

            // The listener opens the info dialog only for the key registered as a clickable action
            // just above.
            label.clickableActions = actionList
            label.onTextUnitClickListener = { key: String ->
                if (key == "") {
                    // The info text is read again at click time, so the dialog shows the element's
                    // current info.
                    formElement.attributes().info?.let {
                        val builder = MaterialAlertDialogBuilder(context)
                        val dialogView = LayoutInflater.from(context)
                            .inflate(R.layout.form_element_info_dialog, null)
                        builder.setView(dialogView)
                        // A new dialog is created on each tap; it closes on the back key, on a
                        // touch outside it or with the OK button.
                        val dialog = builder.create()
                        dialog.setCanceledOnTouchOutside(true)
                        dialog.setCancelable(true)
                        dialog.show()
                        dialogView.findViewById<DescriptionTextView>(R.id.title)
                            .apply {
                                setHtml(
                                    htmlValue = it,
                                    lifecycleScope = lifecycleScope,
                                    fragmentManager = fragmentManager,
                                )
                                setGravity(Gravity.CENTER)
                            }
                        dialogView.findViewById<MaterialButton>(R.id.dialogButtonPositive)
                            .apply {
                                // The button text comes from the copies provider rather than the
                                // layout.
                                setText(uiCopiesProvider.getCopy(UiCopyKey.OK))
                                setOnClickListener { dialog.dismiss() }
                            }
                    }
                }
            }
        } ?: label.setHtml(
                buildLabelHtml(StringBuilder()),
                lifecycleScope = lifecycleScope,
                fragmentManager = fragmentManager,
        )
    }

    companion object {
        const val DEFAULT_FLAGS = 0
    }

}
