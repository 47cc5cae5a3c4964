package app.savedviews

import com.shoptalk.eu.mobile.R
import app.copies.UiCopyKey
import com.github.zawadz88.materialpopupmenu.MaterialPopupMenuBuilder.ItemHolder

/**
 * Fills the Delete menu entry: label, icon, red tint, and a click listener for this position.
 */
class DeleteItemBuilder(val fragment: SavedViewsFragment, val position: Int) : Function1<ItemHolder, Unit> {
    override fun invoke(it: ItemHolder) {
        it.label = fragment.uiCopiesProvider.getCopy(UiCopyKey.DELETE)
        it.icon = R.drawable.ic_delete
        it.viewBoundCallback = RedIconBinder(fragment)
        it.callback = DeleteClickListener(fragment, position)
    }
}
