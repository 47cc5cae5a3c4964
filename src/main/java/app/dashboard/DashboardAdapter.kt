/*
 * Renders a dashboard list of two card kinds in a RecyclerView: program cards with nested grids
 * and lists of actions, and simpler action cards. getItemViewType takes each item's own
 * viewType(), onCreateViewHolder maps that number to a holder, and onBindViewHolder hands the item
 * to that holder's bind. Every holder pushes its clicks into one shared relay, exposed to
 * observers as clickEvents. Click subscriptions are made once per holder when it is created and
 * added to the CompositeDisposable passed in, so they live as long as that container does.
 */
package app.dashboard

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.copies.UiCopiesProvider
import app.databinding.ItemDashboardProgramCardBinding
import app.databinding.ItemMyActionEventActionBinding
import io.reactivex.rxjava3.disposables.CompositeDisposable
import imageloader.ImageLoader
import app.model.DashboardItem
import app.events.ClickSubject
import app.events.ClickObservable
import com.jakewharton.rxbinding4.view.clicks
import app.ui.SpacingDecoration
import app.copies.UiCopyKey
import app.extensions.hide
import app.extensions.invisible
import app.extensions.show
import app.dimens.dpToPx
import java.util.concurrent.TimeUnit

class DashboardAdapter constructor(
    private val uiCopies: UiCopiesProvider,
    private val disposable: CompositeDisposable
) : ListAdapter<DashboardItem, RecyclerView.ViewHolder>(
    ProgramCardDiffCallback()
) {

    /**
     * One relay shared by every holder; each event carries adapter positions rather than items, so
     * a listener has to look the item up itself.
     */
    private val clickRelay = ClickSubject<DashboardEvent>()
    val clickEvents = ClickObservable(clickRelay)

    /**
     * Only 1 and 2 are accepted by onCreateViewHolder; any other value from viewType() makes it
     * throw.
     */
    override fun getItemViewType(position: Int): Int {
        return getItem(position).viewType()
    }

    /**
     * Common base so onBindViewHolder can call bind without knowing which concrete holder it has.
     */
    abstract class ItemViewHolder<T : DashboardItem>(view: View) : RecyclerView.ViewHolder(view) {
        abstract fun bind(item: T)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            1 -> {
                ProgramViewHolder(
                    binding = ItemDashboardProgramCardBinding.inflate(LayoutInflater.from(parent.context), parent, false),
                    disposable = disposable,
                    clickRelay = clickRelay,
                    uiCopiesProvider = uiCopies
                )
            }
            2 -> {
                ActionViewHolder(
                    binding = ItemMyActionEventActionBinding.inflate(LayoutInflater.from(parent.context), parent, false),
                    disposable = disposable,
                    clickRelay = clickRelay
                )
            }
            else -> throw IllegalArgumentException("Unknown viewType $viewType")
        }
    }

    /**
     * The cast is unchecked, so it relies on viewType() 1 always belonging to a ProgramCard and 2
     * to an ActionCard; a mismatch surfaces as a ClassCastException when the holder's bind runs.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ItemViewHolder<DashboardItem>).bind(getItem(position))
    }

    class ProgramViewHolder(
        private val binding: ItemDashboardProgramCardBinding,
        disposable: CompositeDisposable,
        private val clickRelay: ClickSubject<DashboardEvent>,
        private val uiCopiesProvider: UiCopiesProvider
    ) : ItemViewHolder<DashboardItem.ProgramCard>(binding.root) {

        /**
         * Each program holder owns its nested adapters, and their clicks are subscribed in init
         * rather than in bind, so recycling a holder never stacks duplicate subscriptions.
         */
        private val programActionsAdapter = ProgramActionAdapter(disposable)
        private val timelineAdapter = TimelineAdapter(uiCopiesProvider, disposable)

        init {
            val context = binding.root.context

            binding.tvNoActions.text = uiCopiesProvider.getCopy(UiCopyKey.NO_ACTION_AVAILABLE)

            binding.rvProgramActions.run {
                // Actions are laid out as a two-column grid with 12dp spacing between cells.
                layoutManager = GridLayoutManager(context, 2)
                addItemDecoration(SpacingDecoration(dpToPx(12f).toInt()))
            }
            binding.rvTimelineActions.layoutManager = LinearLayoutManager(context)
            binding.rvProgramActions.adapter = programActionsAdapter
            binding.rvTimelineActions.adapter = timelineAdapter

            // A click is dropped if the inner position or this card's position is NO_POSITION, for
            // example while the card is being removed. bindingAdapterPosition is read when the
            // click happens, so the event carries the card's current position.
            programActionsAdapter.clicks
                .filter { it != RecyclerView.NO_POSITION && bindingAdapterPosition != RecyclerView.NO_POSITION }
                .subscribe {
                    clickRelay.accept(
                        DashboardEvent.ProgramActionClick(
                            bindingAdapterPosition,
                            it
                        )
                    )
                }
                .also { disposable.add(it) }

            // Same filtering and pairing as the action grid, but emitted as a timeline click.
            timelineAdapter.itemClicks
                .filter { it != RecyclerView.NO_POSITION && bindingAdapterPosition != RecyclerView.NO_POSITION }
                .subscribe {
                    clickRelay.accept(
                        DashboardEvent.TimelineActionClick(
                            bindingAdapterPosition,
                            it
                        )
                    )
                }
                .also { disposable.add(it) }
        }

        override fun bind(item: DashboardItem.ProgramCard) {
            // getDrawable can return null, so every later use of it goes through safe calls.
            val drawable = AppCompatResources.getDrawable(itemView.context, item.backgroundResId)
            binding.ivProgramImage.background = drawable
            // Translucent copy of the card background for the title area
            val stateDrawable = drawable?.constantState?.newDrawable()?.mutate()
            stateDrawable?.alpha = 76
            binding.clProgramCardTitle.background = stateDrawable

            binding.tvProgramName.text = item.name

            val location = item.location
            // A null or empty location hides the text and its icon together; the date below
            // follows the same rule.
            if (!location.isNullOrEmpty()) {
                binding.tvProgramLocation.text = location
                binding.tvProgramLocation.show()
                binding.ivLocationIcon.show()
            } else {
                binding.ivLocationIcon.hide()
                binding.tvProgramLocation.hide()
            }

            val date = item.date
            if (!date.isNullOrEmpty()) {
                binding.tvProgramDate.text = date
                binding.tvProgramDate.show()
                binding.ivDateIcon.show()
            } else {
                binding.ivDateIcon.hide()
                binding.tvProgramDate.hide()
            }

            // The card image comes from a local resource and the header from a URL, each loaded
            // into its own view.
            ImageLoader.loadImage(
                ImageLoader.ImageLoaderConfig(
                    context = itemView.context,
                    imageResId = item.drawableId,
                    imageView = binding.ivProgramImage
                )
            )
            ImageLoader.loadImage(
                ImageLoader.ImageLoaderConfig(
                    context = itemView.context,
                    url = item.headerImageUrl,
                    imageView = binding.ivProgramHeaderImage
                )
            )

            val actions = item.actions
            val empty = actions.isEmpty()
            val timelineActions = item.timelineActions
            binding.run {
                // With no actions and no timeline actions, only the no-actions text stays visible,
                // so a finished program with nothing in it shows no finished label.
                if (empty && timelineActions.isEmpty()) {
                    rvProgramActions.hide()
                    rvTimelineActions.hide()
                    vDivider.hide()
                    clTimelineActionsCompleted.hide()
                    clProgramState.hide()
                    vProgramStateDivider.hide()
                    tvNoActions.show()
                } else {
                    tvNoActions.hide()
                    // Each list is resubmitted only when it is non-empty, so a hidden list keeps
                    // its old contents until it is next shown.
                    if (actions.isNotEmpty()) {
                        programActionsAdapter.submitList(actions)
                        rvProgramActions.show()
                    } else {
                        rvProgramActions.hide()
                    }

                    // The divider gets its own mutated copy of the card background, so it is not
                    // affected by the alpha change made for the title area.
                    vDivider.background = drawable?.constantState?.newDrawable()?.mutate()
                    if (timelineActions.isNotEmpty()) {
                        timelineAdapter.submitList(timelineActions)
                        rvTimelineActions.show()
                        vDivider.show()
                        tvNoActions.hide()
                    } else {
                        rvTimelineActions.hide()
                        if (actions.isEmpty()) {
                            vDivider.invisible()
                        } else {
                            vDivider.show()
                        }
                        tvNoActions.hide()
                    }

                    val finished = item.finished
                    // With timeline actions, finished shows the short label inside the timeline
                    // section. For example, finished with two timeline actions shows this label
                    // and hides the program state block below.
                    if (timelineActions.isNotEmpty() && finished) {
                        tvTimelineActionsCompletedLabel.text =
                            uiCopiesProvider.getCopy(UiCopyKey.FINISHED_SHORT)
                        clTimelineActionsCompleted.show()
                    } else {
                        clTimelineActionsCompleted.hide()
                    }

                    // Without timeline actions, finished shows the long text together with its own
                    // divider instead; the two finished displays never appear together.
                    if (timelineActions.isEmpty() && finished) {
                        tvProgramState.text = uiCopiesProvider.getCopy(UiCopyKey.FINISHED_LONG)
                        clProgramState.show()
                        vProgramStateDivider.show()
                        vProgramStateDivider.background =
                            drawable?.constantState?.newDrawable()?.mutate()
                    } else {
                        clProgramState.hide()
                        vProgramStateDivider.hide()
                    }
                }
            }
        }
    }

    class ActionViewHolder(
        disposable: CompositeDisposable,
        private val binding: ItemMyActionEventActionBinding,
        private val clickRelay: ClickSubject<DashboardEvent>
    ) : ItemViewHolder<DashboardItem.ActionCard>(binding.root) {
        init {
            // throttleFirst lets the first tap through and drops further taps for 500 ms. For
            // example, taps at 0, 300 and 600 ms emit at 0 and 600.
            binding.btnAction.clicks()
                .throttleFirst(500, TimeUnit.MILLISECONDS)
                .filter { bindingAdapterPosition != RecyclerView.NO_POSITION }
                .subscribe {
                    // Only the card's position is sent; the listener resolves the item itself.
                    clickRelay.accept(DashboardEvent.ActionClick(bindingAdapterPosition))
                }
                .also { disposable.add(it) }
        }

        /**
         * The item's fields are not read here: bind clears the image and title and hides the
         * status and button, which also removes any leftover content from a recycled view.
         */
        override fun bind(item: DashboardItem.ActionCard) {
            binding.ivActionImage.setImageResource(0)
            binding.tvActionTitle.text = null
            binding.tvStatus.hide()
            binding.btnAction.hide()
        }
    }
}
