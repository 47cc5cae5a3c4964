/*
 * Inflates chip_item without a parent and binds its chip button.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import androidx.viewbinding.ViewBinding
import com.google.android.material.button.MaterialButton
import com.shoptalk.eu.mobile.R

class ChipItemBinding private constructor(private val rootView: View, val chip: MaterialButton) : ViewBinding {
    override fun getRoot(): View = rootView

    companion object {
        fun inflate(inflater: LayoutInflater): ChipItemBinding {
            val root = inflater.inflate(R.layout.chip_item, null, false)
            // With no parent, the root's layout_ attributes go unapplied; the !! throws when the
            // layout lacks R.id.chip.
            return ChipItemBinding(root, root.findViewById<MaterialButton>(R.id.chip)!!)
        }
    }
}
