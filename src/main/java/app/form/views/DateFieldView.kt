/*
 * Shows a date form element as a label and a value line, and routes taps to a DateClickListener.
 * init inflates the date layout once and keeps the children that later calls update.
 * bindElementData fills in the displayed text, the label and the required markers. It then
 * subscribes a throttled click stream on the whole view to a listener built for the bound element.
 * onValueSet is called separately and shows or hides the validation message.
 */
package app.form.views

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleCoroutineScope
import app.formbuilder.ui.DateElement
import app.formbuilder.ui.FormBuilderContract
import app.formbuilder.ui.FormElement
import app.formbuilder.ui.FormElementView
import androidx.viewbinding.ViewBindings
import com.norrovan.base.views.DescriptionTextView
import com.shoptalk.eu.mobile.R
import app.copies.UiCopyKey
import com.jakewharton.rxbinding4.view.clicks
import io.reactivex.rxjava3.internal.functions.Functions
import io.reactivex.rxjava3.internal.observers.LambdaObserver
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import app.views.ViewVisibility
import java.util.concurrent.TimeUnit

@SuppressLint("ViewConstructor")
class DateFieldView(
    context: Context,
    val fragmentManager: FragmentManager,
    val lifecycleScope: LifecycleCoroutineScope,
    formBuilderContract: FormBuilderContract
) : FormElementView<FormElement>(context, formBuilderContract) {

    val labelText: DescriptionTextView
    val valueText: AppCompatTextView
    val sideDivider: View
    val sideDividerPadding: View
    val errorText: AppCompatTextView

    init {
        val view = LayoutInflater.from(this.context).inflate(R.layout.view_date, this, false)
        this.addView(view)

        // Looks up a required child of the inflated layout and fails with its resource name when it is missing.
        fun requireView(id: Int): View = ViewBindings.findChildViewById<View>(view, id)
            ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))

        // These four lookups keep no reference. They only make construction fail early when the
        // layout lacks the container, the asterisk image or the divider.
        requireView(R.id.clDatePicker) as ConstraintLayout
        requireView(R.id.ivAsteric) as AppCompatImageView
        errorText = requireView(R.id.tvError) as AppCompatTextView
        labelText = requireView(R.id.tvLabelDate) as DescriptionTextView
        valueText = requireView(R.id.tvValue) as AppCompatTextView
        requireView(R.id.viewDivider)
        sideDivider = requireView(R.id.viewSideDivider)
        sideDividerPadding = requireView(R.id.viewSideDividerPadding)
    }

    override fun bindElementData(formElement: FormElement) {
        // Any element that is not a DateElement makes this cast throw before the superclass binds
        // it.
        formElement as DateElement
        super.bindElementData(formElement)
        // The displayed text falls back in order: the stored value, then the element's default,
        // then the UI copy for UiCopyKey.SELECT. For example, a null value with a non-null
        // defaultValue shows the default, and both null shows the SELECT copy.
        valueText.text = if (formElement.dateValue().value != null) {
            formElement.dateValue().value
        } else if (formElement.dateValue().defaultValue != null) {
            formElement.dateValue().defaultValue
        } else {
            uiCopiesProvider.getCopy(UiCopyKey.SELECT, *arrayOf<Any>())
        }
        setLabel(labelText, fragmentManager, lifecycleScope)
        // The side divider and its padding view are switched together, only from the required
        // attribute.
        val isRequired = formElement.attributes().required
        if (isRequired) {
            ViewVisibility.show(sideDivider)
            ViewVisibility.show(sideDividerPadding)
        } else {
            ViewVisibility.hide(sideDivider)
            ViewVisibility.hide(sideDividerPadding)
        }
        val disposables = formBuilderContract.disposables()
        // The click stream covers this whole view, not just the value text. throttleFirst passes
        // the first tap and drops the rest for 500 ms: taps at 0, 200 and 600 ms deliver the 0 and
        // 600 ms taps. Delivery then moves to the main thread.
        val clicks = this.clicks().throttleFirst(500L, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
        val dateClickListener = DateClickListener(formElement, this)
        // RxJava's missing-handler error consumer is used, so a failure in the stream goes to the
        // global RxJava error handler rather than being handled here.
        val observer = LambdaObserver(dateClickListener, Functions.ON_ERROR_MISSING, Functions.EMPTY_ACTION, Functions.emptyConsumer())
        clicks.subscribe(observer)
        // The observer is added to the contract's disposables() collection rather than kept by
        // this view.
        disposables.add(observer)
    }

    override fun onValueSet(value: String?) {
        // An empty or null message clears the error state. The earlier text stays in errorText.
        if (value.isNullOrEmpty()) {
            ViewVisibility.invisible(errorText)
        } else {
            errorText.text = value
            ViewVisibility.show(errorText)
        }
    }

    companion object {

        @JvmField
        val DEFAULT_VALUE = 0x0
    }
}
