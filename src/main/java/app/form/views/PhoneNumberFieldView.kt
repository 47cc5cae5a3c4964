/*
 * Binds a phone-number form element to a country-code picker and an edit text. init inflates the
 * phone layout, caches its children and creates one PhoneNumberHelper. Each bindElementData call
 * sets the label, hint, enabled state and spacing, and resets the picker to its default country.
 * It then restores the element's stored number with its parsed region and swaps in listeners built
 * for this element: a text watcher, a country-change listener, a throttled clear-icon click
 * stream, a focus listener and the element's callback. onValueSet switches the error text and the
 * divider colour together.
 */
package app.form.views

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.updateLayoutParams
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleCoroutineScope
import app.formbuilder.ui.FormBuilderContract
import app.formbuilder.ui.FormElement
import app.formbuilder.ui.FormElementView
import app.formbuilder.ui.PhoneNumberElement
import androidx.viewbinding.ViewBindings
import com.example.countrycodepicker.countrycodepicker.CountryCodePicker
import com.norrovan.base.views.DescriptionTextView
import com.shoptalk.eu.mobile.R
import androidx.core.content.ContextCompat
import com.jakewharton.rxbinding4.view.clicks
import focus.FocusListeners
import io.reactivex.rxjava3.internal.functions.Functions
import io.reactivex.rxjava3.internal.observers.LambdaObserver
import phone.PhoneNumberHelper
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import app.dimens.DimensionUtil
import app.views.ViewVisibility
import java.util.concurrent.TimeUnit

