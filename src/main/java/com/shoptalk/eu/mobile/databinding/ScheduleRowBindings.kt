/*
 * Binds the rows of the schedule listing (section headers, individual, organisation and tabletalk
 * meetings, org-admin rows, activities and agenda days), with one class per row layout. All
 * classes extend ScheduleRowBinding, whose view helper looks each id up under the row's root as
 * the subclass fields initialise. Each companion inflate goes through the private row helper, so
 * the binding always wraps the row's own root view. Rows that show place and time wrap their
 * included ilLocationAndTime layout in LocationAndTimeBinding.
 */
package com.shoptalk.eu.mobile.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.viewbinding.ViewBinding
import app.schedule.info.LocationAndTimeBinding
import com.google.android.material.textview.MaterialTextView
import com.shoptalk.eu.mobile.R

/**
 * Inflates with attachToRoot false and only then adds the row to parent when attach is true.
 * LayoutInflater.inflate with attachToRoot true returns the parent instead of the new view, which
 * would make the binding search the whole parent. For example, inflate(item_meeting_individual,
 * list, true) would hand back list, whereas here the row view comes back and is appended as list's
 * last child. With attach true and a null parent, the row is made but added nowhere.
 */
private fun LayoutInflater.row(layout: Int, parent: ViewGroup?, attach: Boolean): View =
    inflate(layout, parent, false).also { if (attach) parent?.addView(it) }

/** The views of the schedule listing's rows, one class per row layout. */
abstract class ScheduleRowBinding(private val rootView: View) : ViewBinding {
    /**
     * rootView is set by this constructor before any subclass property initializer runs, which is
     * why subclasses can call view() from their field declarations.
     */
    override fun getRoot(): View = rootView

    /**
     * T is inferred from the property being assigned and the call site casts to it. So each
     * field's declared type decides the cast, and a view of another class under that id fails with
     * ClassCastException while the binding is built.
     */
    protected fun <T : View> view(id: Int): T = rootView.findViewById(id)
}

class ItemMeetingListHeaderBinding(root: View) : ScheduleRowBinding(root) {
    val tvMeetingSectionHeader: MaterialTextView = view(R.id.tvMeetingSectionHeader)

    companion object {
        // @JvmStatic lets Java callers write ItemMeetingListHeaderBinding.inflate(...) without
        // going through Companion; the same holds for every row class here.
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attach: Boolean) =
            ItemMeetingListHeaderBinding(inflater.row(R.layout.item_meeting_list_header, parent, attach))
    }
}

/**
 * The meeting rows repeat field names such as ivProgramTypeIcon and vMeetingDivider. Every lookup
 * is scoped to this row's own root, so the same ids in other row layouts never mix.
 */
class ItemMeetingIndividualBinding(root: View) : ScheduleRowBinding(root) {
    val clMeetingDataContainer: View = view(R.id.clMeetingDataContainer)
    val ivProgramTypeBackground: ImageView = view(R.id.ivProgramTypeBackground)
    val ivProgramTypeIcon: ImageView = view(R.id.ivProgramTypeIcon)
    val tvStateIndicator: MaterialTextView = view(R.id.tvStateIndicator)
    val tvNamePrimaryParticipant: MaterialTextView = view(R.id.tvNamePrimaryParticipant)
    val tvPosition: TextView = view(R.id.tvPosition)
    val tvCompany: TextView = view(R.id.tvCompany)
    val tvMeetingRepName: TextView = view(R.id.tvMeetingRepName)
    /**
     * The include is handed to LocationAndTimeBinding, so view() casts to that constructor's
     * parameter type, and the location and time views are read through this field.
     */
    val ilLocationAndTime = LocationAndTimeBinding(view(R.id.ilLocationAndTime))
    val tvAssociateLabel: MaterialTextView = view(R.id.tvAssociateLabel)
    val tvNoShowLabel: MaterialTextView = view(R.id.tvNoShowLabel)
    val mbMeetingSubTypeLabel: MaterialTextView = view(R.id.mbMeetingSubTypeLabel)
    val icArrow: AppCompatImageView = view(R.id.icArrow)
    val vMeetingDivider: View = view(R.id.vMeetingDivider)
    val vMeetingHeaderPaddingBottom: View = view(R.id.vMeetingHeaderPaddingBottom)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attach: Boolean) =
            ItemMeetingIndividualBinding(inflater.row(R.layout.item_meeting_individual, parent, attach))
    }
}

