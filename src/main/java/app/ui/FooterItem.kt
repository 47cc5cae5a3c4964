/*
 * A list footer known only by its colour; the diff treats equal footers as the same item with the
 * same contents.
 */
package app.ui

import androidx.recyclerview.widget.DiffUtil

data class FooterItem(val color: Int)

class FooterDiffCallback : DiffUtil.ItemCallback<FooterItem>() {
    override fun areItemsTheSame(oldItem: FooterItem, newItem: FooterItem) = oldItem == newItem
    override fun areContentsTheSame(oldItem: FooterItem, newItem: FooterItem) = oldItem == newItem
}
