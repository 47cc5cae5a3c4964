package dropdown

import android.widget.AutoCompleteTextView
import com.google.android.material.textfield.TextInputLayout

/** Keeps a dropdown field's end icon (its arrow) in step with whether the field's popup shows. */
class PopupController(@JvmField val autoCompleteTextView: AutoCompleteTextView, private val layout: TextInputLayout) {
    @JvmField var wasPopupShowing = false

    fun setEndIconChecked(checked: Boolean) = layout.setEndIconActivated(checked)
}
