/*
 * Binds the four views of an already inflated item_more_reg_action row. The private constructor
 * leaves bind as the only way in, and @JvmStatic makes bind callable from Java as a static method.
 */
package databinding

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.shoptalk.eu.mobile.R

/** The views of item_more_reg_action. */
class ItemMoreRegActionBinding private constructor(private val root: View) : ViewBinding {
    val ivAction: ImageView = root.findViewById(R.id.ivAction)
    val tvAction: TextView = root.findViewById(R.id.tvAction)
    val tvActionNotSupported: TextView = root.findViewById(R.id.tvActionNotSupported)
    val ivInfo: ImageView = root.findViewById(R.id.ivInfo)

    override fun getRoot(): View = root

    companion object {
        @JvmStatic
        fun bind(view: View) = ItemMoreRegActionBinding(view)
    }
}
