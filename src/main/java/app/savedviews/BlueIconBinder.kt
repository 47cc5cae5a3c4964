/*
 * Tints the icon of a popup menu row with the blue_580 color once the row's view is bound, taking
 * the color from the fragment's context.
 */
package app.savedviews

import android.view.View
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.shoptalk.eu.mobile.R

class BlueIconBinder(val fragment: SavedViewsFragment) : Function1<View, Unit> {
    override fun invoke(view: View) {
        view.findViewById<ImageView>(R.id.mpm_popup_menu_item_icon).setColorFilter(ContextCompat.getColor(fragment.requireContext(), R.color.blue_580))
    }
}
