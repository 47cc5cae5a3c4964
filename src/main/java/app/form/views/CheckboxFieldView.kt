/*
 * Renders a checkbox form element. init inflates the checkbox layout once and keeps the children
 * that later calls update. Each bindElementData call applies one CheckboxElement's checked state,
 * listeners, enabled flag and required markers to those same children. onValueSet is called
 * separately and only changes the error line.
 */
package app.form.views

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.Barrier
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleCoroutineScope
import app.formbuilder.ui.CheckboxElement
import app.formbuilder.ui.FormBuilderContract
import app.formbuilder.ui.FormElement
import app.formbuilder.ui.FormElementView
import androidx.viewbinding.ViewBindings
import com.norrovan.base.PradarshanCheckbox
import com.norrovan.base.views.DescriptionTextView
import com.shoptalk.eu.mobile.R
import app.views.ViewVisibility

@SuppressLint("ViewConstructor")
class CheckboxFieldView(
    context: Context,
    val fragmentManager: FragmentManager,
    val lifecycleScope: LifecycleCoroutineScope,
    formBuilderContract: FormBuilderContract
) : FormElementView<FormElement>(context, formBuilderContract) {

    /**
     * These are val fields found once in init, so every bind reuses the same child views instead
     * of replacing them.
     */
    val checkBox: PradarshanCheckbox
    val errorText: AppCompatTextView
    val labelText: DescriptionTextView
    val sideDivider: View
    val sideDividerPadding: View

    init {
        // The layout is inflated with attachToRoot false and then added explicitly, so its root
        // becomes a child of this view.
        val rootView = LayoutInflater.from(this.context).inflate(
            R.layout.view_checkbox, this, false
        )
        this.addView(rootView)

        // Looks up a required child of the inflated layout and fails with its resource name when it is missing.
        fun requireView(id: Int): View = ViewBindings.findChildViewById<View>(rootView, id)
            ?: throw NullPointerException("Missing required view with ID: " + rootView.resources.getResourceName(id))

        // The barrier's reference is discarded. The lookup only makes a layout without it fail
        // here, at construction.
        requireView(R.id.barrier) as Barrier
        checkBox = requireView(R.id.cbCheckbox) as PradarshanCheckbox
        errorText = requireView(R.id.tvError) as AppCompatTextView
        labelText = requireView(R.id.tvLabelSS) as DescriptionTextView
        sideDivider = requireView(R.id.viewSideDivider)
        sideDividerPadding = requireView(R.id.viewSideDividerPadding)
    }

    override fun bindElementData(formElement: FormElement) {
        // The cast throws ClassCastException for any other element type, before the superclass
        // binds anything.
        formElement as CheckboxElement
        super.bindElementData(formElement)
        // The box is not focusable but stays clickable, so a tap acts on it without it taking
        // focus.
        checkBox.isFocusable = false
        checkBox.isClickable = true
        setLabel(labelText, fragmentManager, lifecycleScope)
        // The stored state is applied after the last bind's listener is removed and before this
        // element's listener is installed, so restoring it is reported as a change of neither.
        checkBox.setOnCheckedChangeListener(null)
        checkBox.isChecked = formElement.checked
        checkBox.setOnCheckedChangeListener(CheckedChangeListener(formElement, this))
        val labelClickListener = LabelClickListener(this)
        labelText.setOnClickListener(labelClickListener)
        // Enabled state follows isRequiredAndEditable(), but the side markers below follow only
        // the required attribute. An element whose required attribute is true can therefore still
        // get a disabled box.
        if (isRequiredAndEditable()) {
            checkBox.isEnabled = true
        } else {
            checkBox.isEnabled = false
        }
        val isRequired = formElement.attributes().required
        if (isRequired) {
            ViewVisibility.show(sideDivider)
            ViewVisibility.show(sideDividerPadding)
        } else {
            ViewVisibility.hide(sideDivider)
            ViewVisibility.hide(sideDividerPadding)
        }
    }

    override fun onValueSet(value: String?) {
        // Null and empty strings both count as no error. The previous message text is left in
        // errorText.
        if (value.isNullOrEmpty()) {
            ViewVisibility.invisible(errorText)
        } else {
            errorText.text = value
            ViewVisibility.show(errorText)
        }
    }
}
