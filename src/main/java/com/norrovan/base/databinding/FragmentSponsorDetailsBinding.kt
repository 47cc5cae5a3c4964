/*
 * Binds the sponsor details screen: the close view directly, and the included sponsor layout
 * through a nested binding built from the include's root.
 */
package com.norrovan.base.databinding

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.shoptalk.eu.mobile.R

/** View binding of fragment_sponsor_details, with its included sponsor layout. */
class FragmentSponsorDetailsBinding private constructor(val root: View) {
    val ivSponsorDetailClose: View = root.findViewById(R.id.ivSponsorDetailClose)
    /**
     * The include's id names the included layout's root, so the nested binding searches only
     * within it.
     */
    val ilSponsorDetail = LayoutSponsorDetailBinding(root.findViewById(R.id.ilSponsorDetail))

    companion object {
        // Lets Java callers write FragmentSponsorDetailsBinding.bind without going through
        // Companion.
        @JvmStatic
        fun bind(view: View) = FragmentSponsorDetailsBinding(view)
    }
}

/** View binding of layout_sponsor_detail. */
class LayoutSponsorDetailBinding(val root: View) {
    val ivSponsorLogo: ImageView = root.findViewById(R.id.ivSponsorLogo)
    val tvSponsorName: TextView = root.findViewById(R.id.tvSponsorName)
    val tvSponsorDescription: TextView = root.findViewById(R.id.tvSponsorDescription)
}
