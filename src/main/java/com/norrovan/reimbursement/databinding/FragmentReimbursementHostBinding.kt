/*
 * bind looks up the reimbursement host screen's views and passes them to a public constructor, so
 * a caller can also build the binding with views chosen directly.
 */
package com.norrovan.reimbursement.databinding

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.shoptalk.eu.mobile.R

/** The views of fragment_reimbursement_host. */
class FragmentReimbursementHostBinding(
    private val root: View,
    val ivBack: View,
    val pReimbursementHostMeetings: View,
    val flReimbursementContainer: View,
    val rlReimbursementHostStateContainer: ViewGroup,
    val toolbar: View,
    val tvScreenTitle: TextView,
) : ViewBinding {
    override fun getRoot(): View = root

    companion object {
        /**
         * Each lookup takes its parameter's type, and a missing id fails here, before the
         * constructor runs.
         */
        fun bind(view: View) = FragmentReimbursementHostBinding(
            view,
            view.findViewById(R.id.ivBack),
            view.findViewById(R.id.pReimbursementHostMeetings),
            view.findViewById(R.id.flReimbursementContainer),
            view.findViewById(R.id.rlReimbursementHostStateContainer),
            view.findViewById(R.id.toolbar),
            view.findViewById(R.id.tvScreenTitle),
        )
    }
}
