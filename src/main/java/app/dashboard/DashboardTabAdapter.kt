/*
 * Shows a row of dashboard tabs from a list of TabItem values and turns taps on them into a stream
 * of Int values. Each submitted list is diffed with DashboardTabDiffCallback. Every holder made in
 * onCreateViewHolder subscribes its own click stream once and pushes the results into the shared
 * clickRelay, which outside code reads through clicks. Those subscriptions go into the caller's
 * CompositeDisposable and end only when the caller clears or disposes it.
 */
package app.dashboard

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.common.DashboardTabDiffCallback
import app.dashboard.DashboardUiModel.TabItem
import app.util.DialogUtils
import app.extensions.hide
import app.extensions.show
import app.events.ClickSubject
import app.tabbinding.ItemDashboardTabBinding
import com.jakewharton.rxbinding4.view.clicks
import com.shoptalk.eu.mobile.R
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.kotlin.addTo
import java.util.concurrent.TimeUnit

internal class DashboardTabAdapter(
    private val disposable: CompositeDisposable
) : ListAdapter<TabItem, DashboardTabAdapter.DashboardTabViewHolder>(DashboardTabDiffCallback()) {

    /**
     * Kept private so only the holders feed it; subscribers use clicks instead.
     */
    private val clickRelay = ClickSubject<Int>()

    val clicks = clickRelay.hide()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DashboardTabViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_dashboard_tab, parent, false)
        val binding = ItemDashboardTabBinding.bind(view)
        return DashboardTabViewHolder(binding, clickRelay, disposable)
    }

    /**
     * Holders are recycled, so both the text colour and the selector are set on every bind. A view
     * last bound to a selected tab and reused for an unselected one gets grey_66 text and a hidden
     * selector.
     */
    override fun onBindViewHolder(holder: DashboardTabViewHolder, position: Int) {
        val item = getItem(position)
        holder.binding.tvDashboardTabTitle.setText(item.title)
        holder.itemView.apply {
            val textColor =
                if (item.isSelected) DialogUtils.resolveColor(context, R.attr.primaryDarkBg)
                else ContextCompat.getColor(context, R.color.grey_66)
            holder.binding.tvDashboardTabTitle.setTextColor(textColor)
        }
        if (item.isSelected) {
            holder.binding.vBottomSelector.show()
        } else {
            holder.binding.vBottomSelector.hide()
        }
    }

    class DashboardTabViewHolder(
        val binding: ItemDashboardTabBinding,
        clickRelay: ClickSubject<Int>,
        disposable: CompositeDisposable
    ) : RecyclerView.ViewHolder(binding.root) {
        init {
            // The subscription is made once per holder, not per bind. throttleFirst lets the first
            // tap through and drops the others in the next 500 ms: taps at 0, 200 and 600 ms pass
            // only at 0 and 600. The filter drops taps on a holder that has no adapter position,
            // such as one being removed.
            binding.root.clicks()
                .throttleFirst(500L, TimeUnit.MILLISECONDS)
                .filter { bindingAdapterPosition != RecyclerView.NO_POSITION }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(dashboardTabClick(clickRelay, this))
                .addTo(disposable)
        }
    }
}
