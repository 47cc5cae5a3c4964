/*
 * Declares view holders for the dashboard's header and timeline rows, the all-events screen and
 * its event rows. The three item bindings inflate their layout and then look up its children,
 * while the all-events binding wraps a view that already exists. None implements ViewBinding, and
 * each exposes root directly.
 */
package com.shoptalk.eu.mobile.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.shoptalk.eu.mobile.R

/** View binding of item_dashboard_header. */
class ItemDashboardHeaderBinding private constructor(val root: View) {
    val tvHeader: TextView = root.findViewById(R.id.tvHeader)

    companion object {
        // With attach true and a parent given, inflate returns the parent rather than the header,
        // so root would hold the parent; row adapters therefore pass false.
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attach: Boolean) =
            ItemDashboardHeaderBinding(inflater.inflate(R.layout.item_dashboard_header, parent, attach))
    }
}

/** View binding of item_dashboard_timeline. */
class ItemDashboardTimelineBinding private constructor(val root: View) {
    val divider: View = root.findViewById(R.id.divider)
    val tvName: TextView = root.findViewById(R.id.tvName)
    val tvTime: TextView = root.findViewById(R.id.tvTime)
    val ivStatus: ImageView = root.findViewById(R.id.ivStatus)
    val viewActionButton: TextView = root.findViewById(R.id.viewActionButton)
    val tvStatus: TextView = root.findViewById(R.id.tvStatus)
    val tvNotSupported: TextView = root.findViewById(R.id.tvNotSupported)
    val tvAdditionalMessage: TextView = root.findViewById(R.id.tvAdditionalMessage)

    companion object {
        // Same inflate contract as the header, and all eight child ids must exist in the inflated
        // layout.
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attach: Boolean) =
            ItemDashboardTimelineBinding(inflater.inflate(R.layout.item_dashboard_timeline, parent, attach))
    }
}

/** View binding of fragment_all_events. */
class FragmentAllEventsBinding private constructor(val root: View) {
    val tvRegName: TextView = root.findViewById(R.id.tvRegName)
    val rvAllEvents: RecyclerView = root.findViewById(R.id.rvAllEvents)
    val ivProfileImage: ImageView = root.findViewById(R.id.ivProfileImage)

    companion object {
        // bind does no inflating; the caller passes the fragment's already inflated root.
        fun bind(view: View) = FragmentAllEventsBinding(view)
    }
}

/** View binding of item_event. */
class ItemEventBinding private constructor(val root: View) {
    val tvEventName: TextView = root.findViewById(R.id.tvEventName)
    val tvProgramTimeline: TextView = root.findViewById(R.id.tvProgramTimeline)
    val ivDateIcon: View = root.findViewById(R.id.ivDateIcon)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attach: Boolean) =
            ItemEventBinding(inflater.inflate(R.layout.item_event, parent, attach))
    }
}
