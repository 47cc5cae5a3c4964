/*
 * Shows headers, saved views and the new-view row in one RecyclerView. Saved views get their own
 * layout, and every other item gets a bare-TextView layout. Taps and menu picks become
 * SavedViewsEvent values pushed into clicks, which the fragment subscribes to. The list is
 * replaced wholesale by setItems. The same instance serves as both arguments of the fragment's
 * sticky layout manager.
 */
package app.savedviews

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import app.copies.UiCopiesProvider
import app.events.ClickSubject
import app.extensions.setVisibleOrGone
import app.savedviews.copies.SavedViewsCopyKey
import com.github.zawadz88.materialpopupmenu.popupMenu
import app.listitems.ItemListSource
import app.listitems.ItemSelectionCallbacks
import com.shoptalk.eu.mobile.R
import io.reactivex.rxjava3.core.Observable

/** Section headers, saved views (tap picks, the menu icon opens Edit/Share/Delete) and the new-view row. */
class SavedViewsAdapter(private val copies: UiCopiesProvider) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ItemListSource, ItemSelectionCallbacks {
    private var items: List<Any> = emptyList()
    val clicks = ClickSubject<SavedViewsEvent>()

    /**
     * Replaces the whole list and redraws every row; nothing is diffed.
     */
    fun setItems(list: List<*>) {
        items = list.filterNotNull()
        notifyDataSetChanged()
    }

    /**
     * The position must hold a SavedView, or the cast throws. The view is wrapped in a one-item
     * Observable and passed to the event factory, for example ::ShareAction. The factory's
     * subscriber then receives that view.
     */
    fun action(position: Int, event: (Observable<SavedView>) -> SavedViewsEvent) =
        clicks.accept(event(Observable.just(items[position] as SavedView)))

    override fun getCurrentItems() = items

    /**
     * Headers are the only rows reported as not selectable.
     */
    override fun isItemSelectable(position: Int) = items[position] !is SavedViewsItem.Header

    override fun getItemCount() = items.size

    /**
     * 1 selects the saved-view layout. Headers and the New row both get 0 and share the header
     * layout, which onBindViewHolder casts to TextView.
     */
    override fun getItemViewType(position: Int) = if (items[position] is SavedView) 1 else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layout = if (viewType == 1) R.layout.item_saved_view else R.layout.item_saved_view_header
        val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
        return object : RecyclerView.ViewHolder(view) {}.also { holder ->
            fun position() = holder.bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION }
            view.setOnClickListener { position()?.let { clicks.accept(ItemClick(items[it])) } }
            // The safe call skips layouts that have no menu icon.
            view.findViewById<View>(R.id.ivSavedViewMenu)?.setOnClickListener { anchor -> position()?.let { menu(anchor, it) } }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val view = holder.itemView
        when (val item = items[position]) {
            is SavedViewsItem.Header -> (view as TextView).text = item.title
            is SavedViewsItem.New -> (view as TextView).text = item.title
            is SavedView -> {
                view.findViewById<TextView>(R.id.tvSavedViewName).apply {
                    text = item.name
                    setTextColor(ContextCompat.getColor(context, if (item.selected) R.color.blue_link else R.color.blue_530))
                }
                view.findViewById<TextView>(R.id.tvSavedViewDescription).apply { text = item.description; setVisibleOrGone(!item.description.isNullOrEmpty()) }
                // Only the user's own saved views show the menu icon.
                view.findViewById<View>(R.id.ivSavedViewMenu).setVisibleOrGone(item.mine)
            }
        }
    }

    private fun menu(anchor: View, position: Int) {
        // Throws if the anchor is not inside a SavedViewsFragment's view.
        val fragment = FragmentManager.findFragment<SavedViewsFragment>(anchor)
        popupMenu {
            section {
                item(EditItemBuilder(fragment, position))
                item {
                    label = copies.getCopy(SavedViewsCopyKey.SHARE)
                    icon = R.drawable.ic_share
                    callback = { action(position, ::ShareAction) }
                }
            }
            section { item(DeleteItemBuilder(fragment, position)) }
        }.show(anchor.context, anchor)
    }
}
