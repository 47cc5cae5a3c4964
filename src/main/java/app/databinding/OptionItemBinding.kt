/*
 * Binding for item_select_option, a selectable option row that holds both a checkbox and a radio
 * button, the radio inside its own container. Views are looked up by id once at construction, and
 * inflate wraps inflating and binding.
 */
package app.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.norrovan.base.PradarshanCheckbox
import com.norrovan.base.PradarshanRadioButton
import com.norrovan.base.views.DescriptionTextView
import com.shoptalk.eu.mobile.R

class OptionItemBinding(val root: View) {
    val tvValue: DescriptionTextView = root.findViewById(R.id.tvValue)
    val cbSelectedCheckBox: PradarshanCheckbox = root.findViewById(R.id.cbSelectedCheckBox)
    val cbSelectedRadio: PradarshanRadioButton = root.findViewById(R.id.cbSelectedRadio)
    val llSelectedRadioContainer: LinearLayout = root.findViewById(R.id.llSelectedRadioContainer)
    val singleSelectOption: View = root.findViewById(R.id.singleSelectOption)

    companion object {
        // When attach is true, the inflated result is the parent, so root is then the parent view.
        fun inflate(inflater: LayoutInflater, parent: ViewGroup, attach: Boolean) =
            OptionItemBinding(inflater.inflate(R.layout.item_select_option, parent, attach))
    }
}
