package com.norrovan.core.platformutils.currencyEditText

import android.content.Context
import android.graphics.Rect
import android.text.InputFilter
import android.text.InputType
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

/**
 * An amount field. While typed it takes digits and one decimal separator with at most the set
 * number of decimals; when it loses focus the amount is shown as money in its locale and currency
 * (unless formatting is off), and plain again when focused.
 */
class CurrencyEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatEditText(context, attrs) {
    private var decimalDigits = 2
    private var currency: Currency? = null
    private var locale: Locale = Locale.getDefault()
    private var formatting = true
    private var reformatting = false

    init {
        inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        filters = arrayOf(InputFilter { source, start, end, dest, dstart, dend ->
            val result = dest.replaceRange(dstart, dend, source.subSequence(start, end)).toString()
            if (reformatting || Regex("\\d*([.,]\\d{0,$decimalDigits})?").matches(result)) null else dest.subSequence(dstart, dend)
        })
    }

    fun setDecimalDigits(digits: Int) {
        decimalDigits = digits
    }

    fun setCurrencyCode(code: String?) {
        currency = code?.let(Currency::getInstance)
    }

    fun setLocale(locale: Locale) {
        this.locale = locale
    }

    fun setDisableFormatting(disable: Boolean) {
        formatting = !disable
    }

    /**
     * The amount shown, or null when there is none. The last separator followed by no more than the
     * decimal digits is the decimal one; other separators group thousands.
     */
    fun numericValue(): Double? {
        val chars = text?.toString().orEmpty().filter { it.isDigit() || it == '.' || it == ',' }
        val separator = chars.indexOfLast { it == '.' || it == ',' }
        val decimal = separator >= 0 && chars.length - separator - 1 <= decimalDigits
        val whole = (if (decimal) chars.substring(0, separator) else chars).filter(Char::isDigit)
        val fraction = if (decimal) chars.substring(separator + 1) else ""
        if (whole.isEmpty() && fraction.isEmpty()) return null
        return "${whole.ifEmpty { "0" }}.${fraction.ifEmpty { "0" }}".toDouble()
    }

    override fun onFocusChanged(focused: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect)
        val amount = numericValue() ?: return
        if (!formatting) return
        val shown = if (focused) {
            String.format(locale, "%.${decimalDigits}f", amount)
        } else {
            NumberFormat.getCurrencyInstance(locale).apply {
                this@CurrencyEditText.currency?.let { currency = it }
                minimumFractionDigits = decimalDigits
                maximumFractionDigits = decimalDigits
            }.format(amount)
        }
        reformatting = true
        setText(shown)
        reformatting = false
    }
}
