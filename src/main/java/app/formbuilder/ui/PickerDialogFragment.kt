package app.formbuilder.ui

import android.widget.TimePicker
import androidx.core.content.res.ResourcesCompat
import app.ui.InjectingFragment

/** Base of the form's picker dialogs: a dialog fragment whose @Inject fields are filled on attach. */
abstract class PickerDialogFragment : InjectingFragment(ResourcesCompat.ID_NULL)

/** Keeps the time picked in [fragment] as "HH:mm:ss". */
class TimeChangeListener(private val fragment: DateTimePickerFragment) : TimePicker.OnTimeChangedListener {
    override fun onTimeChanged(view: TimePicker, hourOfDay: Int, minute: Int) {
        fragment.selectedTime = "%02d:%02d:00".format(hourOfDay, minute)
    }
}
