/*
 * Renders a mixed list of organisation header rows and participant rows from ListItem values, with
 * ListAdapter diffing them through ListItemDiffCallback. Each item's viewType picks which holder
 * onCreateViewHolder inflates, and each holder casts the item back to its own subtype in bind.
 * Only participant rows are clickable: a throttled click stream set up once per holder pushes the
 * row's current adapter position into clickSubject, which callers observe through clicks. Those
 * subscriptions go into the CompositeDisposable passed in. The adapter never clears it, so they
 * last until its owner clears or disposes it.
 */
package participants

import adapters.CurrentItems
import adapters.SelectableItems
import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.shoptalk.eu.mobile.R
import app.copies.UiCopiesProvider
import databinding.ItemAddParticipantBinding
import databinding.ItemAddParticipantOrgBinding
import app.events.ClickSubject
import imageloader.ImageLoader
import imageloader.ImageLoader.ImageLoaderConfig
import participants.ListItem.OrgItem
import participants.ListItem.ParticipantItem
import app.dimens.DimensionUtil
import app.extensions.hide
import app.extensions.setVisibleOrGone
import app.extensions.show
import com.jakewharton.rxbinding4.view.clicks
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import java.util.concurrent.TimeUnit

/**
 * Adapter for participant list with organization headers
 * Uses ListAdapter with a DiffUtil callback
 */
