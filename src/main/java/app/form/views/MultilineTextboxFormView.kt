package app.form.views

import android.annotation.SuppressLint
import android.content.Context
import android.text.method.KeyListener
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.viewbinding.ViewBindings
import app.extensions.hide
import app.extensions.show
import app.dimens.DimensionUtil
import app.formbuilder.ui.FormBuilderContract
import app.formbuilder.ui.FormElement
import app.formbuilder.ui.FormElementView
import app.formbuilder.ui.TextFormElement
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.norrovan.base.views.DescriptionTextView
import com.shoptalk.eu.mobile.R
import focus.FocusListeners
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
class MultilineTextboxFormView(private val context: Context, private val fragmentManager: FragmentManager,
							   private val lifecycleScope: LifecycleCoroutineScope, contract: FormBuilderContract
)
	: FormElementView<FormElement>(context, contract) {

	private val editText: TextInputEditText
	private val inputLayout: TextInputLayout
	private val clearIcon: AppCompatImageView
	private val errorText: AppCompatTextView
	private val counterText: AppCompatTextView
	private val labelText: DescriptionTextView
	private val sidePaddingDivider: View
	private val sideDivider: View
	private var textWatcher: MultilineTextWatcher? = null
	/** The field's own key listener, given back when an editable element is bound. */
	private val editableKeyListener: KeyListener?

	companion object {
		const val DEFAULT_VALUE = 0
	}

	/**
	 * Setting up the initial view with parent context and data
	 */
	init {
		// With this view as root and attach set to false, the inflated view gets layout params
		// from the XML, and addView keeps them.
		val view = LayoutInflater.from(getContext()).inflate(R.layout.view_multiline_textbox, this, false)
		this.addView(view)

		// error thrown when a required view is missing from the inflated layout
		fun missingView(id: Int) =
			NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(id)))

		// Each lookup throws during construction, so a layout missing one of these IDs fails when
		// the view is created rather than on bind.
		editText = ViewBindings.findChildViewById<TextInputEditText>(view, R.id.etTextbox)
			?: throw missingView(R.id.etTextbox)
		editableKeyListener = editText.keyListener
		inputLayout = ViewBindings.findChildViewById<TextInputLayout>(view, R.id.ilTextBox)
			?: throw missingView(R.id.ilTextBox)
		clearIcon = ViewBindings.findChildViewById<AppCompatImageView>(view, R.id.ivClearEt)
			?: throw missingView(R.id.ivClearEt)
		counterText = ViewBindings.findChildViewById<AppCompatTextView>(view, R.id.tvCounter)
			?: throw missingView(R.id.tvCounter)
		errorText = ViewBindings.findChildViewById<AppCompatTextView>(view, R.id.tvError)
			?: throw missingView(R.id.tvError)
		labelText = ViewBindings.findChildViewById<DescriptionTextView>(view, R.id.tvLabelTextbox)
			?: throw missingView(R.id.tvLabelTextbox)
		sideDivider = ViewBindings.findChildViewById<View>(view, R.id.viewSideDivider)
			?: throw missingView(R.id.viewSideDivider)
		sidePaddingDivider = ViewBindings.findChildViewById<View>(view, R.id.viewSideDividerPadding)
			?: throw missingView(R.id.viewSideDividerPadding)
		view as ConstraintLayout
	}

	/**
	 * Sets up view with the required data from the parent activity
	 */
	override fun bindElementData(item: FormElement) {
		val textFormElement = item as TextFormElement
		super.bindElementData(item)

		//sets hint if that's declared
		val hint = textFormElement.attributes().hint
		if (hint != null) {
			editText.hint = hint
		} else {
			editText.hint = null
		}

		setLabel(labelText, fragmentManager, lifecycleScope)
		if (isRequiredAndEditable()){
			// An editable field gets the active chip background and colours, while a read-only
			// field gets the disabled set.
			editText.setBackgroundResource(R.drawable.bg_count_chip)
			editText.setTextColor(ContextCompat.getColor(getContext(), R.color.blue_530))
			counterText.setTextColor(ContextCompat.getColor(getContext(), R.color.grey_40))
			editText.keyListener = editableKeyListener
		} else {
			editText.setBackgroundResource(R.drawable.bg_count_chip_disabled)
			editText.setTextColor(ContextCompat.getColor(getContext(), R.color.grey_110))
			counterText.setTextColor(ContextCompat.getColor(getContext(), R.color.grey_110))
			// The field is not disabled here; typing is blocked by removing its key listener.
			editText.keyListener = null
		}

		// handling the padding for the edit text
		// based on whether the field is optional or required
		if (!isRequiredAndEditable()){
			// End padding is 8dp when read-only and 32dp when editable; the other sides are the
			// same in both cases.
			editText.setPadding(DimensionUtil.dpToPx(8), DimensionUtil.dpToPx(4), DimensionUtil.dpToPx(8), DimensionUtil.dpToPx(4))
		} else {
			editText.setPadding(DimensionUtil.dpToPx(8), DimensionUtil.dpToPx(4), DimensionUtil.dpToPx(32), DimensionUtil.dpToPx(4))
		}

		// removing previously added listeners
		textWatcher?.let {
			// This keeps a single watcher on the field across rebinds, so typing never updates an
			// element bound earlier.
			editText.removeTextChangedListener(it)
		}

		// sets the previous set value to edit text
		editText.setText(textFormElement.textValue().value)

		// adding the text watcher for the edit text
		val textWatcher = MultilineTextWatcher(this, textFormElement)
		// The new watcher is attached after setText, so the bound value itself is not reported to
		// it.
		editText.addTextChangedListener(textWatcher)
		this.textWatcher = textWatcher

		// hiding or showing the counter text
		// based on configuration
		if(textFormElement.textValue().showCounter) {
			counterText.show()
			textFormElement.textValue().value?.apply {
				// The counter shows length over limit, so a 12-character value with maxLength 200
				// shows "12/200". The text watcher keeps it as the text changes.
				counterText.text = "${textFormElement.textValue().value?.length}/${textFormElement.textValue().maxLength}"
			}?: run{
				// A null value counts as empty, so with maxLength 200 the counter shows "0/200".
				counterText.text = "0/${textFormElement.textValue().maxLength}"
			}
		} else {
			counterText.hide()
		}

		// setting up the divide view to be visible or gone based on the
		// form element configuration
		if(textFormElement.attributes().required){
			// Both side dividers are always shown or hidden together.
			sideDivider.show()
			sidePaddingDivider.show()
		} else {
			sideDivider.hide()
			sidePaddingDivider.hide()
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
		editText.onFocusChangeListener = FocusListeners(this)

		editText.setOnTouchListener(MultilineTouchListener())
	}

	/**
	 * Callback when the value of edit text is set
	 */
	override fun onValueSet(valueString: String?) {

		// setting up the error and hiding or showing the same
		when (valueString.isNullOrEmpty()) {
			true -> {

				// hiding the error text
				with(errorText){
					// A null or empty string means there is no error, so the error line is hidden.
					hide()
				}

				//Changing box stroke
				inputLayout.setBoxStrokeColorStateList(ContextCompat.getColorStateList(context, R.color.selection_reason)!!)
			}
			false -> {

				// setting up the error text and showing it
				with(errorText){
					// Any non-empty string is the error message, and the box stroke switches to
					// the error colour list.
					text = valueString
					show()
				}

				//Changing box stroke color
				inputLayout.setBoxStrokeColorStateList(ContextCompat.getColorStateList(context,
					R.color.selection_reason_error)!!)
			}
		}
	}

}
