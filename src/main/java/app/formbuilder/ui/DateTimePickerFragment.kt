/*
 * Shows a two-step dialog in which the user picks a date and then a time, and hands the result to
 * onResult. Optional bounds and an initial value arrive as strings in the yyyy-MM-dd HH:mm:ss
 * pattern and are parsed in onViewCreated. Clicks on Next, Submit, the date label and Cancel
 * arrive as streams throttled to 500 ms and observed on the main thread. Next and the date label
 * swap the visible views between the date step and the time step, and selectedDate and
 * selectedTime carry the choice to Submit.
 */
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
import app.copies.UiCopiesOwner
import app.copies.UiCopiesProvider
import app.copies.UiCopyKey
import app.viewbinding.viewBinding
import com.jakewharton.rxbinding4.view.clicks
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.internal.functions.Functions
import io.reactivex.rxjava3.internal.observers.LambdaObserver

/**
 * initialDateTime, maxDateTime and minDateTime must match the pattern in formatter, or
 * LocalDateTime.parse throws DateTimeParseException in onViewCreated.
 */
class DateTimePickerFragment(
    private val initialDateTime: String? = null,
    private val maxDateTime: String? = null,
    private val minDateTime: String? = null,
    private val onResult: (String) -> Unit = {},
) : PickerDialogFragment(), UiCopiesOwner {

    // Must be injected before onViewCreated, which reads it for the button labels; reading it
    // earlier throws UninitializedPropertyAccessException.
    @Inject
    override lateinit var uiCopiesProvider: UiCopiesProvider

    val binding by viewBinding(DateTimePickerBinder.BINDER)
    private val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

    // Set by the Next click as zero-padded year-month-day text; selectedTime is filled from the
    // current time at submit if it is still null.
    var selectedDate: String? = null
    var selectedTime: String? = null

    // Holds all four click observers so they can be disposed together.
    private val disposables = CompositeDisposable()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_date_time_picker, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        maxDateTime?.let {
            val maxDate = LocalDateTime.parse(it, formatter)
            // DatePicker bounds are epoch milliseconds, so the string is read as a local time in
            // the device's default zone before conversion; the same string gives different millis
            // in different zones.
            binding.datePicker.maxDate = ZonedDateTime.of(maxDate, ZoneId.systemDefault()).toInstant().toEpochMilli()
        }

        minDateTime?.let {
            val minDate = LocalDateTime.parse(it, formatter)
            binding.datePicker.minDate = ZonedDateTime.of(minDate, ZoneId.systemDefault()).toInstant().toEpochMilli()
        }

//        onDate Click Code
        val nextClicks = binding.tvNext.clicks().throttleFirst(500L, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
        // throttleFirst keeps only the first click in each 500 ms window, so a quick double tap
        // does not run this step twice; the other three buttons behave the same way.
        val nextObserver = LambdaObserver<Unit>({
            val year = binding.datePicker.year
            // DatePicker months are zero-based, so index 0 becomes 1; values under 10 get a
            // leading zero, so month index 0 and day 9 end in -01-09.
            val month = binding.datePicker.month + 1
            val day = binding.datePicker.dayOfMonth
            selectedDate = "$year-${if (month < 10) "0$month" else "$month"}-${if (day < 10) "0$day" else "$day"}"
            binding.tvDate.text = selectedDate
            binding.tvDate.visibility = View.VISIBLE
            // Moves to the time step: the date picker is replaced by the chosen date as text, and
            // Next gives way to Submit.
            binding.datePicker.visibility = View.GONE
            binding.timePicker.visibility = View.VISIBLE
            binding.tvNext.visibility = View.GONE
            binding.tvSubmit.visibility = View.VISIBLE
        }, Functions.ON_ERROR_MISSING, Functions.EMPTY_ACTION, Functions.emptyConsumer())
        nextClicks.subscribe(nextObserver)
        disposables.add(nextObserver)

//        onSubmit Code
        val submitClicks = binding.tvSubmit.clicks().throttleFirst(500L, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
        val submitObserver = LambdaObserver<Unit>({
            if (selectedTime == null) {
                selectedTime = SimpleDateFormat("", Locale.getDefault()).format(Date())
            }
            val dateTime = selectedDate + "" + selectedTime
            // onResult runs before dismiss is called, so the caller gets the value first.
            onResult(dateTime)
            dismiss()
        }, Functions.ON_ERROR_MISSING, Functions.EMPTY_ACTION, Functions.emptyConsumer())
        submitClicks.subscribe(submitObserver)
        disposables.add(submitObserver)

//        editDate Code Here
        val dateClicks = binding.tvDate.clicks().throttleFirst(500L, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
        // Tapping the date text returns to the date step, reversing Next; selectedDate keeps its
        // old value until Next is tapped again.
        val dateObserver = LambdaObserver<Unit>({
            binding.tvDate.visibility = View.GONE
            binding.timePicker.visibility = View.GONE
            binding.datePicker.visibility = View.VISIBLE
            binding.tvNext.visibility = View.VISIBLE
            binding.tvSubmit.visibility = View.GONE
        }, Functions.ON_ERROR_MISSING, Functions.EMPTY_ACTION, Functions.emptyConsumer())
        dateClicks.subscribe(dateObserver)
        disposables.add(dateObserver)

//        Cancel Click Listener
        val cancelClicks = binding.tvCancel.clicks().throttleFirst(500L, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
        // Cancel closes the dialog without calling onResult.
        val cancelObserver = LambdaObserver<Unit>({
            dismiss()
        }, Functions.ON_ERROR_MISSING, Functions.EMPTY_ACTION, Functions.emptyConsumer())
        cancelClicks.subscribe(cancelObserver)
        disposables.add(cancelObserver)

        binding.timePicker.setOnTimeChangedListener(TimeChangeListener(this))

        initialDateTime?.let {
            val dateTime = LocalDateTime.parse(it, formatter)
            // The month goes back to DatePicker's zero-based index, so a monthValue of 12 becomes
            // 11; only hour and minute reach the time picker, seconds are not used.
            binding.datePicker.updateDate(dateTime.year, dateTime.monthValue - 1, dateTime.dayOfMonth)
            binding.timePicker.hour = dateTime.hour
            binding.timePicker.minute = dateTime.minute
        }

//        Set Labels Here
        binding.tvCancel.text = uiCopiesProvider.getCopy(UiCopyKey.CANCEL)
        binding.tvNext.text = uiCopiesProvider.getCopy(UiCopyKey.NEXT)
        binding.tvSubmit.text = uiCopiesProvider.getCopy(UiCopyKey.SUBMIT)
    }

}
