/*
 * Fills in a popup menu item for deleting the entry at position. It sets the localized label and
 * delete icon, tints the icon red when the row is bound, and attaches a click listener that
 * carries the fragment and the position.
 */
package app.savedviews

import com.shoptalk.eu.mobile.R
import app.copies.UiCopyKey
import com.github.zawadz88.materialpopupmenu.MaterialPopupMenuBuilder.ItemHolder

class DeleteItemBuilder(val fragment: SavedViewsFragment, val position: Int) : Function1<ItemHolder, Unit> {
    override fun invoke(item: ItemHolder) {
        item.label = fragment.uiCopiesProvider.getCopy(UiCopyKey.DELETE)
        item.icon = R.drawable.ic_delete
        item.viewBoundCallback = RedIconBinder(fragment)
        item.callback = DeleteClickListener(fragment, position)
    }
}
