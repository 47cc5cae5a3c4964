/*
 * Wraps the generated binding's bind call as a (View) -> binding function, the form the fragment's
 * viewBinding delegate takes.
 */
package formselect

import android.view.View
import com.norrovan.formbuilder.databinding.BottomsheetMultipleSelectionOptionsBinding

object SelectionOptionsBinder : (View) -> BottomsheetMultipleSelectionOptionsBinding {
    override fun invoke(view: View): BottomsheetMultipleSelectionOptionsBinding =
        BottomsheetMultipleSelectionOptionsBinding.bind(view)
}
