/*
 * View bindings for two dashboard list-item layouts: the program card and a single event action
 * row. The constructors are private, so instances come only from the companion inflate helpers,
 * which inflate the layout and then look up every child by id once. The program card holds two
 * nested RecyclerViews, one for program actions and one for timeline actions, along with its
 * header, date, location, state and completion views.
 */
package app.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.shoptalk.eu.mobile.R

/** View binding of item_dashboard_program_card. */
class ItemDashboardProgramCardBinding private constructor(val root: View) {
    val tvNoActions: TextView = root.findViewById(R.id.tvNoActions)
    /**
     * These two nested lists are separate RecyclerViews inside the one card.
     */
    val rvProgramActions: RecyclerView = root.findViewById(R.id.rvProgramActions)
    val rvTimelineActions: RecyclerView = root.findViewById(R.id.rvTimelineActions)
    val ivProgramImage: ImageView = root.findViewById(R.id.ivProgramImage)
    val clProgramCardTitle: View = root.findViewById(R.id.clProgramCardTitle)
    val tvProgramName: TextView = root.findViewById(R.id.tvProgramName)
    val tvProgramLocation: TextView = root.findViewById(R.id.tvProgramLocation)
    val ivLocationIcon: View = root.findViewById(R.id.ivLocationIcon)
    val tvProgramDate: TextView = root.findViewById(R.id.tvProgramDate)
    val ivDateIcon: View = root.findViewById(R.id.ivDateIcon)
    val ivProgramHeaderImage: ImageView = root.findViewById(R.id.ivProgramHeaderImage)
    val vDivider: View = root.findViewById(R.id.vDivider)
    val clTimelineActionsCompleted: View = root.findViewById(R.id.clTimelineActionsCompleted)
    val tvTimelineActionsCompletedLabel: TextView = root.findViewById(R.id.tvTimelineActionsCompletedLabel)
    val clProgramState: View = root.findViewById(R.id.clProgramState)
    val tvProgramState: TextView = root.findViewById(R.id.tvProgramState)
    val vProgramStateDivider: View = root.findViewById(R.id.vProgramStateDivider)

    companion object {
        // With a null parent, LayoutInflater ignores attach and does not build layout params from
        // the XML root; with attach true and a parent, root becomes the parent.
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attach: Boolean) =
            ItemDashboardProgramCardBinding(inflater.inflate(R.layout.item_dashboard_program_card, parent, attach))
    }
}

/** View binding of item_my_action_event_action. */
class ItemMyActionEventActionBinding private constructor(val root: View) {
    val btnAction: View = root.findViewById(R.id.btnAction)
    val ivActionImage: ImageView = root.findViewById(R.id.ivActionImage)
    val tvActionTitle: TextView = root.findViewById(R.id.tvActionTitle)
    val tvStatus: View = root.findViewById(R.id.tvStatus)

    companion object {
        // Same inflate contract as the program card: a nullable parent, with attach passed
        // straight through.
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attach: Boolean) =
            ItemMyActionEventActionBinding(inflater.inflate(R.layout.item_my_action_event_action, parent, attach))
    }
}
