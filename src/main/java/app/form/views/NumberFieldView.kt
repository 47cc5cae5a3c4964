/*
 * Shows a whole-number form answer in a text field and keeps the field and the element's stored
 * long value in step. The init block inflates the layout and fails at once if any required child
 * is missing. bindElementData then prepares one element: it removes the previous bind's watcher,
 * writes the stored value through applyNumber, and only afterwards attaches a new
 * NumberTextWatcher, so restoring the value reaches neither watcher. applyNumber parses text with
 * the element's locale, stores the long, and rewrites the field either grouped or as plain digits.
 * When parsing fails it falls back to lastValidText, and errors arrive through onValueSet.
 */
package app.form.views

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LifecycleCoroutineScope
import app.extensions.invisible
import app.extensions.show
import app.formbuilder.ui.FormBuilderContract
import app.formbuilder.ui.FormElement
import app.formbuilder.ui.FormElementView
import app.formbuilder.ui.NumberFormElement
import com.norrovan.base.views.DescriptionTextView
import com.shoptalk.eu.mobile.R
import focus.FocusListeners
import java.text.NumberFormat
import java.text.ParseException
import java.util.Locale
import com.jakewharton.rxbinding4.view.clicks
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.internal.functions.Functions
import io.reactivex.rxjava3.internal.observers.LambdaObserver
import androidx.viewbinding.ViewBindings
import java.util.concurrent.TimeUnit

