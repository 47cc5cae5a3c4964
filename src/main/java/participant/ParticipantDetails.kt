/*
 * Carries a participant's name, position, company and e-mail to a dialog as a Parcelable stored
 * under the data class's name. The dialog shows them as an alert titled with the name, with the
 * non-null fields below it, one per line.
 */
package participant

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import kotlinx.parcelize.Parcelize
import android.os.Parcelable

@Parcelize
data class ParticipantDetails(val name: String, val position: String?, val company: String?, val email: String?) : Parcelable

/** A participant's profile: name, then position, company and e-mail; reads ParticipantDetails from its arguments. */
class ParticipantDetailsDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The caller must put the details under exactly this key, because a missing entry makes
        // the !! throw.
        val details = requireArguments().getParcelable<ParticipantDetails>(ParticipantDetails::class.java.name)!!
        return AlertDialog.Builder(requireContext())
            .setTitle(details.name)
            .setMessage(listOfNotNull(details.position, details.company, details.email).joinToString("\n"))
            .setPositiveButton(android.R.string.ok, null)
            .create()
    }
}
