/*
 * Looks up the dashboard tab's title text and bottom selector view once, when bind builds the
 * binding over the given root.
 */
package app.tabbinding

import android.view.View
import android.widget.TextView
import com.shoptalk.eu.mobile.R

/** View binding of item_dashboard_tab. */
class ItemDashboardTabBinding private constructor(val root: View) {
    val tvDashboardTabTitle: TextView = root.findViewById(R.id.tvDashboardTabTitle)
    val vBottomSelector: View = root.findViewById(R.id.vBottomSelector)

    companion object {
        fun bind(view: View) = ItemDashboardTabBinding(view)
    }
}