@SuppressLint("ViewConstructor")
class NumberFieldView(
    context: Context,
    val fragmentManager: androidx.fragment.app.FragmentManager,
    lifecycleScope: LifecycleCoroutineScope,
    formBuilderContract: FormBuilderContract
) : FormElementView<FormElement>(context, formBuilderContract) {

    /**
     * Passed to setLabel together with fragmentManager on every bind.
     */
    val lifecycleScope: androidx.lifecycle.LifecycleCoroutineScope = lifecycleScope

    val editText: AppCompatEditText
    val clearIcon: AppCompatImageView
    val errorText: AppCompatTextView
    val labelText: DescriptionTextView
    val divider: View
    val sideDivider: View

    init {
        val view = LayoutInflater.from(getContext()).inflate(R.layout.view_number, this, false)
        addView(view)

        // every child looked up here is required
        fun missingView(id: Int): Nothing =
            throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))

        editText = ViewBindings.findChildViewById<AppCompatEditText>(view, R.id.etTextbox) ?: missingView(R.id.etTextbox)
        clearIcon = ViewBindings.findChildViewById<AppCompatImageView>(view, R.id.ivClearEt) ?: missingView(R.id.ivClearEt)
        errorText = ViewBindings.findChildViewById<AppCompatTextView>(view, R.id.tvError) ?: missingView(R.id.tvError)
        labelText =
            ViewBindings.findChildViewById<DescriptionTextView>(view, R.id.tvLabelTextbox) ?: missingView(R.id.tvLabelTextbox)
        divider = ViewBindings.findChildViewById<View>(view, R.id.viewDivider) ?: missingView(R.id.viewDivider)
        sideDivider = ViewBindings.findChildViewById<View>(view, R.id.viewSideDivider) ?: missingView(R.id.viewSideDivider)
        // Fails with ClassCastException unless the inflated root is a ConstraintLayout; the result
        // of the cast is not kept.
        view as ConstraintLayout
    }


    /**
     * Watcher attached by the last bind; bindElementData removes it before writing the stored
     * value and then replaces it.
     */
    var textWatcher: NumberTextWatcher? = null
    /**
     * Last text that applyNumber parsed, as it was passed in rather than as reformatted; written
     * back when a parse fails. It is empty until the first successful parse.
     */
    var lastValidText: String = ""
    /**
     * Raised by applyNumber when it is called with suppress = true, before the field's text is
     * written; nothing in this class lowers it again.
     */
    var suppressFormat = false


    override fun bindElementData(formElement: FormElement) {
        // Throws ClassCastException for any element that is not a NumberFormElement.
        val numberElement = formElement as NumberFormElement

        super.bindElementData(numberElement)


        numberElement.attributes().hint.let { elementTemplate ->
            editText.setHint(elementTemplate)
        }

        // The element's locale tag, such as "de-DE", picks the grouping and decimal separators
        // used for both parsing and formatting below.
        val locale: Locale = Locale.forLanguageTag(numberElement.attributes().locale)


        setLabel(labelText, fragmentManager, lifecycleScope)

        // The field accepts input only when isRequiredAndEditable() is true, and the divider line
        // shows in that same case.
        editText.isEnabled = isRequiredAndEditable()
        if (!isRequiredAndEditable()) {
            divider.visibility = View.GONE
        } else {
            divider.visibility = View.VISIBLE
        }

        val formatter: NumberFormat = NumberFormat.getInstance(locale)

        textWatcher?.let { old ->
            editText.removeTextChangedListener(old)
        }

        // A null stored value leaves the field's current text as it is.
        numberElement.getNumberAnswer().value?.let { initialValue ->
            // start from plain digits (no grouping)
            val plain = initialValue.toLong().toString()
            // Example: a stored 1234567 becomes "1234567", parses back to 1234567 and, under en-US
            // with formatted set, is shown as "1,234,567"; suppress is false here, so
            // suppressFormat is not touched.
            applyNumber(plain, formatter, numberElement, suppress = false)
        }

        val watcher = NumberTextWatcher(this, formatter, numberElement)
        editText.addTextChangedListener(watcher)
        textWatcher = watcher

        // The side line marks required elements, whether or not they are editable.
        val showVerticalLine = numberElement.attributes().required
        if (showVerticalLine) {
            sideDivider.visibility = View.VISIBLE
        } else {
            sideDivider.visibility = View.GONE
        }

        // throttled clicks on the clear icon
        val clearClickDisposables = formBuilderContract.disposables()
        // Only the first click in each 500 ms window reaches ClearClickAction, delivered on the
        // main thread; the observer joins the contract's disposables so it is disposed together
        // with them.
        val clearClicks = clearIcon.clicks()
            .throttleFirst(500L, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
        val clearClickObserver = LambdaObserver(ClearClickAction(this), Functions.ON_ERROR_MISSING, Functions.EMPTY_ACTION, Functions.emptyConsumer())
        clearClicks.subscribe(clearClickObserver)
        clearClickDisposables.add(clearClickObserver)

        editText.setOnFocusChangeListener(FocusListeners(this))
    }


    /**
     * Any non-empty message is shown as the error; null or empty hides the error text.
     */
    override fun onValueSet(formValue: String?) {

        if (!formValue.isNullOrEmpty()) {
            errorText.text = formValue
            errorText.show()
        } else {
            errorText.invisible()
        }
    }

    /**
     * Puts the cursor after the last character of the new text.
     */
    private fun setTextAndSetSelection(it: String) {
        editText.setText(it)
        editText.setSelection(it.length)
    }


    fun applyNumber(
        text: String,
        formatter: NumberFormat,
        numberElement: NumberFormElement,
        suppress: Boolean
    ) {
        try {
            // NumberFormat.parse reads the longest valid prefix, so "12abc" gives 12; it throws
            // ParseException when nothing at the start parses, as with empty text.
            val parsed = formatter.parse(text)
            if (parsed == null) {
                editText.setText("")
                return
            }

            // Fractions are cut, not rounded: "12.7" under en-US parses to 12.7 and is stored as
            // 12.
            val value = parsed.toLong()
            numberElement.getNumberAnswer().value = value
            // The input text is kept here, not the reformatted string written below.
            lastValidText = text

            if (numberElement.getNumberAnswer().formatted) {
                // format when requested
                val formatted = formatter.format(value)
                // The flag is raised before setText, so it is already true while the text change
                // listeners run on the new text.
                if (suppress) suppressFormat = true
                setTextAndSetSelection(formatted)
            } else {
                // show plain digits of the stored whole number
                if (suppress) suppressFormat = true
                setTextAndSetSelection(value.toString())
            }
        } catch (_: NumberFormatException) {
            // A failed parse restores the last accepted text and leaves the stored value
            // unchanged.
            setTextAndSetSelection(lastValidText)
        } catch (_: ParseException) {
            setTextAndSetSelection(lastValidText)
        }
    }


    companion object {
        private const val DEFAULT_STATE = 0
    }
}
