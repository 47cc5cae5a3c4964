/*
 * Shows a form element as a chip group: the inflated layout displays the selected chips or a
 * placeholder, an optional count against a maximum, a required marker and an error text.
 * bindElementData casts the element to FormElementData, passes it to the superclass, sets the
 * label and redraws the chips. It then tints the arrow by editability and routes debounced taps on
 * the row to a ChipGroupChangeHandler, adding that subscription to the contract's disposables.
 * updateChips reads formElementData instead of taking the data as a parameter, so during a bind it
 * runs only after the superclass call. onPostBind clears ChipPickerHolder.current.
 */
package app.form.chips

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
import app.acceptreject.ActionConsumer
import app.extensions.hide
import app.extensions.show
import app.formbuilder.ui.FormBuilderContract
import app.formbuilder.ui.FormElement
import app.formbuilder.ui.FormElementData
import app.formbuilder.ui.FormElementView
import app.ui.ChipsAdapter
import app.copies.UiCopyKey
import com.google.android.material.textview.MaterialTextView
import com.jakewharton.rxbinding4.view.clicks
import com.norrovan.base.ChipView
import com.norrovan.base.views.DescriptionTextView
import com.shoptalk.eu.mobile.R
import com.shoptalk.eu.mobile.databinding.ViewChipsBinding
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.internal.functions.Functions
import java.util.concurrent.TimeUnit

@SuppressLint("ViewConstructor")
class ChipGroupFormView(
    context: Context,
    val fragmentManager: FragmentManager,
    val lifecycleScope: LifecycleCoroutineScope,
    contract: FormBuilderContract
) : FormElementView<FormElement>(context, contract) {

    val picker: ConstraintLayout
    val selectedChips: ChipView
    val labelText: DescriptionTextView
    val valueText: AppCompatTextView
    val errorText: AppCompatTextView
    val sideDivider: View
    val arrowDown: AppCompatImageView
    val root: ConstraintLayout
    val chipsCount: MaterialTextView
    val sideDividerPadding: View

    init {
        // The layout is inflated with this view as parent but not attached, so it gets layout
        // params from this view; addView then attaches it, and the binding is taken from that same
        // view.
        val view = LayoutInflater.from(context).inflate(R.layout.view_chips, this, false)
        addView(view)
        val binding = ViewChipsBinding.bind(view)
        picker = binding.clPicker
        selectedChips = binding.cvSelectedChips
        labelText = binding.tvLabelSS
        valueText = binding.tvValue
        errorText = binding.tvError
        sideDivider = binding.viewSideDivider
        arrowDown = binding.ivDown
        root = binding.singleSelectOption
        chipsCount = binding.tvChipsCount
        sideDividerPadding = binding.viewSideDividerPadding
    }

    // Releases the statically held picker state.
    override fun onPostBind() {
        ChipPickerHolder.current = null
    }

    override fun bindElementData(formElement: FormElement) {
        // Any element that is not FormElementData fails here with a ClassCastException before
        // anything is bound.
        val data = formElement as FormElementData
        super.bindElementData(data)

        setLabel(labelText, fragmentManager, lifecycleScope)

        // The same isRequiredAndEditable result picks both the chip colours in updateChips and the
        // arrow tint below.
        updateChips(isRequiredAndEditable())

        if(isRequiredAndEditable()) {
            arrowDown.imageTintList = ColorStateList.valueOf(ContextCompat.getColor(arrowDown.context, R.color.blue_530))
        } else {
            arrowDown.imageTintList = ColorStateList.valueOf(ContextCompat.getColor(arrowDown.context, R.color.grey_110))
        }
        // Each bind adds another subscription to the contract's disposables. debounce passes a tap
        // on only after 500 ms without further taps, so a quick burst of taps gives one handler
        // call. Because debounce emits on its own scheduler, observeOn returns the handler to the
        // main thread.
        formBuilderContract
            .disposables()
            .add(
                root.clicks()
                    .debounce(500, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        ActionConsumer(ChipGroupChangeHandler(data, this)),
                        Functions.ON_ERROR_MISSING
                    )
            )

        // Only the required flag controls the side divider and its padding view, whatever the
        // editable state.
        if (data.attributes().required) {
            sideDivider.show()
            sideDividerPadding.show()
        } else {
            sideDivider.hide()
            sideDividerPadding.hide()
        }
    }

    /**
     * A null or empty value hides the error with hide(). Any other value is shown as the error
     * text.
     */
    override fun onValueSet(value: String?) {
        if (value.isNullOrEmpty()) {
            errorText.hide()
        } else {
            errorText.text = value
            errorText.show()
        }
    }

    /**
     * With maxCount 5 and two selected items, the counter reads "2 / 5". With no maxCount, the
     * counter is hidden.
     */
    fun updateChips(isEditable: Boolean) {
        val elementData = formElementData as FormElementData
        val selectedItems = elementData.getChipsState().selectedItems
        if (elementData.getChipsState().maxCount != null) {
            chipsCount.text = selectedItems.size.toString() + " / " + elementData.getChipsState().maxCount
            chipsCount.show()
        } else {
            chipsCount.hide()
        }

        // An empty selection shows the placeholder, or the SELECT copy when there is no
        // placeholder. The bg_chip_group background is set only in this branch.
        if (selectedItems.isEmpty()) {
            picker.setBackgroundResource(R.drawable.bg_chip_group)
            selectedChips.hide()
            valueText.show()
            valueText.text = if (elementData.getChipsState().placeholder != null) {
                elementData.getChipsState().placeholder
            } else {
                uiCopiesProvider.getCopy(UiCopyKey.SELECT)
            }
        } else {
            valueText.hide()
            selectedChips.show()
            // Each selected item becomes one chip whose text is its toString(). Editable chips use
            // white text on blue_530; the others use grey colours.
            val chips: List<ChipData> = selectedItems.map {
                ChipData(
                    textColor = if (isEditable) R.color.white else R.color.grey_500,
                    backgroundColor = if (isEditable) R.color.blue_530 else R.color.grey_130,
                    borderColor = if (isEditable) R.color.blue_530 else R.color.grey_110,
                    displayText = it.toString(),
                    item = it
                )
            }
            // A new ChipsAdapter is built on every call, and it shares the contract's disposables.
            selectedChips.bindChips(ChipsAdapter(chips, formBuilderContract.disposables(), uiCopiesProvider))
        }
    }

}
