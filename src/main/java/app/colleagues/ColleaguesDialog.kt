/*
 * Shows an alert dialog listing each colleague from the arguments as name and company joined by a
 * comma, with null parts dropped, so a colleague with no company shows the name alone. An empty
 * list shows a "no colleague" message instead. The rows have no click listener, and the only
 * button closes the dialog.
 */
package app.colleagues

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import app.copies.DialogButton
import app.inject.Injector
import app.ui.ColleaguesArgs

/** The colleagues who take part in an activity, or a note that none does. */
class ColleaguesDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val copies = Injector.graph(requireContext()).uiCopiesProvider
        val colleagues = requireArguments().getParcelable<ColleaguesArgs>(ColleaguesArgs::class.java.name)!!.colleagues
        return AlertDialog.Builder(requireContext())
            .setTitle(copies.getCopy("COLLEAGUES"))
            .apply {
                if (colleagues.isEmpty()) setMessage(copies.getCopy("NO_COLLEAGUE_AVAILABLE"))
                else setItems(colleagues.map { listOfNotNull(it.name, it.company).joinToString(", ") }.toTypedArray(), null)
            }
            .setPositiveButton(copies.getCopy(DialogButton.CLOSE), null)
            .create()
    }

    companion object {
        /**
         * Stores the args under the key that onCreateDialog reads.
         */
        fun newInstance(args: ColleaguesArgs) = ColleaguesDialog().apply { arguments = bundleOf(ColleaguesArgs::class.java.name to args) }
    }
}
