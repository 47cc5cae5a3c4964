/*
 * Shows a single-select form field: the constructor inflates the layout and looks up its children,
 * and each bind fills in the label, shows the selected option's label or a fallback text, and sets
 * the arrow tint and side dividers. When the field is required and editable, a throttled click
 * stream on the container is sent to a picker handler. That subscription is added to the
 * contract's disposables, so its lifetime follows that collection. onValueSet shows or hides the
 * error text, and onPostBind resets the shared SelectionState.current to null.
 */
package formfield

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleCoroutineScope
import app.acceptreject.FunctionConsumer
import app.formbuilder.ui.FormBuilderContract
import app.formbuilder.ui.FormElement
import app.formbuilder.ui.FormElementView
import app.formbuilder.ui.SingleSelectFormElement
import com.norrovan.base.views.DescriptionTextView
import com.shoptalk.eu.mobile.R
import formselect.SelectionState
import java.util.concurrent.TimeUnit
import app.copies.UiCopyKey
import app.views.ViewVisibility
import androidx.core.content.ContextCompat
import com.jakewharton.rxbinding4.view.clicks
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.internal.functions.Functions
import io.reactivex.rxjava3.internal.observers.LambdaObserver

/**
 * Lint is suppressed because the constructor needs a fragment manager, scope and contract besides
 * the Context, so this view can only be built in code, not inflated from XML.
 */
@SuppressLint("ViewConstructor")
class SingleSelectFormView(
    context: Context,
    val fragmentManager: FragmentManager,
    lifecycleScope: LifecycleCoroutineScope,
    formBuilderContract: FormBuilderContract
) : FormElementView<FormElement>(context, formBuilderContract) {

    /**
     * Kept so each bind can pass it, with fragmentManager, to the inherited setLabel.
     */
    val lifecycleScope: LifecycleCoroutineScope = lifecycleScope
    /**
     * This is the inflated root itself, and its clicks open the picker.
     */
    val container: ConstraintLayout
    val labelText: DescriptionTextView
    val valueText: AppCompatTextView
    val errorText: AppCompatTextView
    /**
     * Shown together with sideDividerPadding only when the element is marked required.
     */
    val sideDivider: View
    val sideDividerPadding: View
    val arrowIcon: AppCompatImageView

    /**
     * The layout is inflated without attaching, then added with addView, so its root becomes the
     * only child added here; any failed lookup makes construction throw.
     */
    init {
        val root = LayoutInflater.from(getContext())
            .inflate(R.layout.view_single_select, this, false)
        addView(root)
        // Every child of the layout is required; the first missing one is reported by its resource name
        fun requireView(id: Int): View = androidx.viewbinding.ViewBindings.findChildViewById<View>(root, id)
            ?: throw NullPointerException("Missing required view with ID: ${root.resources.getResourceName(id)}")
        requireView(R.id.clPicker) as ConstraintLayout
        requireView(R.id.ivAsteric) as AppCompatImageView
        arrowIcon = requireView(R.id.ivDown) as AppCompatImageView
        // A ClassCastException here means the layout's root is not a ConstraintLayout.
        container = root as ConstraintLayout
        errorText = requireView(R.id.tvError) as AppCompatTextView
        labelText = requireView(R.id.tvLabelSS) as DescriptionTextView
        valueText = requireView(R.id.tvValue) as AppCompatTextView
        requireView(R.id.viewDivider)
        sideDivider = requireView(R.id.viewSideDivider)
        sideDividerPadding = requireView(R.id.viewSideDividerPadding)
    }

    override fun onPostBind() {
        SelectionState.current = null
    }

    override fun bindElementData(formElement: FormElement) {
        // Any element type other than SingleSelectFormElement fails this cast with a
        // ClassCastException.
        val element = formElement as SingleSelectFormElement
        super.bindElementData(element)
        setLabel(labelText, fragmentManager, lifecycleScope)
        val enabled = isRequiredAndEditable()
        valueText.isEnabled = enabled
        // Precedence is selected label, then placeholder, then the SELECT copy with no format
        // arguments; e.g. no selection and placeholder "Choose" gives "Choose".
        var valueStr = if (element.selectionData().selectedOption?.label != null) element.selectionData().selectedOption?.label else if (element.selectionData().placeholder != null) element.selectionData().placeholder else uiCopiesProvider.getCopy(UiCopyKey.SELECT, *arrayOfNulls<Any>(0))
        valueText.text = valueStr
        // With a selection this is its label, otherwise valueStr, so both paths end with the same
        // text.
        var hint = element.selectionData().selectedOption?.label
        if (hint == null) hint = valueStr
        valueText.text = hint
        val isEditable = isRequiredAndEditable()
        // Only required-and-editable fields get a click subscription and the blue arrow; all
        // others get the grey arrow and no click handling.
        if (isEditable) {
            val disposables = formBuilderContract.disposables()
            // throttleFirst lets the first click through and drops the rest for 500 ms, e.g. taps
            // at 0, 200 and 600 ms pass only at 0 and 600.
            val clicks = container.clicks()
                .throttleFirst(500L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
            // ON_ERROR_MISSING sends any stream error to RxJavaPlugins as an
            // OnErrorNotImplementedException, and completion does nothing.
            val observer = LambdaObserver(FunctionConsumer(17, PickerClickHandler(element, element, this)), Functions.ON_ERROR_MISSING, Functions.EMPTY_ACTION, Functions.emptyConsumer())
            clicks.subscribe(observer)
            disposables.add(observer)
            arrowIcon.imageTintList = ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.blue_530))
        } else {
            arrowIcon.imageTintList = ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.grey_110))
        }
        // The dividers follow only the required flag, not whether the field is editable.
        if (element.attributes().required) {
            ViewVisibility.show(sideDivider)
            ViewVisibility.show(sideDividerPadding)
        } else {
            ViewVisibility.hide(sideDivider)
            ViewVisibility.hide(sideDividerPadding)
        }
    }

    /**
     * Null or empty hides the error text; any other value is shown as the error.
     */
    override fun onValueSet(value: String?) {
        if (value.isNullOrEmpty()) {
            ViewVisibility.hide(errorText)
        } else {
            errorText.setText(value)
            ViewVisibility.show(errorText)
        }
    }
}