class ParticipantAdapter(
    private val uiCopiesProvider: UiCopiesProvider,
    private val disposables: CompositeDisposable
) : ListAdapter<ListItem, ParticipantAdapter.ItemViewHolder>(ListItemDiffCallback()),
    SelectableItems, CurrentItems {

    /**
     * Returns ListAdapter's currentList, the list most recently submitted and diffed, not one
     * still being diffed.
     */
    override val currentItems: List<ListItem>
        get() = currentList

    /**
     * The size check comes first, so a position at or past the end returns false instead of
     * reaching getItem and throwing.
     */
    override fun isSelectableAt(position: Int): Boolean {
        return position < currentList.size && getItem(position).isSelectable
    }

    // Click Subject
    private val clickSubject = ClickSubject<Int>()
    /**
     * Emits the adapter positions that participant row clicks push into clickSubject; org rows
     * never emit.
     */
    val clicks = clickSubject.hide()

    /**
     * A common base lets both onBindViewHolder overloads bind any row through one call. The item
     * passed must be the subtype the holder casts to.
     */
    abstract class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        abstract fun bind(listItem: ListItem)
    }

    inner class OrgViewHolder(
        private val binding: ItemAddParticipantOrgBinding
    ) : ItemViewHolder(binding.root) {

        /**
         * 4dp is converted to pixels once per holder and used only to inset the built-in building
         * icon.
         */
        private val paddingPx = DimensionUtil.dpToPx(4f).toInt()

        @SuppressLint("SetTextI18n")
        override fun bind(listItem: ListItem) {
            // Throws ClassCastException if a non-OrgItem ever reaches this holder, so viewType and
            // item type must agree.
            val orgItem = listItem as OrgItem
            binding.tvOrgName.text = orgItem.name

            val imageView = binding.ivOrgLogo
            val logoUrl = orgItem.logoUrl

            val context = binding.root.context
            if (!logoUrl.isNullOrEmpty()) {
                // Holders are recycled, so padding left from an earlier no-logo bind is cleared
                // before a remote logo fills the view.
                imageView.setPadding(0, 0, 0, 0)
                ImageLoader.loadImage(
                    ImageLoaderConfig(
                        context = context,
                        url = logoUrl,
                        imageView = imageView,
                        placeHolder = R.drawable.ic_org_building,
                        fallback = R.drawable.ic_org_building,
                        isCircular = false
                    )
                )
            } else {
                // A null or empty URL skips the loader and shows the local building icon, inset by
                // the 4dp padding.
                imageView.setPadding(paddingPx, paddingPx, paddingPx, paddingPx)
                imageView.setImageDrawable(
                    AppCompatResources.getDrawable(
                        binding.root.context,
                        R.drawable.ic_org_building
                    )
                )
            }
        }
    }

    inner class ParticipantViewHolder(
        private val binding: ItemAddParticipantBinding,
        disposables: CompositeDisposable,
        clickSubject: ClickSubject<Int>
    ) : ItemViewHolder(binding.root) {

        /**
         * Subscribing here rather than in bind keeps one subscription per holder however often it
         * is rebound. Position is read at click time, so a moved row reports its new position.
         */
        init {
            // Throttled row clicks, forwarded while the holder still has a position
            val throttledClicks = binding.root.clicks().throttleFirst(500L, TimeUnit.MILLISECONDS)
            // throttleFirst passes the first click in each 500 ms window and drops the rest. For
            // example, taps at 0, 200 and 600 ms emit at 0 and 600. The filter drops clicks on a
            // holder that has lost its position, such as a row being removed.
            val clickStream = throttledClicks.filter { bindingAdapterPosition != RecyclerView.NO_POSITION }
                .observeOn(AndroidSchedulers.mainThread())
            // The handler checks the position again because it can change between the filter and
            // delivery on the main thread.
            val clickObserver = clickStream.subscribe(
                ParticipantClickHandler(clickSubject, this)::handleClick
            )
            // The subscription lives in the caller-owned disposable, not in the holder, so
            // recycling the view does not end it.
            disposables.add(clickObserver)
        }

        /**
         * Every status view is hidden before the when sets them again. A recycled holder would
         * otherwise keep the icons and label of its previous item.
         */
        override fun bind(listItem: ListItem) {
            val participantItem = listItem as ParticipantItem

            // Load user profile image
            ImageLoader.loadImage(
                ImageLoaderConfig(
                    context = binding.ivParticipantProfilePhoto.context,
                    url = participantItem.photoUrl,
                    imageView = binding.ivParticipantProfilePhoto,
                    placeHolder = R.drawable.ic_profile_placeholder,
                    fallback = R.drawable.ic_profile_placeholder,
                    isCircular = true
                )
            )

            // Set participant name
            binding.tvParticipantName.text = participantItem.name

            binding.tvParticipantStatus.hide()

            // Set participant job title
            participantItem.jobTitle?.takeIf { it.isNotEmpty() }?.let {
                binding.tvParticipantJobTitle.text = it
                binding.tvParticipantJobTitle.show()
            } ?: binding.tvParticipantJobTitle.hide()

            // Show profile image
            binding.ivParticipantProfilePhoto.show()

            // Configure status UI based on connection status
            binding.ivInvite.hide()
            binding.tvParticipantStatus.hide()
            binding.ivConnected.hide()
            binding.ivParticipantStatus.hide()

            // Each state sets visibility on its own. PENDING and REQUEST_SENT show a status icon
            // plus a coloured label, NOT_CONNECTED shows only the invite icon, REJECTED shows only
            // a label, and ALREADY_CONNECTED shows only the connected icon.
            when (participantItem.status) {
                ConnectionStatus.PENDING -> {
                    binding.ivParticipantStatus.setImageDrawable(
                        AppCompatResources.getDrawable(binding.ivParticipantStatus.context, R.drawable.ic_pending)
                    )
                    // The label comes from the enum's copy key through uiCopiesProvider. A null
                    // key leaves the text null.
                    binding.tvParticipantStatus.text =
                        participantItem.status.text?.let { uiCopiesProvider.getCopy(it) }
                    binding.tvParticipantStatus.setTextColor(
                        ContextCompat.getColor(binding.tvParticipantStatus.context, R.color.red_180)
                    )
                    binding.ivParticipantStatus.show()
                    binding.tvParticipantStatus.show()
                    binding.ivConnected.hide()
                    binding.ivInvite.hide()
                }

                ConnectionStatus.REQUEST_SENT -> {
                    binding.ivParticipantStatus.setImageDrawable(
                        AppCompatResources.getDrawable(binding.ivParticipantStatus.context, R.drawable.ic_sent_status)
                    )
                    binding.tvParticipantStatus.text =
                        participantItem.status.text?.let { uiCopiesProvider.getCopy(it) }
                    binding.tvParticipantStatus.setTextColor(
                        ContextCompat.getColor(binding.tvParticipantStatus.context, R.color.orange_160)
                    )
                    binding.ivParticipantStatus.show()
                    binding.tvParticipantStatus.show()
                    binding.ivConnected.hide()
                    binding.ivInvite.hide()
                }

                ConnectionStatus.NOT_CONNECTED -> {
                    binding.ivParticipantStatus.hide()
                    binding.tvParticipantStatus.hide()
                    binding.ivConnected.hide()
                    binding.ivInvite.show()
                }

                ConnectionStatus.REJECTED -> {
                    binding.ivParticipantStatus.hide()
                    binding.tvParticipantStatus.text =
                        participantItem.status.text?.let { uiCopiesProvider.getCopy(it) }
                    binding.tvParticipantStatus.setTextColor(
                        ContextCompat.getColor(binding.tvParticipantStatus.context, R.color.grey_chat_error)
                    )
                    binding.tvParticipantStatus.show()
                    binding.ivConnected.hide()
                    binding.ivInvite.hide()
                }

                ConnectionStatus.ALREADY_CONNECTED -> {
                    binding.ivParticipantStatus.hide()
                    binding.tvParticipantStatus.hide()
                    binding.ivConnected.show()
                    binding.ivInvite.hide()
                }
            }

            // Show border for non-last items
            binding.vBorder.setVisibleOrGone(!participantItem.isLast)
            binding.vLastItemBOrder.setVisibleOrGone(participantItem.isLast)
        }
    }

    // Click Helper Class
    private class ParticipantClickHandler(
        private val clickSubject: ClickSubject<Int>,
        private val viewHolder: ParticipantViewHolder
    ) {

        /**
         * The click value itself is unused. Only the holder's position at delivery matters, and
         * NO_POSITION is dropped.
         */
        fun handleClick(ignored: Any) {
            val position = viewHolder.bindingAdapterPosition
            if (position != RecyclerView.NO_POSITION) {
                clickSubject.accept(position)
            }
        }
    }

    /**
     * The value must be 101 or 102, because onCreateViewHolder throws for any other view type.
     */
    override fun getItemViewType(position: Int): Int = getItem(position).viewType

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        return when (viewType) {
            // Organization header
            101 -> {
                val binding = ItemAddParticipantOrgBinding.inflate(
                    LayoutInflater.from(parent.context), parent, false
                )
                OrgViewHolder(binding)
            }

            // Participant row
            102 -> {
                val binding = ItemAddParticipantBinding.inflate(
                    LayoutInflater.from(parent.context), parent, false
                )
                // Only participant holders get the shared disposables and the subject, which is
                // why org headers produce no clicks.
                ParticipantViewHolder(binding, disposables, clickSubject)
            }

            else -> throw IllegalStateException("Unknown view tye $viewType")
        }
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    override fun onBindViewHolder(
        holder: ItemViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        // Payloads are ignored, so a partial change rebinds the whole row just as the two-argument
        // overload does.
        holder.bind(getItem(position))
    }
}
