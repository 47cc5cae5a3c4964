package app.form.views

import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.content.Intent
import android.net.Uri
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.formbuilder.ui.CheckboxElement
import app.formbuilder.ui.DateElement
import app.formbuilder.ui.DateTimeElement
import app.formbuilder.ui.DateTimePickerFragment
import app.formbuilder.ui.FormElementView
import app.formbuilder.ui.MoneyFormElement
import app.formbuilder.ui.NumberFormElement
import app.formbuilder.ui.PhoneNumberCheck
import app.formbuilder.ui.PhoneNumberElement
import app.formbuilder.ui.TextFormElement
import com.example.countrycodepicker.countrycodepicker.CountryCodePicker
import com.norrovan.core.platformutils.currencyEditText.CurrencyEditText
import com.shoptalk.eu.mobile.R
import focus.FocusListeners
import io.reactivex.rxjava3.functions.Consumer
import java.text.NumberFormat
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

abstract class AfterTextChanged : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
}

/** Keeps what is typed as the text element's answer and tells the form. */
open class TextAnswerWatcher(private val view: FormElementView<*>, private val element: TextFormElement) : AfterTextChanged() {
    override fun afterTextChanged(s: Editable) {
        element.textValue().value = s.toString()
        view.notifyFormChanged()
    }
}

/** Keeps the answer, and the counter ("12/500") as the text changes. */
class MultilineTextWatcher(private val view: MultilineTextboxFormView, private val element: TextFormElement) :
    TextAnswerWatcher(view, element) {
    override fun afterTextChanged(s: Editable) {
        super.afterTextChanged(s)
        view.findViewById<TextView>(R.id.tvCounter).text = "${s.length}/${element.textValue().maxLength}"
    }
}

/** The clear icon: empties the field with [fieldId]; its watcher reports the change. */
open class ClearClickAction(private val view: View, private val fieldId: Int = R.id.etTextbox) : Consumer<Unit> {
    override fun accept(unit: Unit) = view.findViewById<EditText>(fieldId).setText("")
}

class UrlClearClickAction(view: UrlFieldView) : ClearClickAction(view, R.id.etUrl)
class PhoneClearClickAction(view: PhoneNumberFieldView) : ClearClickAction(view, R.id.phone_number_edt)

/** Lets a multiline field scroll its text inside the scrolling form. */
class MultilineTouchListener : View.OnTouchListener {
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        v.parent.requestDisallowInterceptTouchEvent(event.actionMasked != MotionEvent.ACTION_UP)
        return false
    }
}

object State {
    const val EDIT = 1
}

/** The URL's underline: blue while edited, grey otherwise (an error keeps it red). */
fun UrlFieldView.updateState(state: Int) {
    if (errorText.visibility == View.VISIBLE) return
    divider.setBackgroundColor(ContextCompat.getColor(context, if (state == State.EDIT) R.color.blue_630 else R.color.grey_430_60))
}

/** A tap on a read-only URL opens it. */
class UrlOpenClickAction(private val view: UrlFieldView) : Consumer<Unit> {
    override fun accept(unit: Unit) {
        val url = view.editText.text?.toString().orEmpty()
        if (!view.isRequiredAndEditable() && url.isNotBlank()) view.post {
            view.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}

/** Reformats what is typed (see NumberFieldView.applyNumber) and keeps it as the answer. */
class NumberTextWatcher(
    private val view: NumberFieldView,
    private val formatter: NumberFormat,
    private val element: NumberFormElement,
) : AfterTextChanged() {
    override fun afterTextChanged(s: Editable) {
        if (view.suppressFormat) {
            view.suppressFormat = false
            return
        }
        if (s.isEmpty()) {
            element.getNumberAnswer().value = null
            view.lastValidText = ""
        } else {
            view.applyNumber(s.toString(), formatter, element, suppress = true)
        }
        view.notifyFormChanged()
    }
}

/** Keeps the amount typed as the answer; formatting alone changes nothing. */
class MoneyTextWatcher(private val view: MoneyFormView, private val element: MoneyFormElement) : AfterTextChanged() {
    override fun afterTextChanged(s: Editable) {
        val amount = view.findViewById<CurrencyEditText>(R.id.etTextbox).numericValue()
        if (amount != element.moneyValue().value) {
            element.moneyValue().value = amount
            view.notifyFormChanged()
        }
    }
}

private fun PhoneNumberFieldView.store(element: PhoneNumberElement) {
    val number = countryCodePicker.fullNumber
    if (number != element.phoneValue().value) {
        element.phoneValue().value = number
        notifyFormChanged()
    }
}

/** The answer is the full number: the picked country's code and the digits typed. */
class PhoneTextWatcher(private val view: PhoneNumberFieldView, private val element: PhoneNumberElement) : AfterTextChanged() {
    override fun afterTextChanged(s: Editable) = view.store(element)
}

class CountryChangeListener(private val view: PhoneNumberFieldView, private val element: PhoneNumberElement) :
    CountryCodePicker.OnCountryChangeListener {
    override fun onCountrySelected() = view.store(element)
}

class PhoneNumberCallback(private val view: PhoneNumberFieldView) : PhoneNumberCheck {
    override fun isValid(number: String) = view.phoneUtil.isValid(number)
}

class CheckedChangeListener(private val element: CheckboxElement, private val view: CheckboxFieldView) :
    CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
        element.checked = isChecked
        view.notifyFormChanged()
    }
}

/** A tap on the label toggles the box, when it can be changed. */
class LabelClickListener(private val view: CheckboxFieldView) : View.OnClickListener {
    override fun onClick(v: View) {
        if (view.checkBox.isEnabled) view.checkBox.toggle()
    }
}

private fun epochMillis(date: LocalDate) = date.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()

/** Opens a date picker limited to the element's min..max; the picked day becomes the answer. */
class DateClickListener(private val element: DateElement, private val view: DateFieldView) : Consumer<Unit> {
    override fun accept(unit: Unit) {
        if (!view.isRequiredAndEditable()) return
        val date = element.dateValue()
        val shown = (date.value ?: date.defaultValue)?.let(LocalDate::parse) ?: LocalDate.now()
        DatePickerDialog(view.context, { _, year, month, day ->
            date.value = "%04d-%02d-%02d".format(year, month + 1, day)
            view.valueText.text = date.value
            view.notifyFormChanged()
        }, shown.year, shown.monthValue - 1, shown.dayOfMonth).apply {
            date.min?.let { datePicker.minDate = epochMillis(LocalDate.parse(it)) }
            date.max?.let { datePicker.maxDate = epochMillis(LocalDate.parse(it)) }
        }.show()
    }
}

/**
 * Opens the date-then-time picker limited to the element's min..max, at the answer when the picker can
 * read it (its own answers, date and time written together, it can't: it then opens at today).
 */
class DateTimeClickListener(private val element: DateTimeElement, private val view: DateTimeFieldView) : Consumer<Unit> {
    override fun accept(unit: Unit) {
        if (!view.isRequiredAndEditable()) return
        val value = element.dateValue()
        val shown = (value.value ?: value.defaultValue)
            ?.takeIf { runCatching { LocalDateTime.parse(it, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")) }.isSuccess }
        DateTimePickerFragment(shown, value.max, value.min) {
            value.value = it
            view.valueText.text = it
            view.notifyFormChanged()
        }.show(view.fragmentManager, DateTimePickerFragment::class.java.name)
    }
}
