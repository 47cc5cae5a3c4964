/*
 * Displays a read-only label element. The constructor inflates view_label and finds the label and
 * side divider. bindElementData fills the label through the base class's setLabel, using the
 * fragment manager and lifecycle scope passed in, then sets the side divider's visibility from the
 * element's required flag.
 */
package app.form.views

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleCoroutineScope
import app.formbuilder.ui.FormBuilderContract
import app.formbuilder.ui.FormElement
import app.formbuilder.ui.FormElementView
import androidx.viewbinding.ViewBindings
import com.norrovan.base.views.DescriptionTextView
import com.shoptalk.eu.mobile.R

@SuppressLint("ViewConstructor")
class LabelFormView(
    context: Context,
    private val fragmentManager: FragmentManager,
    private val lifecycleScope: LifecycleCoroutineScope,
    formBuilderContract: FormBuilderContract,
) : FormElementView<FormElement>(
    context = context,
    formBuilderContract = formBuilderContract,
) {

    private val label: DescriptionTextView
    private val sideDivider: View

    init {
        // The layout is inflated unattached and then added by hand, making the inflated root the
        // only child of this view.
        val view = LayoutInflater.from(context).inflate(R.layout.view_label, this, false)
        this.addView(view)

        // Finds a child of the inflated layout and fails when the layout lacks it
        fun requireChild(id: Int): View =
            ViewBindings.findChildViewById<View>(view, id)
                ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))

        this.label = requireChild(R.id.tvLabel) as DescriptionTextView
        this.sideDivider = requireChild(R.id.viewSideDivider)
        // The layout's root has to be a ConstraintLayout
        view as ConstraintLayout
    }

    override fun bindElementData(formElement: FormElement) {
        super.bindElementData(formElement)

        setLabel(label, fragmentManager, lifecycleScope)

        // A required element shows the divider. Any value other than true sets it to GONE, so it
        // takes no layout space.
        when (formElement.attributes().required) {
            true -> sideDivider.visibility = View.VISIBLE
            else -> sideDivider.visibility = View.GONE
        }
    }

}