class ItemMeetingOrganisationBinding(root: View) : ScheduleRowBinding(root) {
    val clMeetingDataContainer: View = view(R.id.clMeetingDataContainer)
    val ivProgramTypeBackground: ImageView = view(R.id.ivProgramTypeBackground)
    val ivProgramTypeIcon: ImageView = view(R.id.ivProgramTypeIcon)
    val tvStateIndicator: MaterialTextView = view(R.id.tvStateIndicator)
    val tvOverlapLabel: TextView = view(R.id.tvOverlapLabel)
    val tvNamePrimaryParticipant: MaterialTextView = view(R.id.tvNamePrimaryParticipant)
    val ilLocationAndTime = LocationAndTimeBinding(view(R.id.ilLocationAndTime))
    val tvAssociateLabel: MaterialTextView = view(R.id.tvAssociateLabel)
    val tvNoShowLabel: MaterialTextView = view(R.id.tvNoShowLabel)
    val mbMeetingSubTypeLabel: MaterialTextView = view(R.id.mbMeetingSubTypeLabel)
    val icArrow: AppCompatImageView = view(R.id.icArrow)
    val vMeetingDivider: View = view(R.id.vMeetingDivider)
    val vMeetingHeaderPaddingBottom: View = view(R.id.vMeetingHeaderPaddingBottom)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attach: Boolean) =
            ItemMeetingOrganisationBinding(inflater.row(R.layout.item_meeting_organisation, parent, attach))
    }
}

/**
 * Uses clTabletalkDataContainer, vTabletalkDivider and vTabletalkHeaderPaddingBottom where the
 * meeting rows use Meeting names. Since no common type is shared, code written against a meeting
 * binding does not compile against this one.
 */
class ItemMeetingTabletalkBinding(root: View) : ScheduleRowBinding(root) {
    val clTabletalkDataContainer: View = view(R.id.clTabletalkDataContainer)
    val ivProgramTypeBackground: ImageView = view(R.id.ivProgramTypeBackground)
    val ivProgramTypeIcon: ImageView = view(R.id.ivProgramTypeIcon)
    val tvStateIndicator: MaterialTextView = view(R.id.tvStateIndicator)
    val tvTabletalkTopic: MaterialTextView = view(R.id.tvTabletalkTopic)
    val tvTabletalkParticipantCount: MaterialTextView = view(R.id.tvTabletalkParticipantCount)
    val ilLocationAndTime = LocationAndTimeBinding(view(R.id.ilLocationAndTime))
    val mbTabletalkSubTypeLabel: MaterialTextView = view(R.id.mbTabletalkSubTypeLabel)
    val icArrow: AppCompatImageView = view(R.id.icArrow)
    val vTabletalkDivider: View = view(R.id.vTabletalkDivider)
    val vTabletalkHeaderPaddingBottom: View = view(R.id.vTabletalkHeaderPaddingBottom)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attach: Boolean) =
            ItemMeetingTabletalkBinding(inflater.row(R.layout.item_meeting_tabletalk, parent, attach))
    }
}

class ItemOrgAdminBinding(root: View) : ScheduleRowBinding(root) {
    val clMeetingDataContainer: View = view(R.id.clMeetingDataContainer)
    val tvNamePrimaryParticipant: MaterialTextView = view(R.id.tvNamePrimaryParticipant)
    val tvPosition: TextView = view(R.id.tvPosition)
    val tvCompany: TextView = view(R.id.tvCompany)
    val ilLocationAndTime = LocationAndTimeBinding(view(R.id.ilLocationAndTime))
    val vMeetingDivider: View = view(R.id.vMeetingDivider)
    val vMeetingHeaderPaddingBottom: View = view(R.id.vMeetingHeaderPaddingBottom)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attach: Boolean) =
            ItemOrgAdminBinding(inflater.row(R.layout.item_org_admin, parent, attach))
    }
}

class ItemActivityScheduleBinding(root: View) : ScheduleRowBinding(root) {
    val ivProgramTypeIcon: ImageView = view(R.id.ivProgramTypeIcon)
    val tvStateIndicator: TextView = view(R.id.tvStateIndicator)
    val tvActivityName: TextView = view(R.id.tvActivityName)
    val ivSponsoredImage: ImageView = view(R.id.ivSponsoredImage)
    val tvActivitySponsoredBy: MaterialTextView = view(R.id.tvActivitySponsoredBy)
    val ilLocationAndTime = LocationAndTimeBinding(view(R.id.ilLocationAndTime))
    /**
     * Declared as ImageView here, while the meeting rows declare icArrow as AppCompatImageView;
     * each field's type only has to match the view in its own layout.
     */
    val icArrow: ImageView = view(R.id.icArrow)
    val vTabletalkDivider: View = view(R.id.vTabletalkDivider)
    val vActivityHeaderPaddingBottom: View = view(R.id.vActivityHeaderPaddingBottom)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attach: Boolean) =
            ItemActivityScheduleBinding(inflater.row(R.layout.item_activity_schedule, parent, attach))
    }
}

class ItemEventAgendaDayBinding(root: View) : ScheduleRowBinding(root) {
    val tvAgendaDate: TextView = view(R.id.tvAgendaDate)
    val tvAgendaDay: TextView = view(R.id.tvAgendaDay)
    val tvMonth: TextView = view(R.id.tvMonth)
    val vBottomSelector: View = view(R.id.vBottomSelector)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attach: Boolean) =
            ItemEventAgendaDayBinding(inflater.row(R.layout.item_event_agenda_day, parent, attach))
    }
}
