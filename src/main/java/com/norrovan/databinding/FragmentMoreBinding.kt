/*
 * Looks up the views of the More screen once, when bind wraps an already inflated root, and keeps
 * them as typed fields; getRoot returns that same root. Each field has a non-null type, so every
 * id must resolve under the root or construction fails.
 */
package com.norrovan.databinding

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.shoptalk.eu.mobile.R

/** The views of fragment_more. */
class FragmentMoreBinding private constructor(private val root: View) : ViewBinding {
    val tbBack: View = root.findViewById(R.id.tbBack)
    val ivProfile: ImageView = root.findViewById(R.id.ivProfile)
    val ivLoader: View = root.findViewById(R.id.ivLoader)
    val changePhoto: View = root.findViewById(R.id.changePhoto)
    val tvName: TextView = root.findViewById(R.id.tvName)
    val tvEmail: TextView = root.findViewById(R.id.tvEmail)
    val mbPendingApprovalTag: TextView = root.findViewById(R.id.mbPendingApprovalTag)
    val rvRegActionContainer: RecyclerView = root.findViewById(R.id.rvRegActionContainer)
    val rlSignOut: View = root.findViewById(R.id.rlSignOut)
    val tvLogOut: TextView = root.findViewById(R.id.tvLogOut)
    val tvBuildInfo: TextView = root.findViewById(R.id.tvBuildInfo)

    override fun getRoot(): View = root

    companion object {
        /**
         * JvmStatic lets Java callers write FragmentMoreBinding.bind without going through the
         * Companion object.
         */
        @JvmStatic
        fun bind(view: View) = FragmentMoreBinding(view)
    }
}
