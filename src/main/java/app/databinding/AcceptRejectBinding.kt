/*
 * Hand-written view bindings for the accept/reject request row. Each class takes an already
 * inflated root and looks up its child views by id once, when it is constructed.
 * AcceptRejectBinding wraps four included sub-layouts (time, participant info, actions, reasons)
 * in their own binding classes next to the row's own views. Its inflate helper inflates and binds
 * in one step. The properties have non-null types, so each id must exist under the given root, or
 * construction throws when findViewById returns null.
 */
package app.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.google.android.material.card.MaterialCardView
import com.google.android.material.radiobutton.MaterialRadioButton
import com.google.android.material.textview.MaterialTextView
import com.shoptalk.eu.mobile.R

/** The views of item_accept_reject, a request's row. */
class AcceptRejectBinding(val root: View) {
    /**
     * Each included layout is looked up in the row, and its own views are then found only inside
     * that include's root.
     */
    val iTimeView = TimeViewBinding(root.findViewById(R.id.iTimeView))
    val iParticipantInfoView = ParticipantInfoBinding(root.findViewById(R.id.iParticipantInfoView))
    val ilActions = ActionsBinding(root.findViewById(R.id.ilActions))
    val iReasonsContainer = ReasonsContainerBinding(root.findViewById(R.id.iReasonsContainer))
    val llManageColleagueLabelContainer: LinearLayout = root.findViewById(R.id.llManageColleagueLabelContainer)
    val llColleaguesNamesContainer: LinearLayout = root.findViewById(R.id.llColleaguesNamesContainer)
    val vDivider: View = root.findViewById(R.id.vDivider)
    val ivNewDropout: AppCompatImageView = root.findViewById(R.id.ivNewDropout)
    val tvConfirmedLabel: MaterialTextView = root.findViewById(R.id.tvConfirmedLabel)
    val ivNoColleagueAvailable: AppCompatImageView = root.findViewById(R.id.ivNoColleagueAvailable)
    val tvNoColleagueLabel: MaterialTextView = root.findViewById(R.id.tvNoColleagueLabel)
    val mcvAcceptRejectTop: MaterialCardView = root.findViewById(R.id.mcvAcceptRejectTop)
    val ivAddColleaguesImage: AppCompatImageView = root.findViewById(R.id.ivAddColleaguesImage)
    val mcvActionsCardView: MaterialCardView = root.findViewById(R.id.mcvActionsCardView)
    val ivConfirmedCheck: AppCompatImageView = root.findViewById(R.id.ivConfirmedCheck)
    val tvColleaguesLabel: TextView = root.findViewById(R.id.tvColleaguesLabel)

    companion object {
        // When attach is true, LayoutInflater.inflate returns parent, so root is then the parent
        // view rather than the row itself.
        fun inflate(inflater: LayoutInflater, parent: ViewGroup, attach: Boolean) =
            AcceptRejectBinding(inflater.inflate(R.layout.item_accept_reject, parent, attach))
    }
}

/**
 * Views of the included time layout: the subtype label and the time text.
 */
class TimeViewBinding(val root: View) {
    val mbSubType: MaterialTextView = root.findViewById(R.id.mbSubType)
    val tvTime: TextView = root.findViewById(R.id.tvTime)
}

class ParticipantInfoBinding(val root: View) {
    /**
     * Typed as a plain View, so only View members are reachable through it.
     */
    val ivLaunch: View = root.findViewById(R.id.ivLaunch)
    val tvNamePrimaryParticipant: TextView = root.findViewById(R.id.tvNamePrimaryParticipant)
    val tvCompany: TextView = root.findViewById(R.id.tvCompany)
    val tvPosition: TextView = root.findViewById(R.id.tvPosition)
}

class ActionsBinding(val root: View) {
    /**
     * Each radio button sits beside its own container layout, and the two are exposed separately.
     */
    val mrbAccept: MaterialRadioButton = root.findViewById(R.id.mrbAccept)
    val llAcceptButtonContainer: LinearLayout = root.findViewById(R.id.llAcceptButtonContainer)
    val mrbReject: MaterialRadioButton = root.findViewById(R.id.mrbReject)
    val llRejectButtonContainer: LinearLayout = root.findViewById(R.id.llRejectButtonContainer)
}

class ReasonsContainerBinding(val root: View) {
    /**
     * The only view bound from the reasons include; its root is what bindReasons shows or hides.
     */
    val tvReason: TextView = root.findViewById(R.id.tvReason)
}
