/*
 * Draws a section separator between form elements. It carries no value: binding only shows the
 * side divider for required elements and hides it otherwise. Unlike the other form views it takes
 * no fragment manager or lifecycle scope, since it sets no label.
 */
package app.form.views

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import app.formbuilder.ui.FormBuilderContract
import app.formbuilder.ui.FormElement
import app.formbuilder.ui.FormElementView
import androidx.viewbinding.ViewBindings
import com.shoptalk.eu.mobile.R
import app.extensions.hide
import app.extensions.show

@SuppressLint("ViewConstructor")
class SectionSeparatorView(
    context: Context, formBuilderContract: FormBuilderContract
) : FormElementView<FormElement>(context, formBuilderContract) {

    private val sideDivider: View

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.view_section_seperator, this, false)
        this.addView(view)

        // Finds a child of the inflated layout and fails when the layout lacks it
        fun requireChild(id: Int): View =
            ViewBindings.findChildViewById<View>(view, id)
                ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))

        requireChild(R.id.viewSeperator)
        this.sideDivider = requireChild(R.id.viewSideDivider)
        // The layout's root has to be a ConstraintLayout
        view as ConstraintLayout
    }

    override fun bindElementData(formElement: FormElement) {
        super.bindElementData(formElement)
        // show() and hide() come from the app's view extensions, and any required value other than
        // true takes the hide branch.
        when (formElement.attributes().required) {
            true -> sideDivider.show()
            else -> sideDivider.hide()
        }
    }

}
