package databinding

import android.widget.DatePicker
import android.widget.TextView
import android.widget.TimePicker
import androidx.constraintlayout.widget.ConstraintLayout

/** The views of fragment_date_time_picker (bound by DateTimePickerBinder). */
class FragmentDateTimePickerBinding(
    val root: ConstraintLayout,
    val datePicker: DatePicker,
    val timePicker: TimePicker,
    val tvCancel: TextView,
    val tvDate: TextView,
    val tvNext: TextView,
    val tvSubmit: TextView,
)
