/*
 * Displays an email text field in a form and keeps the form element's text value, error message
 * and required markers in step with the widget. The constructor inflates view_email, finds its
 * children and installs the email input filter once. bindElementData then does all per-element
 * wiring: hint, stored text, enabled state, answer watcher, required dividers, the clear-button
 * subscription and the focus listener. onValueSet receives either an error message or null and
 * updates the error text and divider colour. The current watcher and clear observer are kept
 * between binds, so each bind can detach the previous ones first.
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
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleCoroutineScope
import app.formbuilder.ui.FormBuilderContract
import app.formbuilder.ui.FormElement
import app.formbuilder.ui.FormElementView
import app.formbuilder.ui.TextFormElement
import androidx.viewbinding.ViewBindings
import com.norrovan.base.views.DescriptionTextView
import com.shoptalk.eu.mobile.R
import androidx.core.content.ContextCompat
import extensions.EmailFilter
import app.extensions.hide
import app.extensions.show
import focus.FocusListeners
import io.reactivex.rxjava3.internal.functions.Functions
import io.reactivex.rxjava3.internal.observers.LambdaObserver
import com.jakewharton.rxbinding4.view.clicks
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit

@SuppressLint("ViewConstructor")
class EmailFormView(
    context: Context,
    private val fragmentManager: FragmentManager,
    private val lifecycleScope: LifecycleCoroutineScope,
    formBuilderContract: FormBuilderContract,
) : FormElementView<FormElement>(
    context = context,
    formBuilderContract = formBuilderContract,
) {

    private val editText: AppCompatEditText
    private val clearButton: AppCompatImageView
    private val errorText: AppCompatTextView
    private val label: DescriptionTextView
    private val errorDivider: View
    private val sideDivider: View
    private val sidePaddingDivider: View
    /**
     * Both of these are kept across binds so the next bind can detach the watcher and drop the
     * clear subscription that belong to the previous element.
     */
    private var textWatcher: TextAnswerWatcher? = null
    private var clearObserver: LambdaObserver<Unit>? = null

    init {
        // The layout is inflated unattached and then added by hand, so the inflated root becomes
        // this view's single child.
        val view = LayoutInflater.from(context).inflate(R.layout.view_email, this, false)
        this.addView(view)

        // Finds a child of the inflated layout and fails when the layout lacks it
        fun requireChild(id: Int): View =
            ViewBindings.findChildViewById<View>(view, id)
                ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))

        this.editText = requireChild(R.id.etEmail) as AppCompatEditText
        requireChild(R.id.ivAsteric) as AppCompatImageView
        this.clearButton = requireChild(R.id.ivClearEt) as AppCompatImageView
        this.errorText = requireChild(R.id.tvError) as AppCompatTextView
        this.label = requireChild(R.id.tvLabelEmail) as DescriptionTextView
        this.errorDivider = requireChild(R.id.viewDivider)
        this.sideDivider = requireChild(R.id.viewSideDivider)
        this.sidePaddingDivider = requireChild(R.id.viewSideDividerPadding)
        // The layout's root has to be a ConstraintLayout
        view as ConstraintLayout

        // The filter is set once here rather than on each bind, so every element bound to this
        // view gets the same email input filter.
        editText.filters = arrayOf(
            EmailFilter()
        )
    }

    override fun bindElementData(formElement: FormElement) {
        // The cast throws ClassCastException if this view is bound to anything other than a
        // TextFormElement.
        val textFormElement = formElement as TextFormElement
        super.bindElementData(textFormElement)

        textFormElement.textValue().hint.let {
            editText.hint = it
        }

        // The old watcher has to be detached before setText below. Otherwise, writing the new
        // element's stored value would reach the watcher that is still bound to the previous
        // element.
        textWatcher?.let { editText.removeTextChangedListener(it) }

        // The editable state and the error divider both follow isRequiredAndEditable, so a
        // read-only field shows no divider at all.
        editText.isEnabled = isRequiredAndEditable()
        editText.setText(textFormElement.textValue().value)

        if (!isRequiredAndEditable()) {
            errorDivider.visibility = View.GONE
        } else {
            errorDivider.visibility = View.VISIBLE
        }

        setLabel(label, fragmentManager, lifecycleScope)

        // The new watcher is attached only after setText, so filling in the stored value does not
        // trigger it.
        TextAnswerWatcher(this, textFormElement).also {
            editText.addTextChangedListener(it)
            textWatcher = it
        }

        // Any value other than true, including false, hides both required-side dividers.
        when (textFormElement.attributes().required) {
            true -> {
                sideDivider.show()
                sidePaddingDivider.show()
            }
            else -> {
                sideDivider.hide()
                sidePaddingDivider.hide()
            }
        }

        // The clear subscription is handed to the contract's disposables, replacing the one of the
        // previous bind. Taps are debounced by 500 ms and handled on the main thread.
        val disposables = formBuilderContract.disposables()
        this.clearObserver?.let { disposables.remove(it) }
        val clearClicks = clearButton.clicks()
            .debounce(500L, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
        // Each tap that passes the debounce clears the field's text. The text can be null, hence
        // the safe call. The observer has no error handler of its own.
        val clearObserver = LambdaObserver<Unit>({ editText.text?.clear() }, Functions.ON_ERROR_MISSING, Functions.EMPTY_ACTION, Functions.emptyConsumer())
        clearClicks.subscribe(clearObserver)
        disposables.add(clearObserver)
        this.clearObserver = clearObserver

        editText.onFocusChangeListener = FocusListeners(1, this)
    }

    /**
     * A non-null value is shown as the error text with a red divider. Null hides the text with
     * INVISIBLE, which keeps its space in the layout, and turns the divider back to grey.
     */
    override fun onValueSet(value: String?) {
        value?.let { notNullValue ->
            errorText.visibility = View.VISIBLE
            errorText.text = notNullValue
            errorDivider.setBackgroundColor(ContextCompat.getColor(context, R.color.login_red))
        } ?: kotlin.run {
            errorText.visibility = View.INVISIBLE
            errorDivider.setBackgroundColor(ContextCompat.getColor(context, R.color.grey_430_60))
        }
    }

    companion object {
        const val placeholder = 0
    }

}
