/*
 * Shows SelectionItem entries in a RecyclerView as either organization rows or attendee cards,
 * picked by each item's view type (101 or 102). onCreateViewHolder inflates the matching layout
 * and builds its binding objects by hand from required child views. Each view holder subscribes to
 * its clickable views once, at creation. It lets through only the first click in each 500 ms
 * window, drops clicks while the holder has no adapter position, and pushes a SelectionClick with
 * that position into one shared relay. Normal binds and payload binds both redraw the whole item.
 */
package app.selection

import adapter.ItemSelectable
import adapter.ItemsProvider
import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import binders.AttendeeInfoBinder
import com.google.android.material.card.MaterialCardView
import com.norrovan.base.PradarshanTextView
import com.shoptalk.eu.mobile.R
import databinding.ActionsBinding
import databinding.ItemAttendeeBinding
import databinding.ItemOrgBinding
import app.extensions.hide
import app.extensions.show
import imageloader.ImageLoader
import infoviews.AttendeeInfoBinding
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import model.SelectionItem
import app.events.ClickSubject
import rx.RxUtils
import app.dimens.dpToPx
import java.util.concurrent.TimeUnit

/**
 * An adapter with items from [SelectionItem]
 */
class SelectionAdapter : ListAdapter<SelectionItem, SelectionAdapter.ItemViewHolder>(
    SelectionDiffCallback()), ItemSelectable, ItemsProvider {

    /**
     * Every inner view holder writes into this one relay, and outside code subscribes to
     * clickStream, the hidden form of it.
     */
    val clickRelay = ClickSubject<SelectionClick>()
    val clickStream = clickRelay.hide()

    /**
     * Positions at or past the end of the list return false without calling getItem; with three
     * items, position 3 is not selectable.
     */
    override fun isSelectable(position: Int): Boolean =
        position < currentList.size && getItem(position).isSelectable()

    override fun getItems(): List<*> = currentList

    /**
     * The item's view type must be 101 or 102, otherwise onCreateViewHolder throws.
     */
    override fun getItemViewType(position: Int): Int = getItem(position).viewType()

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int, payloads: MutableList<Any>) {
        // An empty payload list means a full rebind; both holders also rebind fully when payloads
        // are present.
        if (payloads.isEmpty()) holder.bind(getItem(position)) else holder.bindWithPayloads(payloads, getItem(position))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        // Finds a child view, failing with the resource name of the id when it is missing
        fun <T : View> View.requireChild(id: Int): T =
            findViewById<T>(id)
                ?: throw NullPointerException("Missing required view with ID: " + resources.getResourceName(id))

        // 101 builds an organization holder and 102 an attendee holder.
        return when (viewType) {
            101 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_org, parent, false)
                val clLevelBg = view.requireChild<ConstraintLayout>(R.id.clLevelBg)
                val clSelectionHeaderDataContainer =
                    view.requireChild<ConstraintLayout>(R.id.clSelectionHeaderDataContainer)
                val guideline = view.requireChild<Guideline>(R.id.guideline)
                val ivOrgLogo = view.requireChild<AppCompatImageView>(R.id.ivOrgLogo)
                val tvLevel = view.requireChild<TextView>(R.id.tvLevel)
                val tvOrgName = view.requireChild<PradarshanTextView>(R.id.tvOrgName)
                val vBottomGradient = view.requireChild<View>(R.id.vBottomGradient)
                val vTransparent = view.requireChild<View>(R.id.vTransparent)
                // The inflated root is cast to ConstraintLayout, so a different root type in
                // item_org fails here with a ClassCastException.
                OrgViewHolder(
                    ItemOrgBinding(view as ConstraintLayout, clLevelBg, clSelectionHeaderDataContainer, guideline,
                        ivOrgLogo, tvLevel, tvOrgName, vBottomGradient, vTransparent)
                )
            }
            102 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_attendee, parent, false)
                val ilActions = view.requireChild<View>(R.id.ilActions)
                // The note and star icons are looked up inside the ilActions view, not from the
                // card root.
                val ivNote = ilActions.requireChild<AppCompatImageView>(R.id.ivNote)
                val ivStar = ilActions.requireChild<AppCompatImageView>(R.id.ivStar)
                val actions = ActionsBinding(ilActions as ConstraintLayout, ivNote, ivStar, ilActions)
                val siItem = view.requireChild<View>(R.id.siItem)
                val info = AttendeeInfoBinding.bind(siItem)
                AttendeeViewHolder(
                    ItemAttendeeBinding(view as MaterialCardView, actions, info)
                )
            }
            else -> throw IllegalStateException("Unknown view tye $viewType")
        }
    }

    abstract class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        abstract fun bind(item: SelectionItem)
        abstract fun bindWithPayloads(payloads: MutableList<Any>, item: SelectionItem)
    }

    /**
     * Inner, so its click subscription can reach the adapter's clickRelay.
     */
    inner class OrgViewHolder(val binding: ItemOrgBinding) : ItemViewHolder(binding.root) {
        /**
         * Four dp in pixels, computed once per holder and applied around the default icon when
         * there is no logo.
         */
        val padding = 4f.dpToPx().toInt()

        init {
            // The whole row is clickable; the position is read again after the filter, so the
            // emitted index matches the item bound at click time.
            RxUtils
                .clicks(itemView)
                .throttleFirst(500L, TimeUnit.MILLISECONDS)
                .filter { bindingAdapterPosition != RecyclerView.NO_POSITION  }
                .observeOn(AndroidSchedulers.mainThread())
                .map { bindingAdapterPosition }
                .subscribe { clickRelay.accept(SelectionClick.Org(it)) }
        }

        @SuppressLint("SetTextI18n")
        override fun bind(item: SelectionItem) {
            (item as SelectionItem.Org).let { org ->
                setText(org)
                setLogo(org)
                // Sets the name color, the level badge, the guideline and the transparent overlay.
                setBackground(org)
            }
        }

        override fun bindWithPayloads(payloads: MutableList<Any>, item: SelectionItem) {
            bind(item)
        }

        private fun setText(org: SelectionItem.Org) {
            binding.tvOrgName.text = org.name
        }

        private fun setLogo(org: SelectionItem.Org) {
            val logoUrl = org.logoUrl
            // A logo URL clears any padding left over from an earlier bind of this recycled
            // holder, so the loaded image fills the view; a null or empty URL shows the default
            // icon with padding.
            if (!logoUrl.isNullOrEmpty()) {
                binding.ivOrgLogo.setPadding(0, 0, 0, 0)
                ImageLoader.loadImage(
                    ImageLoader.ImageLoaderConfig(
                        itemView.context,
                        logoUrl,
                        imageView = binding.ivOrgLogo,
                        placeHolder = R.drawable.ic_selection_org,
                        fallback = R.drawable.ic_selection_org,
                        isCircular = false
                    )
                )
            } else {
                binding.ivOrgLogo.setPadding(padding, padding, padding, padding)
                binding.ivOrgLogo.setImageDrawable(AppCompatResources.getDrawable(itemView.context,
                    R.drawable.ic_selection_org))
            }
        }

        private fun setBackground(org: SelectionItem.Org) {
            // Selected: the badge is hidden first and shown only for a non-empty level. Then the
            // guideline moves to 0.7. A null or empty level keeps the badge hidden and sets the
            // guideline to 1. Unselected: the row gets the other color, no badge and a guideline
            // at 1.
            if (org.selected) {
                binding.tvOrgName.setTextColor(ContextCompat.getColor(itemView.context, R.color.blue_link))
                binding.clLevelBg.hide()
                org.level?.let {
                    if (it.isNotEmpty()) {
                        binding.tvLevel.text = it
                        binding.clLevelBg.show()
                        binding.guideline.setGuidelinePercent(0.7f)
                    } else {
                        binding.guideline.setGuidelinePercent(1f)
                    }
                } ?: binding.guideline.setGuidelinePercent(1f)
            } else {
                binding.tvOrgName.setTextColor(ContextCompat.getColor(itemView.context, R.color.blue_530))
                binding.clLevelBg.hide()
                binding.guideline.setGuidelinePercent(1f)
            }

            // Each bind sets the overlay's visibility in both branches, so no state carries over
            // between recycled items.
            if (org.hideTransparent) binding.vTransparent.hide() else binding.vTransparent.show()
        }
    }

    /**
     * Inner, so the note and star subscriptions can reach the adapter's clickRelay.
     */
    inner class AttendeeViewHolder(val binding: ItemAttendeeBinding) : ItemViewHolder(binding.root) {

        init {
            // The info area is made non-clickable with no foreground, so it neither takes touches
            // nor draws a touch effect; in this holder only the note and star icons emit clicks.
            binding.siItem.root.apply {
                isClickable = false
                foreground = null
            }

            // Note taps become SelectionClick.Note with the current adapter position, using the
            // same throttle and position filter as organization rows.
            RxUtils
                .clicks(binding.ilActions.ivNote)
                .throttleFirst(500L, TimeUnit.MILLISECONDS)
                .filter { bindingAdapterPosition != RecyclerView.NO_POSITION  }
                .observeOn(AndroidSchedulers.mainThread())
                .map { bindingAdapterPosition }
                .subscribe { clickRelay.accept(SelectionClick.Note(it)) }

            // Star taps become SelectionClick.Star the same way.
            RxUtils
                .clicks(binding.ilActions.ivStar)
                .throttleFirst(500L, TimeUnit.MILLISECONDS)
                .filter { bindingAdapterPosition != RecyclerView.NO_POSITION  }
                .observeOn(AndroidSchedulers.mainThread())
                .map { bindingAdapterPosition }
                .subscribe { clickRelay.accept(SelectionClick.Star(it)) }
        }

        override fun bind(item: SelectionItem) {
            (item as SelectionItem.Attendee).let { attendee ->
                AttendeeInfoBinder.bind(binding.siItem, attendee)
                // Both icons get a drawable on every bind, filled or outlined, so a recycled card
                // never shows the previous attendee's bookmark or note state.
                if (attendee.bookmarked) binding.ilActions.ivStar.setImageResource(R.drawable.ic_bookmark) else
                    binding.ilActions.ivStar.setImageResource(R.drawable.ic_bookmark_border)
                if (attendee.hasNote) binding.ilActions.ivNote.setImageResource(R.drawable.ic_note_filled) else
                    binding.ilActions.ivNote.setImageResource(R.drawable.ic_note)
            }
        }
        /**
         * Payload contents are not inspected; the card is redrawn from the item.
         */
        override fun bindWithPayloads(payloads: MutableList<Any>, item: SelectionItem) {
            bind(item)
        }
    }
}
