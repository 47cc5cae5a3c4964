package app.formbuilder.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.shoptalk.eu.mobile.R
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import app.copies.AcceptRejectCopiesOwner
import app.copies.UiCopiesProvider
import app.copies.UiCopyKey
import app.viewbinding.viewBinding

class DateTimePickerFragment(
    private val initialDateTime: String?,
    private val maxDateTime: String?,
    private val minDateTime: String?,
    private val onResult: (String) -> Unit,
) : DashboardStrings(), AcceptRejectCopiesOwner {

    @Inject
    override lateinit var uiCopiesProvider: UiCopiesProvider

    val binding by viewBinding(DateTimePickerBinder.BINDER)
    private val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

    var selectedDate: String? = null
    var selectedTime: String? = null

    private val disposables = mt.a_2()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_date_time_picker, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        maxDateTime?.let {
            val maxDate = LocalDateTime.parse(it, formatter)
            binding.datePicker.maxDate = ZonedDateTime.of(maxDate, ZoneId.systemDefault()).toInstant().toEpochMilli()
        }

        minDateTime?.let {
            val minDate = LocalDateTime.parse(it, formatter)
            binding.datePicker.minDate = ZonedDateTime.of(minDate, ZoneId.systemDefault()).toInstant().toEpochMilli()
        }

//        onDate Click Code
        val nextClicks = c5.f_2.x(binding.tvNext).o(500L, TimeUnit.MILLISECONDS)
            .l(lt.a_2.a())
        val nextObserver = st.e_2<Unit>({
            val year = binding.datePicker.year
            val month = binding.datePicker.month + 1
            val day = binding.datePicker.dayOfMonth
            selectedDate = "$year-${if (month < 10) "0$month" else "$month"}-${if (day < 10) "0$day" else "$day"}"
            binding.tvDate.text = selectedDate
            binding.tvDate.visibility = View.VISIBLE
            binding.datePicker.visibility = View.GONE
            binding.timePicker.visibility = View.VISIBLE
            binding.tvNext.visibility = View.GONE
            binding.tvSubmit.visibility = View.VISIBLE
        }, qt.a_2.e)
        nextClicks.e(nextObserver)
        a8.a_2.H(disposables, nextObserver)

//        onSubmit Code
        val submitClicks = c5.f_2.x(binding.tvSubmit).o(500L, TimeUnit.MILLISECONDS)
            .l(lt.a_2.a())
        val submitObserver = st.e_2<Unit>({
            if (selectedTime == null) {
                selectedTime = SimpleDateFormat("", Locale.getDefault()).format(Date())
            }
            val dateTime = selectedDate + "" + selectedTime
            onResult(dateTime)
            y1(false, false)
        }, qt.a_2.e)
        submitClicks.e(submitObserver)
        disposables.d(submitObserver)

//        editDate Code Here
        val dateClicks = c5.f_2.x(binding.tvDate).o(500L, TimeUnit.MILLISECONDS)
            .l(lt.a_2.a())
        val dateObserver = st.e_2<Unit>({
            binding.tvDate.visibility = View.GONE
            binding.timePicker.visibility = View.GONE
            binding.datePicker.visibility = View.VISIBLE
            binding.tvNext.visibility = View.VISIBLE
            binding.tvSubmit.visibility = View.GONE
        }, qt.a_2.e)
        dateClicks.e(dateObserver)
        disposables.d(dateObserver)

//        Cancel Click Listener
        val cancelClicks = c5.f_2.x(binding.tvCancel).o(500L, TimeUnit.MILLISECONDS)
            .l(lt.a_2.a())
        val cancelObserver = st.e_2<Unit>({
            y1(false, false)
        }, qt.a_2.e)
        cancelClicks.e(cancelObserver)
        disposables.d(cancelObserver)

        binding.timePicker.setOnTimeChangedListener(TimeChangeListener(this))

        initialDateTime?.let {
            val dateTime = LocalDateTime.parse(it, formatter)
            binding.datePicker.updateDate(dateTime.year, dateTime.monthValue - 1, dateTime.dayOfMonth)
            binding.timePicker.hour = dateTime.hour
            binding.timePicker.minute = dateTime.minute
        }

//        Set Labels Here
        androidx.activity.result.d_2.d(arrayOf<Any>(), 0, uiCopiesProvider, UiCopyKey.CANCEL, binding.tvCancel)
        androidx.activity.result.d_2.d(arrayOf<Any>(), 0, uiCopiesProvider, UiCopyKey.NEXT, binding.tvNext)
        androidx.activity.result.d_2.d(arrayOf<Any>(), 0, uiCopiesProvider, UiCopyKey.SUBMIT, binding.tvSubmit)
    }

}
