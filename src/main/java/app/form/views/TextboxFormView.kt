package app.form.views

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.widget.AppCompatEditText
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
class TextboxFormView(context: Context, private val fragmentManager: FragmentManager, private val lifecycleScope: LifecycleCoroutineScope,
					  contract: FormBuilderContract
)
	: FormElementView<FormElement>(context, contract) {

	private val editText: AppCompatEditText
	private val clearIcon: AppCompatImageView
	private val errorText: AppCompatTextView
	private val counterText: AppCompatTextView
	private val labelText: DescriptionTextView
	private val underline: View
	private val sidePaddingDivider: View
	private val sideDivider: View
	private var textWatcher: TextAnswerWatcher? = null

	companion object {
		const val DEFAULT_VALUE = 0
	}

	/**
	 * Setting up the initial view with parent context and data
	 */
	init {
		// With this view as root and attach set to false, the inflated view gets layout params
		// from the XML, and addView keeps them.
		val view = LayoutInflater.from(context).inflate(R.layout.view_textbox, this, false)
		this.addView(view)

		// error thrown when a required view is missing from the inflated layout
		fun missingView(id: Int) =
			NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(id)))

		// Each lookup throws during construction, so a layout missing one of these IDs fails when
		// the view is created rather than on bind.
		editText = ViewBindings.findChildViewById<AppCompatEditText>(view, R.id.etTextbox)
			?: throw missingView(R.id.etTextbox)
		// This lookup only checks that the view is present; the result is not kept.
		ViewBindings.findChildViewById<AppCompatImageView>(view, R.id.ivAsteric)
			?: throw missingView(R.id.ivAsteric)
		clearIcon = ViewBindings.findChildViewById<AppCompatImageView>(view, R.id.ivClearEt)
			?: throw missingView(R.id.ivClearEt)
		counterText = ViewBindings.findChildViewById<AppCompatTextView>(view, R.id.tvCounter)
			?: throw missingView(R.id.tvCounter)
		errorText = ViewBindings.findChildViewById<AppCompatTextView>(view, R.id.tvError)
			?: throw missingView(R.id.tvError)
		labelText = ViewBindings.findChildViewById<DescriptionTextView>(view, R.id.tvLabelTextbox)
			?: throw missingView(R.id.tvLabelTextbox)
		underline = ViewBindings.findChildViewById<View>(view, R.id.viewDivider)
			?: throw missingView(R.id.viewDivider)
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

		setLabel(labelText, fragmentManager, lifecycleScope)

		// handling the enabled and disabled states for the edit text
		// based on whether the field is optional or required
		editText.isEnabled = isRequiredAndEditable()
		if (!isRequiredAndEditable()){
			// A read-only field gets 8dp on both sides, while an editable one starts at 0 with 8dp
			// at the end; both use 4dp top and bottom.
			editText.setPadding(DimensionUtil.dpToPx(8), DimensionUtil.dpToPx(4), DimensionUtil.dpToPx(8), DimensionUtil.dpToPx(4))

			// hiding the bottom line under the edit text's
			underline.hide()
		} else {
			editText.setPadding(0, DimensionUtil.dpToPx(4), DimensionUtil.dpToPx(8), DimensionUtil.dpToPx(4))
			underline.show()
		}

		//sets hint if that's declared
		if (textFormElement.attributes().hint != null) {
			val hint = textFormElement.attributes().hint
			editText.hint = hint
		} else {
			// A null hint clears whatever hint an earlier bind set.
			editText.hint = null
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
		val textWatcher = TextAnswerWatcher(this, textFormElement)
		// The new watcher is attached after setText, so the bound value itself is not reported to
		// it.
		editText.addTextChangedListener(textWatcher)
		this.textWatcher = textWatcher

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
	}

	/**
	 * Callback when the value of edit text is set
	 */
	override fun onValueSet(valueString: String?) {

		// setting up the error and hiding or showing the same
		when (valueString.isNullOrEmpty()) {
			true -> {
				// A null or empty string means there is no error, so the underline returns to its
				// neutral grey.
				underline.setBackgroundColor(
					ContextCompat.getColor(
						context,
						R.color.grey_430_60
					)
				)
				// INVISIBLE keeps the error line's space, so the form does not shift when an error
				// appears or clears.
				errorText.visibility = View.INVISIBLE
			}
			false -> {
				// Any non-empty string is the error message; the underline turns red while it is
				// shown.
				underline.setBackgroundColor(
					ContextCompat.getColor(
						context,
						R.color.login_red
					)
				)
				errorText.visibility = View.VISIBLE
				with(errorText){
					text = valueString
				}
			}
		}
	}

}
