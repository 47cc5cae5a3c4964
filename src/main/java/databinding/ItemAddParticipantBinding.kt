/*
 * Binds the participant row and the organisation row of item_add_participant and
 * item_add_participant_org, each by id once under the view its companion inflate returns.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.shoptalk.eu.mobile.R

/** The views of item_add_participant. */
class ItemAddParticipantBinding(val root: View) {
    val ivParticipantProfilePhoto: ImageView = root.findViewById(R.id.ivParticipantProfilePhoto)
    val tvParticipantName: TextView = root.findViewById(R.id.tvParticipantName)
    val tvParticipantStatus: TextView = root.findViewById(R.id.tvParticipantStatus)
    val tvParticipantJobTitle: TextView = root.findViewById(R.id.tvParticipantJobTitle)
    val ivInvite: View = root.findViewById(R.id.ivInvite)
    val ivConnected: View = root.findViewById(R.id.ivConnected)
    val ivParticipantStatus: ImageView = root.findViewById(R.id.ivParticipantStatus)
    val vBorder: View = root.findViewById(R.id.vBorder)
    /**
     * The field and the id share this spelling, so a rename has to change the layout id and this
     * reference together.
     */
    val vLastItemBOrder: View = root.findViewById(R.id.vLastItemBOrder)

    companion object {
        // parent must be non-null here, and attach is passed to LayoutInflater.inflate. With
        // false, the row's own root is bound.
        fun inflate(inflater: LayoutInflater, parent: ViewGroup, attach: Boolean) =
            ItemAddParticipantBinding(inflater.inflate(R.layout.item_add_participant, parent, attach))
    }
}

/** The views of item_add_participant_org. */
class ItemAddParticipantOrgBinding(val root: View) {
    val tvOrgName: TextView = root.findViewById(R.id.tvOrgName)
    val ivOrgLogo: ImageView = root.findViewById(R.id.ivOrgLogo)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup, attach: Boolean) =
            ItemAddParticipantOrgBinding(inflater.inflate(R.layout.item_add_participant_org, parent, attach))
    }
}
