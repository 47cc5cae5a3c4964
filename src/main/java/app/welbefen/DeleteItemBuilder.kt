package app.welbefen

import com.shoptalk.eu.mobile.R
import m7.b_2

/**
 * Fills the Delete menu entry: label, icon, red tint, and a click listener for this position.
 */
class DeleteItemBuilder(val fragment: WelbeFenFragment, val position: Int) : Function1<b_2.c_2, Unit> {
    override fun invoke(it: b_2.c_2) {
        it.d = fragment.uiCopiesProvider.getCopy(UiCopyKey.DELETE)
        it.e = R.drawable.ic_delete
        it.c = RedIconBinder(fragment)
        it.a_6 = DeleteClickListener(fragment, position)
    }
}
