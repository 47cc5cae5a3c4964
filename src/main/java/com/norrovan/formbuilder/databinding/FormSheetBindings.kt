/*
 * Holds the views of two form-builder bottom sheets, the multiple-selection options sheet and the
 * chips-entry sheet, each found once under a given root. Neither implements ViewBinding, and both
 * expose root as a public property. bind only wraps the constructor, which is public too.
 */
package com.norrovan.formbuilder.databinding

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.shoptalk.eu.mobile.R

class BottomsheetMultipleSelectionOptionsBinding(val root: View) {
    val etSearch: EditText = root.findViewById(R.id.etSearch)
    val btnDone: Button = root.findViewById(R.id.btnDone)
    val btnCancel: Button = root.findViewById(R.id.btnCancel)
    val tvSelectAll: TextView = root.findViewById(R.id.tvSelectAll)
    val tvClearAll: TextView = root.findViewById(R.id.tvClearAll)
    val tvLabel: TextView = root.findViewById(R.id.tvLabel)
    val tvErrorEmptyText: TextView = root.findViewById(R.id.tvErrorEmptyText)
    val pLoader: View = root.findViewById(R.id.pLoader)
    /**
     * JvmField exposes recyclerOptions to Java as a plain field, while the other views are reached
     * through getters.
     */
    @JvmField val recyclerOptions: RecyclerView = root.findViewById(R.id.recyclerOptions)
    val divider: View = root.findViewById(R.id.divider)

    companion object {
        fun bind(view: View) = BottomsheetMultipleSelectionOptionsBinding(view)
    }
}

class FragmentChipsBinding(val root: View) {
    val etChip: EditText = root.findViewById(R.id.etChip)
    val tvAddChip: TextView = root.findViewById(R.id.tvAddChip)
    val tvError: TextView = root.findViewById(R.id.tvError)
    val tvLabel: TextView = root.findViewById(R.id.tvLabel)
    val btnDone: Button = root.findViewById(R.id.btnDone)
    val btnCancel: Button = root.findViewById(R.id.btnCancel)
    val cgChips: ViewGroup = root.findViewById(R.id.cgChips)
    val clEdittext: View = root.findViewById(R.id.clEdittext)

    companion object {
        fun bind(view: View) = FragmentChipsBinding(view)
    }
}
