// Stand-in for the in-house country code picker module (com.example.countrycodepicker), which is not
// served: a small view written from what the app calls. It shows the selected country's dial code,
// lists the countries that libphonenumber knows when tapped, and pairs with the number's EditText.
package com.example.countrycodepicker.countrycodepicker

import android.app.AlertDialog
import android.content.Context
import android.util.AttributeSet
import android.widget.EditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.FragmentManager
import com.google.i18n.phonenumbers.PhoneNumberUtil
import java.util.Locale

class CountryCodePicker @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {

    class Country(val region: String, val code: Int) {
        val name: String get() = Locale("", region).displayCountry
    }

    fun interface OnCountryChangeListener {
        fun onCountrySelected()
    }

    private val util = PhoneNumberUtil.getInstance()
    private var numberView: EditText? = null
    private var listener: OnCountryChangeListener? = null
    private var dialog: AlertDialog? = null

    /** The default country: the device's. */
    val defaultCountry: Country = country(Locale.getDefault().country.ifEmpty { "US" })

    var selectedCountry: Country = defaultCountry
        private set

    /** Whether a tap opens the country list. */
    var countryListEnabled: Boolean = true

    /** Whether the country list is open. */
    val isCountryListShowing: Boolean get() = dialog?.isShowing == true

    /** The number with the selected country's code ("+<code><digits>"), or null when none is typed. */
    val fullNumber: String?
        get() = numberView?.text?.filter(Char::isDigit)?.takeIf { it.isNotEmpty() }?.let { "+${selectedCountry.code}$it" }

    init {
        setSelectedCountry(defaultCountry)
        setOnClickListener { if (countryListEnabled) showCountries() }
    }

    fun setRegisteredPhoneNumberTextView(view: EditText) {
        numberView = view
    }

    /** The list opens as a plain dialog, so no fragment manager is needed. */
    fun setFragmentManager(@Suppress("UNUSED_PARAMETER") fragmentManager: FragmentManager) = Unit

    fun setOnCountryChangeListener(listener: OnCountryChangeListener) {
        this.listener = listener
    }

    fun setSelectedCountry(country: Country) {
        selectedCountry = country
        text = "+${country.code}"
        listener?.onCountrySelected()
    }

    /** Closes the country list. */
    fun closeCountryList() {
        dialog?.dismiss()
    }

    /** Shows a full number: its country ([region], else the one its code names) and its national digits. */
    fun setFullNumber(number: String, region: String?) {
        val parsed = util.parse(number, region)
        setSelectedCountry(country(region ?: util.getRegionCodeForNumber(parsed)))
        numberView?.setText(util.getNationalSignificantNumber(parsed))
    }

    private fun country(region: String) = Country(region, util.getCountryCodeForRegion(region))

    private fun showCountries() {
        val countries = util.supportedRegions.map(::country).sortedBy { it.name }
        dialog = AlertDialog.Builder(context)
            .setItems(countries.map { "${it.name} (+${it.code})" }.toTypedArray()) { _, which -> setSelectedCountry(countries[which]) }
            .show()
    }
}
