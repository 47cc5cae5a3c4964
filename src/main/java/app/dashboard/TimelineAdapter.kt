/*
 * Binds a list of TimelineItem values to RecyclerView rows, and each item's viewType() picks
 * either a section header layout or an action row layout. Header rows show a title with a top
 * padding set per item. Action rows set their text, colors, divider tint and the visibility of
 * optional views from the item on every bind. Each action row holder subscribes to its button
 * once, when it is created, and pushes the tapped position into a subject that callers observe.
 */
package app.dashboard

import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.jakewharton.rxbinding4.view.clicks
import com.shoptalk.eu.mobile.R
import com.shoptalk.eu.mobile.databinding.ItemDashboardHeaderBinding
import com.shoptalk.eu.mobile.databinding.ItemDashboardTimelineBinding
import app.extensions.hide
import app.extensions.show
import app.copies.UiCopiesProvider
import app.copies.UiCopyKey
import app.dimens.dp
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.subjects.PublishSubject
import model.TimelineItem
import java.util.concurrent.TimeUnit

/**
 * Adapter for dashboard timeline rows. Taps on a row's action button come out of itemClicks as
 * adapter positions. Every button subscription is added to disposables, so disposing disposables stops them all.
 */
class TimelineAdapter(
    private val uiCopiesProvider: UiCopiesProvider,
    private val disposables: CompositeDisposable
) : ListAdapter<TimelineItem, TimelineAdapter.BaseViewHolder>(TimelineDiffCallback()) {

    /**
     * A PublishSubject replays nothing, so itemClicks delivers only the taps made after a caller
     * subscribes.
     */
    private val clickSubject = PublishSubject.create<Int>()

    /**
     * hide() gives callers an Observable they can subscribe to but cannot push values into.
     */
    val itemClicks: Observable<Int> = clickSubject.hide()

    override fun getItemViewType(position: Int): Int {
        // Any viewType other than 101 or 102 makes onCreateViewHolder throw.
        return getItem(position).viewType()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        // 101: section header, 102: timeline entry
        return when (viewType) {
            101 -> {
                val binding =
                    ItemDashboardHeaderBinding.inflate(LayoutInflater.from(parent.context), parent, false)
                HeaderViewHolder(binding)
            }

            102 -> {
                val binding =
                    ItemDashboardTimelineBinding.inflate(LayoutInflater.from(parent.context), parent, false)
                ItemViewHolder(binding)
            }

            else -> throw IllegalStateException("Unknown viewType $viewType")
        }
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    inner class HeaderViewHolder(binding: ItemDashboardHeaderBinding) : BaseViewHolder(binding.root) {
        private val tvHeader = binding.tvHeader
        override fun bind(item: TimelineItem) {
            // Items that are not headers are ignored, so the row keeps whatever it showed last.
            if (item !is TimelineItem.HeaderItem) return
            tvHeader.text = item.title
            // marginTop is converted with dp and applied as top padding, and the other paddings
            // stay as they are.
            tvHeader.setPadding(
                tvHeader.paddingLeft,
                item.marginTop.dp.toInt(),
                tvHeader.paddingRight,
                tvHeader.paddingBottom
            )
        }
    }

    inner class ItemViewHolder(binding: ItemDashboardTimelineBinding) : BaseViewHolder(binding.root) {
        private val divider = binding.divider
        private val name = binding.tvName
        private val time = binding.tvTime
        private val statusIcon = binding.ivStatus
        private val actionButton = binding.viewActionButton
        private val status = binding.tvStatus
        private val notSupported = binding.tvNotSupported
        private val additionalMessage = binding.tvAdditionalMessage

        init {
            // The subscription is made once per created holder rather than once per bind, so
            // recycling does not stack listeners. throttleFirst lets the first tap through and
            // drops any others within 500 ms. Taps made while the holder has no adapter position
            // (NO_POSITION) are dropped.
            disposables.add(
                actionButton.clicks()
                    .throttleFirst(500, TimeUnit.MILLISECONDS)
                    .map { bindingAdapterPosition }
                    .filter { it != RecyclerView.NO_POSITION }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe {
                        // The position is read when the tap happens, so the delivered position is
                        // the one that passed the filter.
                        clickSubject.onNext(it)
                    }
            )
        }

        override fun bind(item: TimelineItem) {
            if (item !is TimelineItem.ActionItem) return
            val ctx = itemView.context

            // The divider takes the first color of the indicator drawable when that drawable is a
            // GradientDrawable with colors. Otherwise it uses grey_650, which includes the cases
            // where getDrawable returns null or the colors array is empty. mutate() keeps the tint
            // from reaching other views that share the same background state.
            val backupColor = ContextCompat.getColor(ctx, R.color.grey_650)
            val drawable = ContextCompat.getDrawable(ctx, item.indicatorRes)
            if (drawable is GradientDrawable) {
                val gradient = drawable.colors
                if (gradient == null || gradient.isEmpty()) {
                    divider.background.mutate().setTint(backupColor)
                } else {
                    divider.background.mutate().setTint(gradient[0])
                }
            } else {
                divider.background.mutate().setTint(backupColor)
            }

            // Unsupported items get grey_99 for both name and time, and they show the
            // SUPPORTED_ON_DESKTOP notice below.
            val stateColor = if (item.isSupported) {
                R.color.grey_22
            } else {
                R.color.grey_99
            }

            val timeColor = if (item.isSupported) {
                R.color.grey_75
            } else {
                R.color.grey_99
            }

            val statusColor = item.statusColor

            if (item.isSupported) {
                notSupported.hide()
            } else {
                notSupported.text = uiCopiesProvider.getCopy(UiCopyKey.SUPPORTED_ON_DESKTOP)
                notSupported.show()
            }

            name.text = item.title.uiLabel
            name.setTextColor(ContextCompat.getColor(ctx, stateColor))
            time.setTextColor(ContextCompat.getColor(ctx, timeColor))

            // A null or empty time hides the time view.
            if (item.time.isNullOrEmpty()) {
                time.hide()
            } else {
                time.text = item.time
                time.show()
            }

            statusIcon.setImageResource(item.iconRes)

            // Every optional view is shown or hidden on each bind, because a recycled holder would
            // otherwise keep the text and visibility of the item it showed before.
            item.status
                ?.let {
                    status.text = it.uiLabel
                    status.setTextColor(ContextCompat.getColor(ctx, statusColor))
                    status.typeface = ResourcesCompat.getFont(ctx, R.font.semibold)
                    status.show()
                }
                ?: status.hide()

            item.action?.let {
                actionButton.text = it.uiLabel
                actionButton.show()
            } ?: actionButton.hide()

            item.additionalMessage?.let {
                additionalMessage.text = it
                additionalMessage.show()
            } ?: additionalMessage.hide()
        }
    }

    /**
     * bind takes any TimelineItem, and each subclass returns early on items of the other kind.
     */
    abstract class BaseViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        abstract fun bind(item: TimelineItem)
    }
}
