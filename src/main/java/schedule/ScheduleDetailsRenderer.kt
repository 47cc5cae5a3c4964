/*
 * Fills a schedule details binding from a ScheduleDetail and opens a dialog for editing a note.
 * render hides the state container and shows the data scroll view, then chooses the activity block
 * or the meeting block by the entry's kind. It sets the labels from the copy provider and hands
 * the time slots to the adapter, which it attaches to the list once. showNoteDialog gives the
 * edited text to its callback only when Save is tapped.
 */
package schedule

import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.copies.UiCopiesProvider
import app.copies.UiCopyKey
import app.extensions.hide
import app.extensions.setVisibleOrGone
import app.extensions.show
import com.shoptalk.eu.mobile.R
import databinding.ScheduleBinding
import scheduledata.ScheduleCopyKey

/** Shows an entry: day, time, location, its activity or meeting part, questions, note and time slots. */
fun ScheduleBinding.render(detail: ScheduleDetail, copies: UiCopiesProvider, slots: ScheduleTimeSlotAdapter) {
    val entry = detail.entry
    rlScheduleDetailCurrentStateContainer.hide()
    root.findViewById<View>(R.id.nsvData).show()
    tvDate.text = entry.date
    tvTime.text = entry.time
    tvLocation.text = entry.location
    tvLocation.setVisibleOrGone(entry.location != null)
    ivLocation.setVisibleOrGone(entry.location != null)
    // Only the exact kind "ACTIVITY" shows the activity block; every other kind, including an
    // unexpected one, shows the meeting block.
    val activity = entry.kind == "ACTIVITY"
    ilActivityAgendaDataContainer.root.setVisibleOrGone(activity)
    clMeetingAndTabletalkDataContainer.setVisibleOrGone(!activity)
    with(ilActivityAgendaDataContainer) {
        tvActivityName.text = entry.title
        tvActivityDescription.text = entry.description
        tvActivityLocation.text = entry.location
        tvActivitySponsoredBy.text = entry.sponsor
        tvActivityDateTimeString.text = "${entry.date}, ${entry.time}"
        tvActivityInstructions.text = entry.instructions
        tvNotAttending.text = copies.getCopy(ScheduleCopyKey.NOT_ATTENDING)
    }
    clQuestionsContainer.setVisibleOrGone(entry.questions.isNotEmpty())
    with(ilMeetingDetailTopLayout) {
        // When the entry has no name, its topic is used as the header.
        tvQuestionsHeader.text = entry.name ?: entry.topic
        tvQuestionsLabel.text = copies.getCopy(ScheduleCopyKey.QUESTIONS)
        // Questions are numbered from 1, so ["Budget?", "Timeline?"] becomes "1. Budget?" and "2.
        // Timeline?" on two lines.
        tvQuestions.text = entry.questions.mapIndexed { i, question -> "${i + 1}. $question" }.joinToString("\n")
    }
    tvParticipantsLabel.text = copies.getCopy(ScheduleCopyKey.PARTICIPANTS)
    tvEditMeeting.text = copies.getCopy(ScheduleCopyKey.RESCHEDULE_OR_CANCEL)
    tvEditMeeting.setVisibleOrGone(entry.editUrl != null)
    root.findViewById<TextView>(R.id.tvNoteLabel).text = copies.getCopy(ScheduleCopyKey.NOTE)
    // A null or empty note shows the add-note prompt, so a blank note is never displayed as an
    // empty line.
    ilNote.tvNote.text = entry.note.takeUnless { it.isNullOrEmpty() } ?: copies.getCopy(ScheduleCopyKey.ADD_NOTE)
    (view as TextView).text = copies.getCopy(ScheduleCopyKey.CHANGE_TIME_SLOT)
    view.setVisibleOrGone(entry.timeSlots.isNotEmpty())
    val slotList = root.findViewById<RecyclerView>(R.id.rvTimeSlots)
    // The adapter is set only when none is attached yet, so re-renders keep the same adapter and
    // submitList diffs against the list it already holds.
    if (slotList.adapter == null) slotList.adapter = slots
    slots.submitList(entry.timeSlots)
    // The slot list is filled even while closed; slotsOpen controls only whether it is visible.
    slotList.setVisibleOrGone(detail.slotsOpen)
}

/** A note to edit; Save hands the text on. */
fun showNoteDialog(context: Context, copies: UiCopiesProvider, note: String, onSave: (String) -> Unit) {
    val input = EditText(context).apply { setText(note) }
    AlertDialog.Builder(context)
        .setTitle(copies.getCopy(ScheduleCopyKey.NOTE))
        .setView(input)
        .setPositiveButton(copies.getCopy(UiCopyKey.SAVE)) { _, _ -> onSave(input.text.toString()) }
        .setNegativeButton(copies.getCopy(UiCopyKey.CANCEL), null)
        .show()
}
