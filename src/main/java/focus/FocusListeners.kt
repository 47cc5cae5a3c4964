package focus

import android.view.View
import app.formbuilder.ui.FormElementView

/** A form field's focus: when it leaves the field, the answer is checked and its error shown. */
class FocusListeners(@Suppress("UNUSED_PARAMETER") kind: Int, private val view: FormElementView<*>) : View.OnFocusChangeListener {
    constructor(view: FormElementView<*>) : this(0, view)

    override fun onFocusChange(v: View, hasFocus: Boolean) {
        if (!hasFocus) view.formElement.validate()
    }
}
