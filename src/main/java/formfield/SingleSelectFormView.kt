package formfield

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.i0_2
import androidx.lifecycle.LifecycleCoroutineScopeImpl
import androidx.lifecycle.p_2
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

/**
 * Inflating this view from XML is not possible, because the constructor needs a fragment manager,
 * a scope and a contract.
 */
@SuppressLint("ViewConstructor")
class SingleSelectFormView(
    context: Context,
    val fragmentManager: i0_2,
    lifecycleScope: LifecycleCoroutineScopeImpl,
    formBuilderContract: FormBuilderContract
) : FormElementView(context, formBuilderContract) {

    val lifecycleScope: p_2 = lifecycleScope
    val container: ConstraintLayout
    val labelText: DescriptionTextView
    val valueText: AppCompatTextView
    val errorText: AppCompatTextView
    val sideDivider: View
    val sideDividerPadding: View
    val arrowIcon: AppCompatImageView

    init {
        // The layout is inflated detached and then added, so the root becomes this view's only
        // child.
        val root = LayoutInflater.from(getContext())
            .inflate(R.layout.view_single_select, this, false)
        addView(root)
        // Every child of the layout is required; the first missing one is reported by its resource name
        fun requireView(id: Int): View = d1.d_2.h<View>(root, id)
            ?: throw NullPointerException("Missing required view with ID: ${root.resources.getResourceName(id)}")
        // This child and the ones checked the same way are looked up only to prove they exist. The
        // results are discarded.
        requireView(R.id.clPicker) as ConstraintLayout
        requireView(R.id.ivAsteric) as AppCompatImageView
        arrowIcon = requireView(R.id.ivDown) as AppCompatImageView
        // The root is the container, so clicks anywhere on the row reach the picker.
        container = root as ConstraintLayout
        errorText = requireView(R.id.tvError) as AppCompatTextView
        labelText = requireView(R.id.tvLabelSS) as DescriptionTextView
        valueText = requireView(R.id.tvValue) as AppCompatTextView
        requireView(R.id.viewDivider)
        sideDivider = requireView(R.id.viewSideDivider)
        sideDividerPadding = requireView(R.id.viewSideDividerPadding)
    }

    /**
     * The shared selection state is cleared after every bind.
     */
    override fun onPostBind() {
        SelectionState.current = null
    }

    override fun bindFormElement(formElement: FormElement) {
        val element = formElement as SingleSelectFormElement
        super.bindFormElement(element)
        setupLabel(labelText, fragmentManager, lifecycleScope)
        // Only a required, editable field gets the click subscription and the active arrow tint.
        val enabled = isRequiredAndEditable()
        valueText.isEnabled = enabled
        var valueStr = if (element.getSelectState().selectedOption?.label != null) element.getSelectState().selectedOption?.label else if (element.getSelectState().displayValue != null) element.getSelectState().displayValue else getUiCopiesProvider().getCopy(UiCopyKey.SELECT, *arrayOfNulls<Any>(0))
        valueText.text = valueStr
        var hint = element.getSelectState().selectedOption?.label
        if (hint == null) hint = getUiCopiesProvider().getCopy(UiCopyKey.SELECT, *arrayOfNulls<Any>(0))
        valueText.text = hint
        val isEditable = isRequiredAndEditable()
        if (isEditable) {
            val disposables = getFormBuilderContract().getDisposables()
            // Clicks pass through a 500 ms window before the picker handler runs.
            val clicks = c5.f_2.x(container)
                .o(500L, TimeUnit.MILLISECONDS)
                .l(lt.a_2.a())
            val observer = st.e_2(FunctionConsumer(17, PickerClickHandler(element, element, this)), qt.a_2.e)
            clicks.e(observer)
            // The click observer is handed to the form's disposables instead of being kept by this
            // view.
            a8.a_2.H(disposables, observer)
            arrowIcon.imageTintList = ColorStateList.valueOf(c3.a_2.d_2.a(getContext(), R.color.blue_530))
        } else {
            arrowIcon.imageTintList = ColorStateList.valueOf(c3.a_2.d_2.a(getContext(), R.color.grey_110))
        }
        if (element.getConfig().showSideDivider) {
            ViewVisibility.show(sideDivider)
            ViewVisibility.show(sideDividerPadding)
        } else {
            ViewVisibility.conceal(sideDivider)
            ViewVisibility.conceal(sideDividerPadding)
        }
    }

    override fun onValueSet(value: String?) {
        // A null or empty message hides the error text. Any other value is shown as the error.
        if (value.isNullOrEmpty()) {
            ViewVisibility.hide(errorText)
        } else {
            errorText.setText(value)
            ViewVisibility.show(errorText)
        }
    }
}
