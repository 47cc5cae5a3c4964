package com.norrovan.databinding

import android.view.View
import androidx.viewbinding.ViewBinding
import com.shoptalk.eu.mobile.R

/** The info icon of a row with a tooltip (item_more_reg_action). */
class InfoItemBinding private constructor(private val root: View) : ViewBinding {
    val ivInfo: View = root.findViewById(R.id.ivInfo)

    override fun getRoot(): View = root

    companion object {
        @JvmStatic
        fun bind(view: View) = InfoItemBinding(view)
    }
}
