package app.form.views

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.viewbinding.ViewBindings
import app.extensions.hide
import app.extensions.show
import app.formbuilder.ui.FormBuilderContract
import app.formbuilder.ui.FormElement
import app.formbuilder.ui.FormElementView
import app.formbuilder.ui.MoneyFormElement
import com.norrovan.base.views.DescriptionTextView
import com.norrovan.core.platformutils.currencyEditText.CurrencyEditText
import com.shoptalk.eu.mobile.R
import java.util.Locale
import com.jakewharton.rxbinding4.view.clicks
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.internal.functions.Functions
import io.reactivex.rxjava3.internal.observers.LambdaObserver
import java.util.concurrent.TimeUnit

/**
 * Only a code constructor exists, so this view can be created programmatically but not inflated
 * from XML.
 */
@SuppressLint("ViewConstructor")
class MoneyFormView(context: Context, private val fragmentManager: FragmentManager,
					private val lifecycleScope: LifecycleCoroutineScope, contract: FormBuilderContract) : FormElementView<FormElement>(context, contract) {

	private val currencyEditText: CurrencyEditText
	private val clearIcon: AppCompatImageView
	private val errorText: AppCompatTextView
	private val labelText: DescriptionTextView
	private val divider: View
	private var textWatcher: MoneyTextWatcher? = null

	companion object {
		const val DEFAULT_VALUE: Int = 0
	}

	/**
	 * Setting up the initial view with parent context and data
	 */
	init {
		// With this view as root and attach set to false, the inflated view gets layout params
		// from the XML, and addView keeps them.
		val view = LayoutInflater.from(context).inflate(R.layout.view_money, this, false)
		this.addView(view)

		// error thrown when a required view is missing from the inflated layout
		fun missingView(id: Int) =
			NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(id)))

		// Each lookup throws during construction, so a layout missing one of these IDs fails when
		// the view is created rather than on the first bind.
		currencyEditText = ViewBindings.findChildViewById<CurrencyEditText>(view, R.id.etTextbox)
			?: throw missingView(R.id.etTextbox)
		clearIcon = ViewBindings.findChildViewById<AppCompatImageView>(view, R.id.ivClearEt)
			?: throw missingView(R.id.ivClearEt)
		errorText = ViewBindings.findChildViewById<AppCompatTextView>(view, R.id.tvError)
			?: throw missingView(R.id.tvError)
		labelText = ViewBindings.findChildViewById<DescriptionTextView>(view, R.id.tvLabelTextbox)
			?: throw missingView(R.id.tvLabelTextbox)
		// This lookup only checks that the view is present; the result is not kept.
		ViewBindings.findChildViewById<View>(view, R.id.viewDivider)
			?: throw missingView(R.id.viewDivider)
		this.divider = ViewBindings.findChildViewById<View>(view, R.id.viewSideDivider)
			?: throw missingView(R.id.viewSideDivider)
		view as ConstraintLayout

		// sets the value of decimal digits
		currencyEditText.setDecimalDigits(2)

		// the registration data holds the currency code used for the amount field
		val regData = contract.registrationData.value
		// If registration data has not been set yet, null is passed as the currency code.
		currencyEditText.setCurrencyCode(regData?.currencyCode)
	}

	/**
	 * Sets up view with the required data from the parent activity
	 */
	override fun bindElementData(item: FormElement) {
		val formElement = item as MoneyFormElement
		super.bindElementData(formElement)

		// sets the hint for edit view
		// if the hint is not set, then edit view shows none
		val hint = formElement.attributes().hint
		if(hint != null) {
			currencyEditText.hint = hint
		} else {
			currencyEditText.hint = null
		}

		// setting up the locale from the element's locale tag
		currencyEditText.setLocale(Locale.forLanguageTag(formElement.attributes().locale))

		// formatting is disabled when the element is not configured as formatted
		currencyEditText.setDisableFormatting(!formElement.attributes().formatted)

		// sets up the label
		setLabel(labelText, fragmentManager, lifecycleScope)

		// handling the enabled and disabled states for the edit text
		// based on whether the field is optional or required
		currencyEditText.isEnabled = isRequiredAndEditable()

		// removing previously added listeners
		textWatcher?.let {
			// This keeps a single watcher on the field across rebinds, so edits never update an
			// element that was bound earlier.
			currencyEditText.removeTextChangedListener(it)
		}

		// setting up formatted value, to be displayed in edit text field
		if(formElement.moneyValue().value != null){
			// The format uses the element's locale tag, like the field. With a dot-separator
			// locale, 12.5 becomes "12.50" and 3 becomes "3.00". When the value is null, the field
			// keeps whatever text it already shows.
			val formattedValue = "%.2f".format(Locale.forLanguageTag(formElement.attributes().locale), formElement.moneyValue().value)
			currencyEditText.setText(formattedValue)
		}

		// adding the text watcher for the edit text
		val textWatcher = MoneyTextWatcher(this, formElement)
		// The new watcher is attached after setText, so the bound value itself is not reported to
		// it.
		currencyEditText.addTextChangedListener(textWatcher)
		this.textWatcher = textWatcher

		// setting up the divide view to be visible or gone based on the
		// form element configuration
		if(formElement.attributes().required){
			divider.visibility = View.VISIBLE
		} else {
			divider.visibility = View.GONE
		}

		// clear icon listener on click
		val disposables = formBuilderContract.disposables()
		val clicks = clearIcon.clicks()
			.throttleFirst(500L, TimeUnit.MILLISECONDS)
			.observeOn(AndroidSchedulers.mainThread())
		val observer = LambdaObserver(ClearClickAction(this), Functions.ON_ERROR_MISSING, Functions.EMPTY_ACTION, Functions.emptyConsumer())
		clicks.subscribe(observer)
		disposables.add(observer)

		// setting up the focus change details for the edit text
		currencyEditText.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
			//do nothing, if field is optional, and does not have focus
			if(!isRequiredAndEditable() && !hasFocus){
				// A read-only field that loses focus neither records the focus change nor
				// validates.
				return@OnFocusChangeListener
			}

			// Focus state is stored on the element before it is validated or its error is reset.
			formElement.hasFormFocus = hasFocus
			if(!hasFocus){
				// calling validate
				formElement.validate(allowEmpty = false, coroutineScope = lifecycleScope)
			} else {
				//clearing up errors
				errorText.hide()

				// erase errors for current element
				formElement.moneyValue().errorMessage = null
				// Gaining focus marks the element valid again, so an old error stays hidden until
				// the next blur runs validation.
				formElement.moneyValue().isValid = true
			}
		}
	}

	/**
	 * Callback when the value of edit text is set
	 */
	override fun onValueSet(valueString: String?) {

		// setting up the error and hiding or showing the same
		with(errorText){
			when {
				// A null or empty string means there is no error; any other string is the message
				// to show.
				valueString.isNullOrEmpty() -> {
					hide()
				}
				else -> {
					text = valueString
					show()
				}
			}
		}
	}

}
