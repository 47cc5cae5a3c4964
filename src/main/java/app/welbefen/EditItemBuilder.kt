package app.welbefen

import com.shoptalk.eu.mobile.R
import m7.b_2

/**
 * Fills the Edit menu entry: label, icon, blue tint, and a click listener for this position.
 */
class EditItemBuilder(val fragment: WelbeFenFragment, val position: Int) : Function1<b_2.c_2, Unit> {
    override fun invoke(it: b_2.c_2) {
        it.d = fragment.uiCopiesProvider.getCopy(UiCopyKey.EDIT)
        it.e = R.drawable.ic_edit
        it.c = BlueIconBinder(fragment)
        it.a_6 = EditClickListener(fragment, position)
    }
}
