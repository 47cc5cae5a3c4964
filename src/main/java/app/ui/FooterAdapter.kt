/*
 * Shows footer rows in a RecyclerView, and each row paints its background with its FooterItem's
 * colour; FooterDiffCallback decides which list changes rebind rows.
 */
package app.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.databinding.ItemFooterBinding
import com.shoptalk.eu.mobile.R

class FooterAdapter : ListAdapter<FooterItem, FooterAdapter.FooterViewHolder>(FooterDiffCallback()) {

  inner class FooterViewHolder(binding: ItemFooterBinding) : RecyclerView.ViewHolder(binding.root as ConstraintLayout) {
    val clRcvFooter: ConstraintLayout = binding.container as ConstraintLayout
  }

  override fun onBindViewHolder(holder: FooterViewHolder, position: Int) {
    val footerItem = getItem(position)
    // The colour is applied on every bind, so a recycled row never keeps the previous item's
    // colour.
    holder.clRcvFooter.setBackgroundColor(footerItem.color)
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FooterViewHolder {
    val view = LayoutInflater.from(parent.context).inflate(R.layout.item_footer, parent, false)
      ?: throw NullPointerException("rootView")
    val layout = view as ConstraintLayout
    // The inflated root serves as both root and container, so the colour set in onBindViewHolder
    // fills the whole row.
    val binding = ItemFooterBinding(layout, layout, 0)
    return FooterViewHolder(binding)
  }
}
