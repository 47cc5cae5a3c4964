/*
 * Renders a multi-select form field: it inflates a layout, looks up its child views, and on each
 * bind sets the label, the arrow tint, the required-marker dividers and the chips for the selected
 * options. updateSelectedOptions reads formElementData and casts it to MultiSelectElement, so it
 * only works once such an element is bound. A throttled tap on a required and editable field
 * stores the element in SelectionState.current and then calls ActivityFlow.gotoSelection.
 * onPostBind sets that shared slot back to null. Click subscriptions are added to the contract's
 * disposables.
 */
package formselect

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.viewbinding.ViewBindings
import app.formbuilder.ui.FormBuilderContract
import app.formbuilder.ui.FormElement
import app.formbuilder.ui.FormElementView
import app.formbuilder.ui.MultiSelectElement
import app.formbuilder.ui.Option
import app.rx.addDisposable
import app.ui.ChipsAdapter
import app.copies.UiCopyKey
import app.extensions.hide
import app.extensions.show
import com.jakewharton.rxbinding4.view.clicks
import com.norrovan.base.ChipView
import com.norrovan.base.views.DescriptionTextView
import com.shoptalk.eu.mobile.R
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit

/**
 * View for {@link MultiSelectElement}.
 */
@SuppressLint("ViewConstructor")
class MultiSelectFormView(context: Context, private val fragmentManager: FragmentManager,
                          private val lifecycleScope: LifecycleCoroutineScope,
                          formBuilderContract: FormBuilderContract
) : FormElementView<FormElement>(context, formBuilderContract) {

  private val pickerLayout: ConstraintLayout
  /**
   * Chip group that replaces valueText whenever at least one option is selected.
   */
  private val selectedOptions: ChipView
  private val arrowDown: AppCompatImageView
  private val rootLayout: ConstraintLayout
  private val errorText: AppCompatTextView
  private val labelText: DescriptionTextView
  private val valueText: AppCompatTextView
  private val sideDivider: View
  private val sideDividerPadding: View

  init {
    // Inflated without attaching so the layout's own root comes back, which is added here and
    // later cast to ConstraintLayout for rootLayout.
    val rootView = LayoutInflater.from(context).inflate(R.layout.view_multiple_select, this, false)
    addView(rootView)
    pickerLayout = requireChildView(rootView, R.id.clPicker)
    selectedOptions = requireChildView(rootView, R.id.cvSelectedOptions)
    // The result is discarded, but the lookup still throws if the layout lacks this view.
    requireChildView<AppCompatImageView>(rootView, R.id.ivAsteric)
    arrowDown = requireChildView(rootView, R.id.ivDown)
    rootLayout = rootView as ConstraintLayout
    errorText = requireChildView(rootView, R.id.tvError)
    labelText = requireChildView(rootView, R.id.tvLabelSS)
    valueText = requireChildView(rootView, R.id.tvValue)
    // Same as the asterisk lookup above: kept only so a layout without this id fails at
    // construction.
    requireChildView<View>(rootView, R.id.viewDivider)
    sideDivider = requireChildView(rootView, R.id.viewSideDivider)
    sideDividerPadding = requireChildView(rootView, R.id.viewSideDividerPadding)
  }

  override fun onPostBind() {
    // Clears the element left in the shared SelectionState slot.
    SelectionState.current = null
  }

  override fun bindElementData(formElement: FormElement) {
    val multiSelectElement = formElement as MultiSelectElement
    super.bindElementData(multiSelectElement)
    setLabel(labelText, fragmentManager, lifecycleScope)
    // Chip colors follow the same required-and-editable check as the arrow tint below.
    updateSelectedOptions(isRequiredAndEditable())
    if (isRequiredAndEditable()) {
      arrowDown.imageTintList = ColorStateList.valueOf(
          ContextCompat.getColor(context, R.color.blue_530))
    } else {
      arrowDown.imageTintList = ColorStateList.valueOf(
          ContextCompat.getColor(context, R.color.grey_110))
    }
    val compositeDisposable = formBuilderContract.disposables()
    // Taps within 500 ms of an emitted tap are dropped, so one burst of taps opens the selection
    // flow once. A field that is not required and editable opens nothing.
    val clickDisposable = rootLayout.clicks().throttleFirst(500, TimeUnit.MILLISECONDS)
        .filter { isRequiredAndEditable() }
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe {
          // The element is stored before gotoSelection is called.
          SelectionState.current = multiSelectElement
          ActivityFlow.gotoSelection(context)
        }
    compositeDisposable.addDisposable(clickDisposable)


    // The dividers depend only on the required flag, while the arrow tint also needs the field to
    // be editable.
    if (multiSelectElement.attributes().required) {
      sideDivider.show()
      sideDividerPadding.show()
    }else{
      sideDivider.hide()
      sideDividerPadding.hide()
    }
  }


  /**
   * A null or empty value hides the error line. Any other text is shown as the error.
   */
  override fun onValueSet(value: String?) {
    if(value.isNullOrEmpty()) errorText.hide()
    else {
      errorText.text = value
      errorText.show()
    }

  }

  fun updateSelectedOptions(isEnabled: Boolean) {
    val multiSelectFormData = formElementData as MultiSelectElement
    val selectionOptionData = multiSelectFormData.selectionData()
    val options = selectionOptionData.selectedOptions
    // With nothing selected, the text shows the element's placeholder, or the SELECT copy when the
    // placeholder is null.
    if (options.isEmpty()) {
      pickerLayout.setBackgroundResource(R.drawable.bg_chip_group)
      selectedOptions.visibility = GONE
      valueText.visibility = VISIBLE
      valueText.text =
          selectionOptionData.placeholder ?: uiCopiesProvider.getCopy(UiCopyKey.SELECT)
    } else {
      valueText.visibility = GONE
      selectedOptions.visibility = VISIBLE
      // Options are sorted with OptionComparator, so chip order does not depend on the order of
      // selection.
      val sortedOptions: List<Option> = options.sortedWith(OptionComparator())
      val chipItems = ArrayList<ChipItem>()
      for (option in sortedOptions) {
        // Each chip gets three colors: white, blue_530 and blue_530 when enabled, and grey_500,
        // grey_130 and grey_110 when disabled.
        chipItems.add(ChipItem(if (isEnabled) R.color.white else R.color.grey_500,
            if (isEnabled) R.color.blue_530 else R.color.grey_130,
            if (isEnabled) R.color.blue_530 else R.color.grey_110, option.id, option.label))
      }
      // A new adapter is built on every update, so the chip list is replaced as a whole.
      selectedOptions.bindChips(ChipsAdapter(chipItems, formBuilderContract.disposables(),uiCopiesProvider, 3))
    }
  }

  companion object {
    const val VIEW_TYPE = 0

    /**
     * Finds a required child view, failing with the missing id's resource name when it is absent.
     */
    private fun <T : View> requireChildView(root: View, id: Int): T =
        ViewBindings.findChildViewById<T>(root, id)
            ?: throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(id))
  }
}
