/*
 * Shows a URL text answer in a form, with one look for editable elements and another for read-only
 * ones. The init block inflates the layout and fails at once if any required child is missing. It
 * also saves the field's own text colours before any bind changes them. Each bindElementData call
 * restyles the field and writes the stored text between removing the last watcher and adding a new
 * TextAnswerWatcher. It also subscribes throttled click handlers for the clear icon and the field
 * itself, adding each to the contract's disposables, while onValueSet shows or clears an error
 * message and recolours the divider to match.
 */
package app.form.views

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LifecycleCoroutineScope
import app.extensions.hide
import app.extensions.show
import app.dimens.DimensionUtil
import app.formbuilder.ui.FormBuilderContract
import app.formbuilder.ui.FormElement
import app.formbuilder.ui.FormElementView
import app.formbuilder.ui.TextFormElement
import com.norrovan.base.views.DescriptionTextView
import com.shoptalk.eu.mobile.R
import com.jakewharton.rxbinding4.view.clicks
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.internal.functions.Functions
import io.reactivex.rxjava3.internal.observers.LambdaObserver
import androidx.core.content.ContextCompat
import androidx.viewbinding.ViewBindings
import java.util.concurrent.TimeUnit

@SuppressLint("ViewConstructor")
class UrlFieldView(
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
    val sideDividerPadding: View
    val sideDivider: View
    /** The watcher of the last bind, removed before the next bind writes its answer. */
    private var textWatcher: TextAnswerWatcher? = null
    /** The field's own text colours, given back when an editable element is bound. */
    private val editableTextColors: ColorStateList

    init {
        val view = LayoutInflater.from(getContext()).inflate(R.layout.view_url, this, false)
        addView(view)

        // every child looked up here is required
        fun missingView(id: Int): Nothing =
            throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))

        editText = ViewBindings.findChildViewById<AppCompatEditText>(view, R.id.etUrl) ?: missingView(R.id.etUrl)
        // Read right after the lookup, while the colours still come from the layout.
        editableTextColors = editText.textColors
        // Checks that the asterisk child exists and is an AppCompatImageView; no field keeps the
        // reference.
        ViewBindings.findChildViewById<View>(view, R.id.ivAsteric) as AppCompatImageView? ?: missingView(R.id.ivAsteric)
        clearIcon = ViewBindings.findChildViewById<AppCompatImageView>(view, R.id.ivClearEt) ?: missingView(R.id.ivClearEt)
        errorText = ViewBindings.findChildViewById<AppCompatTextView>(view, R.id.tvError) ?: missingView(R.id.tvError)
        labelText = ViewBindings.findChildViewById<DescriptionTextView>(view, R.id.tvLabelUrl) ?: missingView(R.id.tvLabelUrl)
        divider = ViewBindings.findChildViewById<View>(view, R.id.viewDivider) ?: missingView(R.id.viewDivider)
        sideDivider = ViewBindings.findChildViewById<View>(view, R.id.viewSideDivider) ?: missingView(R.id.viewSideDivider)
        sideDividerPadding =
            ViewBindings.findChildViewById<View>(view, R.id.viewSideDividerPadding) ?: missingView(R.id.viewSideDividerPadding)
        // Fails with ClassCastException unless the inflated root is a ConstraintLayout; the result
        // of the cast is not kept.
        view as ConstraintLayout
    }

    override fun bindElementData(formElement: FormElement) {
        // Throws ClassCastException for any element that is not a TextFormElement.
        val urlElement = formElement as TextFormElement

        super.bindElementData(urlElement)


        urlElement.attributes().hint.let { elementTemplate ->
            editText.setHint(elementTemplate)

        }
        setLabel(labelText, fragmentManager, lifecycleScope)

        // Read-only elements lose focusability and get the unselected background, a fixed blue
        // text colour and 8 dp of padding on both sides.
        if (!isRequiredAndEditable()) {
            divider.hide()//Hide the line under the url
            editText.isFocusable = false// Remove focus and blinking cursor
            // The background is set before the padding because a background drawable that carries
            // its own padding replaces the view's padding.
            editText.setBackgroundResource(R.drawable.bg_et_unselected)
            editText.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.blue_630
                )
            )
            editText.setPadding(
                DimensionUtil.dpToPx(8),
                DimensionUtil.dpToPx(4),
                DimensionUtil.dpToPx(8),
                DimensionUtil.dpToPx(4)
            )// add some padding

        } else {
            divider.show()
            // Setting focusable in touch mode to true also makes the view focusable again, undoing
            // the read-only branch of an earlier bind.
            editText.isFocusableInTouchMode = true
            editText.setTextColor(editableTextColors)
            editText.setBackgroundResource(R.drawable.bg_et_selected)
            // Set after the background for the same reason as above; the left padding is 0 here
            // instead of 8 dp.
            editText.setPadding(
                0,
                DimensionUtil.dpToPx(4),
                DimensionUtil.dpToPx(8),
                DimensionUtil.dpToPx(4)
            ) // add some padding
        }

        // The stored answer is set after the last bind's watcher is removed and before this bind's
        // watcher is attached, so restoring it goes through neither.
        textWatcher?.let { editText.removeTextChangedListener(it) }
        editText.setText(urlElement.textValue().value)

        // The new watcher is stored so that the next bind can remove it.
        editText.addTextChangedListener(TextAnswerWatcher(this, urlElement).also { textWatcher = it })

        // Required elements show both the side line and its padding view; all other elements hide
        // both.
        val showVerticalLine = urlElement.attributes().required
        if (showVerticalLine) {
            sideDivider.show()
            sideDividerPadding.show()
        } else {
            sideDivider.hide()
            sideDividerPadding.hide()
        }

        // throttled clicks on the clear icon
        val clearClickDisposables = formBuilderContract.disposables()
        // Only the first click in each 500 ms window reaches UrlClearClickAction, delivered on the
        // main thread.
        val clearClicks = clearIcon.clicks()
            .throttleFirst(500L, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
        val clearClickObserver = LambdaObserver(UrlClearClickAction(this), Functions.ON_ERROR_MISSING, Functions.EMPTY_ACTION, Functions.emptyConsumer())
        clearClicks.subscribe(clearClickObserver)
        clearClickDisposables.add(clearClickObserver)

        // Gaining focus moves the view to State.EDIT; losing it goes back to DEFAULT_STATE.
        editText.setOnFocusChangeListener { _, hasFocus ->
            updateState(if (hasFocus) State.EDIT else DEFAULT_STATE)
        }

        // throttled clicks on the text field
        val urlClickDisposables = formBuilderContract.disposables()
        // Clicks on the field go to UrlOpenClickAction under the same 500 ms window; unlike the
        // clear icon stream, no observeOn is added here.
        val urlClicks = editText.clicks()
            .throttleFirst(500L, TimeUnit.MILLISECONDS)
        val urlClickObserver = LambdaObserver(UrlOpenClickAction(this), Functions.ON_ERROR_MISSING, Functions.EMPTY_ACTION, Functions.emptyConsumer())
        urlClicks.subscribe(urlClickObserver)
        // Each bind adds both new subscriptions to the disposables obtained from the contract.
        urlClickDisposables.add(urlClickObserver)

    }

    override fun onValueSet(formValue: String?) {
        // Any non-null message shows the error and turns the divider red, even an empty one; for
        // example, "" leaves a visible blank error line. Only null hides the error and restores
        // the grey divider.
        if (formValue != null) {
            errorText.visibility = View.VISIBLE
            errorText.text = formValue
            divider.setBackgroundColor(ContextCompat.getColor(context, R.color.login_red))
        } else {
            errorText.visibility = View.INVISIBLE
            divider.setBackgroundColor(ContextCompat.getColor(context, R.color.grey_430_60))
        }
    }


    companion object {
        /**
         * The state passed to updateState when the field loses focus.
         */
        private const val DEFAULT_STATE = 0
    }
}
