/*
 * Binds a core agenda entry made of several parts into one container, coloring the block by the
 * first part's topic and reusing part views already in the container. Each bind trims surplus
 * child views, rebinds or inflates one view per part, feeds each part's rows to a nested list
 * adapter, and resubscribes star, note and details clicks. Click subscriptions of the last bind
 * live in partClicks, which is cleared at the start of every bind and registered with the outer
 * disposable so disposing that also ends them.
 */
package agenda

import android.view.LayoutInflater
import android.view.View
import androidx.core.graphics.ColorUtils
import androidx.fragment.app.FragmentManager
import app.copies.UiCopiesProvider
import app.events.ClickSubject
import com.jakewharton.rxbinding4.view.clicks
import io.reactivex.rxjava3.disposables.CompositeDisposable

class CoreAgendaHolder(
    private val binding: CoreAgendaBinding,
    private val disposable: CompositeDisposable,
    private val fragmentManager: FragmentManager,
    private val uiCopiesProvider: UiCopiesProvider,
    override val clickRelay: ClickSubject<AgendaClick>
) : BaseViewHolder(binding.root), CoreAgendaListener {
    /** The part views' click subscriptions of the last bind; each bind replaces them. */
    private val partClicks = CompositeDisposable()

    init {
        onClick(binding)
        disposable.add(partClicks)
    }

    /**
     * Only Details items are accepted; any other CoreAgendaItem makes the cast throw.
     */
    override fun bindView(item: CoreAgendaItem, payloads: List<Any>?) {
        val model = item as CoreAgendaItem.Details
        // Cleared first so clicks on reused views do not fire both the old and the new
        // subscriptions.
        partClicks.clear()
        with(binding.ilCoreMultiPartView) {
            // Null when there are no parts, in which case the color is whatever PartBinder
            // resolves for a null topic.
            val topicName = model.parts.firstOrNull()?.topicName()

            val color = PartBinder.resolve(root.context, topicName)

            with (ilTrackTopicName) {
                // The background tint is the topic color with its alpha set to 20 of 255, a faint
                // version of the same hue.
                bind(
                    container = this,
                    primaryColor = color,
                    bgColor = ColorUtils.setAlphaComponent(color, 20),
                    start = model.topicStart,
                    end = model.topicEnd
                )
            }
            background.setBackgroundColor(color)
            val layoutInflater = LayoutInflater.from(root.context)
            val partsContainer = llPartsContainer
            val count = partsContainer.childCount
            // Snapshot of the current children, taken before trimming, so its indices line up with
            // part indices.
            val childViews = mutableListOf<View>()
            for (i in 0 until count) {
                val child = partsContainer.getChildAt(i)
                childViews.add(child)
            }
            // Extra views are trimmed from the end.
            if (childViews.size > model.parts.size)
                // Example: 5 children and 3 parts remove 2 views starting at index 3; childViews
                // still lists all 5, but only indices 0 to 2 are used below.
                partsContainer.removeViews(model.parts.size, childViews.size.minus(model.parts.size))

            // One handler of each kind is shared by all parts in this bind; the part index travels
            // in each event instead.
            val starClickHandler = StarClickHandler(this@CoreAgendaHolder)
            val noteClickHandler = NoteClickHandler(this@CoreAgendaHolder)
            val detailsClickHandler = DetailsClickHandler(this@CoreAgendaHolder)

            model.parts.forEachIndexed { index, partItem ->
                val reused = childViews.getOrNull(index) != null
                // Existing children are rebound in place; parts beyond them get a freshly inflated
                // view appended to the container.
                val partView = childViews.getOrNull(index)?.let { CoreAgendaViewBinding.bind(it) }
                    ?: CoreAgendaViewBinding.inflate(layoutInflater, null, false)
                val detailsView = partView.tvDetails
                val partTimeSlot = partView.timeSlot
                val partViewRoot = partView.root

                if (!reused) {
                    partsContainer.addView(partViewRoot)
                } else {
                    // Reused views drop any plain click listeners before the new click streams are
                    // subscribed.
                    with(partTimeSlot) {
                        ivStar.setOnClickListener(null)
                        ivNote.setOnClickListener(null)
                        detailsView.setOnClickListener(null)
                    }
                }

                PartBinder.bind(
                    binding = partView,
                    item = partItem,
                    disposable = disposable,
                    fragmentManager = fragmentManager,
                    uiCopiesProvider = uiCopiesProvider
                )
                // Keeps the adapter already set on a reused view, or makes a new one when none of
                // type PartAdapter is present.
                val partAdapter = (partView.recyclerView.adapter) as? PartAdapter ?: PartAdapter()
                if (!reused) {
                    // Only new views need attach; reused ones already carry their adapter and are
                    // just redrawn.
                    attach(partView, partAdapter)
                } else {
                    partViewRoot.invalidate()
                }
                partAdapter.submitList(partItem.rows())

                // The part index is captured so each handler knows which part was clicked.
                // Subscriptions go into this holder's part clicks, cleared on the next bind.
                partClicks.add(
                    partTimeSlot.ivStar.clicks().subscribe(StarEvent(index, starClickHandler))
                )
                partClicks.add(
                    partTimeSlot.ivNote.clicks().subscribe(NoteEvent(index, noteClickHandler))
                )
                partClicks.add(
                    detailsView.clicks().subscribe(DetailsEvent(index, detailsClickHandler))
                )
                partsContainer.invalidate()
            }
        }
    }
}
