/*
 * Shows a meeting in a dialog whose views are built in code: the title in larger text, then one
 * line per detail, then a close button that dismisses the dialog.
 */
package app.meetingdetails

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.args.ScreenArgs
import app.copies.CopyTextKey
import app.dimens.dp
import app.inject.Injector
import kotlinx.parcelize.Parcelize

/** A meeting's title, time, place, the other side and its status. */
@Parcelize
data class MeetingDetailsArgs(val title: String, val time: String, val location: String?, val with: String, val status: String) : ScreenArgs

class MeetingDetailsFragment : DialogFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Throws if the arguments or the parcel are missing. The parcel is read under its class
        // name, the same key that ActivityNavigationHandler.withArgs uses.
        val args = requireArguments().getParcelable<MeetingDetailsArgs>(MeetingDetailsArgs::class.java.name)!!
        return LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(16.dp, 16.dp, 16.dp, 16.dp)
            addView(TextView(context).apply { text = args.title; textSize = 18f })
            // Only location can be null and so be dropped; the other three lines always show, even
            // when they are empty.
            listOfNotNull(args.time, args.location, args.with, args.status).forEach { line -> addView(TextView(context).apply { text = line }) }
            addView(Button(context).apply {
                text = Injector.graph(requireContext()).uiCopiesProvider.getCopy(CopyTextKey.CLOSE)
                setOnClickListener { dismiss() }
            })
        }
    }
}
