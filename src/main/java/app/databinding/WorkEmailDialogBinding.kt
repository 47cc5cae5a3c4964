/*
 * Binding for the work-email dialog. It receives its views already found through the constructor
 * instead of looking them up, and hands back its root through ViewBinding.getRoot. The trailing
 * flags argument is not kept.
 */
package app.databinding

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewbinding.ViewBinding
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.android.material.textview.MaterialTextView
import com.norrovan.base.views.DescriptionTextView

/** The views of fragment_work_email_dialog. */
class WorkEmailDialogBinding(
    private val root: ConstraintLayout,
    val btSave: MaterialButton,
    val etEmail: TextInputEditText,
    val ilTextBox: TextInputLayout,
    val ivClearEt: AppCompatImageView,
    val tvEmailError: MaterialTextView,
    val tvLabelEmail: DescriptionTextView,
    val viewDivider: View,
    @Suppress("UNUSED_PARAMETER") flags: Int,
) : ViewBinding {
    override fun getRoot(): View = root
}
