/*
 * Opens the option picker for a single-select field: it first makes the element the shared current
 * selection, then navigates from the view's context.
 */
package formfield

import app.formbuilder.ui.SingleSelectFormElement
import formselect.ActivityFlow
import formselect.SelectionState

class PickerClickHandler(
    private val element: SingleSelectFormElement,
    @Suppress("UNUSED_PARAMETER") source: SingleSelectFormElement,
    private val view: SingleSelectFormView,
) : () -> Unit {
    override fun invoke() {
        SelectionState.current = element
        ActivityFlow.gotoSelection(view.context)
    }
}
