package app.savedviews

import com.shoptalk.eu.mobile.R
import app.copies.UiCopyKey
import com.github.zawadz88.materialpopupmenu.MaterialPopupMenuBuilder.ItemHolder

/**
 * Fills the Edit menu entry: label, icon, blue tint, and a click listener for this position.
 */
class EditItemBuilder(val fragment: SavedViewsFragment, val position: Int) : Function1<ItemHolder, Unit> {
    override fun invoke(it: ItemHolder) {
        it.label = fragment.uiCopiesProvider.getCopy(UiCopyKey.EDIT)
        it.icon = R.drawable.ic_edit
        it.viewBoundCallback = BlueIconBinder(fragment)
        it.callback = EditClickListener(fragment, position)
    }
}
