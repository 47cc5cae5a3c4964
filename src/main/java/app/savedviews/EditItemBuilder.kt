/*
 * Fills in a popup menu item for editing the entry at position. It sets the localized label and
 * edit icon, tints the icon blue when the row is bound, and attaches a click listener that carries
 * the fragment and the position.
 */
package app.savedviews

import com.shoptalk.eu.mobile.R
import app.copies.UiCopyKey
import com.github.zawadz88.materialpopupmenu.MaterialPopupMenuBuilder.ItemHolder

class EditItemBuilder(val fragment: SavedViewsFragment, val position: Int) : Function1<ItemHolder, Unit> {
    override fun invoke(item: ItemHolder) {
        item.label = fragment.uiCopiesProvider.getCopy(UiCopyKey.EDIT)
        item.icon = R.drawable.ic_edit
        item.viewBoundCallback = BlueIconBinder(fragment)
        item.callback = EditClickListener(fragment, position)
    }
}
