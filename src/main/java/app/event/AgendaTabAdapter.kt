/*
 * Shows a row of agenda tabs and reports which tab was tapped. Items arrive through submitList and
 * are diffed with AgendaTabItemDiffCallback. onBindViewHolder writes each title and shows the
 * bottom selector only for the selected item. Each holder turns root clicks into Event-wrapped
 * positions that are pushed into tabSelections and read through tabSelectionStream.
 */
package app.event

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBindings
import app.agenda.AgendaTabItem
import app.agenda.bindings.AgendaTabBinding
import app.events.ClickSubject
import app.common.Event
import app.extensions.hide
import app.extensions.show
import com.google.android.material.textview.MaterialTextView
import com.jakewharton.rxbinding4.view.clicks
import com.shoptalk.eu.mobile.R
import java.util.concurrent.TimeUnit

class AgendaTabAdapter : ListAdapter<AgendaTabItem, AgendaTabAdapter.TabViewHolder>(AgendaTabItemDiffCallback()) {

    inner class TabViewHolder(binding: AgendaTabBinding) : RecyclerView.ViewHolder(binding.root) {
        val title = binding.tvTabTitle
        val selector = binding.vBottomSelector

        /**
         * throttleFirst passes the first click and drops others within 500 ms, so taps at 0, 200
         * and 600 ms yield two events.
         */
        init {
            // Emits the clicked tab's position, skipping holders no longer bound to an item
            binding.root.clicks()
                .throttleFirst(500, TimeUnit.MILLISECONDS)
                .filter { bindingAdapterPosition != RecyclerView.NO_POSITION }
                .map { Event(bindingAdapterPosition) }
                .subscribe(tabSelections::accept)
        }
    }

    /**
     * Initialised in the constructor, before onCreateViewHolder creates any holder that subscribes
     * into it.
     */
    val tabSelections = ClickSubject<Event<Int>>()

    val tabSelectionStream = tabSelections.hide()

    override fun onBindViewHolder(holder: TabViewHolder, position: Int) {
        val item = getItem(position)
        holder.title.text = item.title
        if (item.selected) {
            holder.selector.show()
        } else {
            holder.selector.hide()
        }
    }

    /**
     * missingId follows each lookup, so the exception names the first absent child; a root that is
     * not a ConstraintLayout fails the cast instead.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TabViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_event_agenda_detail_tab, parent, false)
        val layout = view as ConstraintLayout
        var missingId = R.id.tvTabTitle
        val tvTabTitle = ViewBindings.findChildViewById<MaterialTextView>(view, R.id.tvTabTitle)
        if (tvTabTitle != null) {
            missingId = R.id.vBottomSelector
            val vBottomSelector = ViewBindings.findChildViewById<View>(view, R.id.vBottomSelector)
            if (vBottomSelector != null) {
                val binding = AgendaTabBinding(layout, layout, tvTabTitle, vBottomSelector, 1)
                return TabViewHolder(binding)
            }
        }
        throw NullPointerException(
            "Missing required view with ID: " + view.resources.getResourceName(missingId)
        )
    }
}