@SuppressLint("ViewConstructor")
class PhoneNumberFieldView(
    context: Context,
    val fragmentManager: FragmentManager,
    val lifecycleScope: LifecycleCoroutineScope,
    formBuilderContract: FormBuilderContract
) : FormElementView<FormElement>(context, formBuilderContract) {

    val countryCodePicker: CountryCodePicker
    val clearIcon: AppCompatImageView
    val phoneEditText: EditText
    val errorText: AppCompatTextView
    val labelText: DescriptionTextView
    val divider: View
    val sideDivider: View
    /**
     * This helper is created once per view in init and reused for every parse in bindElementData.
     */
    val phoneUtil: PhoneNumberHelper

    /**
     * Holds the watcher this view added last, so the next bind can remove it. It stays null until
     * the first bind.
     */
    var phoneTextWatcher: PhoneTextWatcher? = null

    init {
        val view = LayoutInflater.from(context).inflate(
            R.layout.view_phone_number, this, false
        )
        this.addView(view)

        // Looks up a required child of the inflated layout and fails with its resource name when it is missing.
        fun requireView(id: Int): View = ViewBindings.findChildViewById<View>(view, id)
            ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))

        countryCodePicker = requireView(R.id.countryCodePicker) as CountryCodePicker
        clearIcon = requireView(R.id.ivClearEt) as AppCompatImageView
        phoneEditText = requireView(R.id.phone_number_edt) as EditText
        errorText = requireView(R.id.tvError) as AppCompatTextView
        labelText = requireView(R.id.tvLabelPhone) as DescriptionTextView
        // viewDivider is checked only for presence. The divider kept in the field below is
        // viewDivider1.
        requireView(R.id.viewDivider)
        divider = requireView(R.id.viewDivider1)
        sideDivider = requireView(R.id.viewSideDivider)
        phoneUtil = PhoneNumberHelper.create(this.context)
    }

    override fun bindElementData(formElement: FormElement) {
        formElement as PhoneNumberElement
        super.bindElementData(formElement)
        setLabel(labelText, fragmentManager, lifecycleScope)
        phoneEditText.run {
            // A null hint leaves whatever hint the edit text already had, including one set by an
            // earlier bind.
            formElement.attributes().hint?.let {
                this.hint = it
            }
        }
        phoneEditText.run {
            if (isRequiredAndEditable()) {
                isEnabled = true
            } else {
                isEnabled = false
            }
        }
        // Editable fields show the divider and get an 8 dp top margin. Other fields hide it with
        // GONE and get 15 dp. dpToPx returns a Float and toInt drops its fraction.
        if (isRequiredAndEditable()) {
            divider.visibility = VISIBLE
            phoneEditText.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                topMargin = DimensionUtil.dpToPx(8f).toInt()
            }
        } else {
            divider.visibility = GONE
            phoneEditText.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                topMargin = DimensionUtil.dpToPx(15f).toInt()
            }
        }
        val isRequired = formElement.attributes().required
        if (isRequired) {
            ViewVisibility.show(sideDivider)
        } else {
            ViewVisibility.hide(sideDivider)
        }
        // The picker is reset before any number is applied: an open country list is closed and the
        // selection returns to the default country. This keeps an earlier bind's open list or
        // chosen country from carrying over.
        countryCodePicker.setRegisteredPhoneNumberTextView(phoneEditText)
        if (countryCodePicker.isCountryListShowing) {
            countryCodePicker.closeCountryList()
        }
        countryCodePicker.setFragmentManager(fragmentManager)
        countryCodePicker.countryListEnabled = true
        countryCodePicker.setSelectedCountry(countryCodePicker.defaultCountry)
        val number = formElement.phoneValue().value
        // A null or empty stored number skips restoring, which leaves the picker on its default
        // country.
        if (number != null && number.length > 0) {
            var region: String? = null
            // A number that cannot be parsed leaves the region unset; picker errors are ignored as well.
            try {
                // The number is parsed with a null default region, and the region code of the
                // result is passed on. If parsing throws, setFullNumber still runs with a null
                // region.
                region = phoneUtil.regionCodeOf(phoneUtil.parseNumber(number, null))
            } catch (e: Exception) {
            }
            try {
                countryCodePicker.setFullNumber(number, region)
            } catch (e: Exception) {
            }
        }
        // The earlier watcher is removed first, so the edit text keeps at most one watcher from
        // this view across rebinds. Edits are then not also reported to a previously bound
        // element.
        phoneTextWatcher?.let { phoneEditText.removeTextChangedListener(it) }
        PhoneTextWatcher(this, formElement).also {
            phoneEditText.addTextChangedListener(it)
            phoneTextWatcher = it
        }
        // Like the text watcher, this listener is built for the element bound now.
        countryCodePicker.setOnCountryChangeListener(CountryChangeListener(this, formElement))
        val disposables = formBuilderContract.disposables()
        // Only taps on the clear icon are streamed. The first tap in each 500 ms window reaches
        // PhoneClearClickAction on the main thread, and the observer is handed to the contract's
        // disposables() collection.
        val clicks = clearIcon.clicks().throttleFirst(500L, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
        val clearClickCallback = PhoneClearClickAction(this)
        val observer = LambdaObserver(clearClickCallback, Functions.ON_ERROR_MISSING, Functions.EMPTY_ACTION, Functions.emptyConsumer())
        clicks.subscribe(observer)
        disposables.add(observer)
        phoneEditText.run {
            // A View keeps a single focus-change listener, so each bind replaces the one set by
            // the previous bind.
            setOnFocusChangeListener(FocusListeners(1, this@PhoneNumberFieldView))
        }
        // The element's callback is attached last, after this element's text, country, click and
        // focus listeners are in place.
        formElement.setCallback(PhoneNumberCallback(this))
    }

    override fun onValueSet(value: String?) {
        // The divider doubles as an error marker. It turns grey while the message is INVISIBLE,
        // which keeps the message's layout space, and red while the message is shown. An empty
        // string counts as no error.
        divider.let { view ->
            errorText.run {
                if (value.isNullOrEmpty()) {
                    visibility = INVISIBLE
                    view.setBackgroundColor(
                        ContextCompat.getColor(this@PhoneNumberFieldView.context, R.color.grey_430_60)
                    )
                } else {
                    visibility = VISIBLE
                    text = value
                    view.setBackgroundColor(
                        ContextCompat.getColor(this@PhoneNumberFieldView.context, R.color.login_red)
                    )
                }
            }
        }
    }

    companion object {

        @JvmField
        val DEFAULT_VALUE = 0x0
    }
}
