/*
 * Wraps an inflated program action row and finds its icon and name views once, at bind time. A
 * root that lacks either id fails there rather than later, when the view is used.
 */
package app.itembinding

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.shoptalk.eu.mobile.R

/** View binding of item_dashboard_program_action. */
class ProgramActionItemBinding private constructor(val root: View) {
    val ivProgramAction: ImageView = root.findViewById(R.id.ivProgramAction)
    val tvProgramActionName: TextView = root.findViewById(R.id.tvProgramActionName)

    companion object {
        fun bind(view: View) = ProgramActionItemBinding(view)
    }
}
