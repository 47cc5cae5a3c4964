/*
 * Binds the associated-program time-slot screen, its date header and slot rows, and the activity
 * selection row, each by id under its root via ActivityViews.v. The constructors are private, so
 * the screen binding comes only from bind on an existing view and the row bindings only from
 * inflate. The screen binding keeps its included data container on itself: ilDataContainer returns
 * the same object, so those views are plain fields found from the screen root.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.shoptalk.eu.mobile.R

/** Hand-written view bindings of the activity screens: each finds its views by id in [root]. */
open class ActivityViews<V : View>(val root: V) {
    /**
     * The target type comes from the property being assigned, and the call site casts to it. A
     * view of another class under that id therefore fails with ClassCastException while the
     * binding is built.
     */
    fun <T : View> v(id: Int): T = root.findViewById(id)
}

class FragmentAssociatedProgramTimeSlotSelectBinding private constructor(root: ViewGroup) : ActivityViews<ViewGroup>(root) {
    /**
     * Returns this binding rather than a separate one, so ilDataContainer.btnDone is the same view
     * as btnDone and no separate lookup under the include happens.
     */
    val ilDataContainer get() = this
    val ivBack: View = v(R.id.ivBack)
    val tvScreenTitle: TextView = v(R.id.tvScreenTitle)
    val btnDone: MaterialButton = v(R.id.btnDone)
    val btnRemove: MaterialButton = v(R.id.btnRemove)
    val ivActivityImage: ImageView = v(R.id.ivActivityImage)
    val tvActivityName: TextView = v(R.id.tvActivityName)
    val tvActivityDescription: TextView = v(R.id.tvActivityDescription)
    val ivLocationImage: View = v(R.id.ivLocationImage)
    val tvActivityLocation: TextView = v(R.id.tvActivityLocation)
    val ivSponsoredImage: View = v(R.id.ivSponsoredImage)
    val tvActivitySponsoredBy: TextView = v(R.id.tvActivitySponsoredBy)
    val tvActivityInstructionsLabel: TextView = v(R.id.tvActivityInstructionsLabel)
    val tvActivityInstructions: TextView = v(R.id.tvActivityInstructions)
    val tvActivityAssetsLabel: TextView = v(R.id.tvActivityAssetsLabel)
    val rvActivityAssets: RecyclerView = v(R.id.rvActivityAssets)
    val tvSelectTimeSlotLabel: TextView = v(R.id.tvSelectTimeSlotLabel)
    val tvSelectTimeSlotSubLabel: TextView = v(R.id.tvSelectTimeSlotSubLabel)
    val flRecyclerContainer: View = v(R.id.flRecyclerContainer)
    val rvTimeSlots: RecyclerView = v(R.id.rvTimeSlots)
    val clAgreementContainer: View = v(R.id.clAgreementContainer)
    val cbAgreementCheckbox: CheckBox = v(R.id.cbAgreementCheckbox)
    val tvAgreementMessage: TextView = v(R.id.tvAgreementMessage)
    val tvAgreementMessageRequired: TextView = v(R.id.tvAgreementMessageRequired)

    companion object {
        // The cast makes bind throw ClassCastException when the view is not a ViewGroup, before
        // any lookup runs.
        fun bind(view: View) = FragmentAssociatedProgramTimeSlotSelectBinding(view as ViewGroup)
    }
}

class TimeSlotHeaderBinding private constructor(root: View) : ActivityViews<View>(root) {
    val tvDate: TextView = v(R.id.tvDate)

    companion object {
        // parent is non-null here and attach goes straight to LayoutInflater.inflate. With false,
        // the item's own root is bound and parent supplies its layout params.
        fun inflate(inflater: LayoutInflater, parent: ViewGroup, attach: Boolean) =
            TimeSlotHeaderBinding(inflater.inflate(R.layout.item_time_slot_header, parent, attach))
    }
}

class TimeSlotItemBinding private constructor(root: View) : ActivityViews<View>(root) {
    val tvValue: TextView = v(R.id.tvValue)
    val cbSelectedCheckBox: CheckBox = v(R.id.cbSelectedCheckBox)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup, attach: Boolean) =
            TimeSlotItemBinding(inflater.inflate(R.layout.item_time_slot, parent, attach))
    }
}

class ActivityItemBinding private constructor(root: View) : ActivityViews<View>(root) {
    val ivActivityImage: ImageView = v(R.id.ivActivityImage)
    val tvActivityName: TextView = v(R.id.tvActivityName)
    val tvActivityDescription: TextView = v(R.id.tvActivityDescription)
    val ivLocationImage: View = v(R.id.ivLocationImage)
    val tvLocation: TextView = v(R.id.tvLocation)
    val ivSponsoredImage: View = v(R.id.ivSponsoredImage)
    val tvSponsoredText: TextView = v(R.id.tvSponsoredText)
    val tvDate: TextView = v(R.id.tvDate)
    val tvTime: TextView = v(R.id.tvTime)
    val vVerticalDivider: View = v(R.id.vVerticalDivider)
    val tvPlusCount: TextView = v(R.id.tvPlusCount)
    val mbInterested: MaterialButton = v(R.id.mbInterested)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup, attach: Boolean) =
            ActivityItemBinding(inflater.inflate(R.layout.item_activity_selection, parent, attach))
    }
}
