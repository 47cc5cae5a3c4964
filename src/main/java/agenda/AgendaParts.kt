/*
 * Builds the agenda cards' list. AgendaAdapter creates a CoreAgendaHolder for each session card
 * and gives them all one clickRelay. On that relay, card and part taps arrive as AgendaClick
 * values holding the card's adapter position and the part index. PartClickHandler and its Star,
 * Note and Details subclasses turn a part index into the matching click, and PartEvent adapts them
 * to an Rx Consumer. PartBinder fills a part's views from a Part and picks topic colours, and
 * PartAdapter lists the speaker rows of an expanded part.
 */
package agenda

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.copies.UiCopiesProvider
import app.copies.UiCopyKey
import app.events.ClickSubject
import app.util.DialogUtils
import app.extensions.setVisibleOrGone
import com.shoptalk.eu.mobile.R
import diff.DiffCallback
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.functions.Consumer

abstract class BaseViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    abstract fun bindView(item: CoreAgendaItem, payloads: List<Any>?)
}

/** An agenda card that reports its parts' taps on [clickRelay]. */
interface CoreAgendaListener {
    val clickRelay: ClickSubject<AgendaClick>

    /** A tap on the card itself opens its first part's details. */
    fun onClick(binding: CoreAgendaBinding) = binding.root.setOnClickListener {
        // The implementer must be a ViewHolder for this cast to hold. NO_POSITION, for example
        // while the row is being removed, means the tap is ignored.
        val position = (this as RecyclerView.ViewHolder).bindingAdapterPosition
        // Part 0 is the card's first part.
        if (position != RecyclerView.NO_POSITION) clickRelay.accept(AgendaClick.Details(position, 0))
    }

    fun attach(binding: CoreAgendaViewBinding, adapter: PartAdapter) {
        binding.recyclerView.layoutManager = LinearLayoutManager(binding.root.context)
        binding.recyclerView.adapter = adapter
    }
}

/** Reports a tap on part index of the holder's card as the click that [click] makes. */
open class PartClickHandler(private val holder: CoreAgendaHolder, private val click: (Int, Int) -> AgendaClick) {
    fun onPart(index: Int) {
        // The position is read at tap time, not at bind time, so it stays correct after items
        // move.
        val position = holder.bindingAdapterPosition
        if (position != RecyclerView.NO_POSITION) holder.clickRelay.accept(click(position, index))
    }
}

class StarClickHandler(holder: CoreAgendaHolder) : PartClickHandler(holder, AgendaClick::Star)
class NoteClickHandler(holder: CoreAgendaHolder) : PartClickHandler(holder, AgendaClick::Note)
class DetailsClickHandler(holder: CoreAgendaHolder) : PartClickHandler(holder, AgendaClick::Details)

open class PartEvent(private val index: Int, private val handler: PartClickHandler) : Consumer<Unit> {
    override fun accept(t: Unit) = handler.onPart(index)
}

class StarEvent(index: Int, handler: StarClickHandler) : PartEvent(index, handler)
class NoteEvent(index: Int, handler: NoteClickHandler) : PartEvent(index, handler)
class DetailsEvent(index: Int, handler: DetailsClickHandler) : PartEvent(index, handler)

/** The header of a card: the session's time in the topic's colour. */
fun bind(container: CoreAgendaBinding.TrackTopicBinding, primaryColor: Int, bgColor: Int, start: String, end: String) {
    container.root.text = "$start - $end"
    container.root.setTextColor(primaryColor)
    container.root.setBackgroundColor(bgColor)
}

object PartBinder {
    /**
     * The colour count decides the modulus in resolve; adding a colour changes which colour
     * existing topics get.
     */
    private val topicColors = intArrayOf(R.color.blue_680, R.color.green_270, R.color.red_170)

    /** A topic's colour (one of a few, by its name); without a topic, the theme's primaryDarkBg. */
    fun resolve(context: Context, topicName: String?): Int =
        if (topicName == null) DialogUtils.resolveColor(context, R.attr.primaryDarkBg)
        else ContextCompat.getColor(context, topicColors[Math.floorMod(topicName.hashCode(), topicColors.size)])

    fun bind(
        binding: CoreAgendaViewBinding,
        item: Part,
        @Suppress("UNUSED_PARAMETER") disposable: CompositeDisposable,
        @Suppress("UNUSED_PARAMETER") fragmentManager: FragmentManager,
        uiCopiesProvider: UiCopiesProvider,
    ) {
        binding.timeSlot.tvPartTime.text = item.time
        binding.timeSlot.ivStar.isActivated = item.starred
        // An unstarred part's star and an empty note's icon are dimmed to 0.3 instead of hidden,
        // so both stay tappable.
        binding.timeSlot.ivStar.alpha = if (item.starred) 1f else 0.3f
        binding.timeSlot.ivNote.alpha = if (item.note.isEmpty()) 0.3f else 1f
        binding.tvPartTitle.text = item.title
        binding.tvPartLocation.text = item.location
        // The label toggles between the close and details copies, following the expanded flag.
        binding.tvDetails.text = uiCopiesProvider.getCopy(if (item.expanded) UiCopyKey.CLOSE else UiCopyKey.DETAILS)
        // The speaker list shows only while the part is expanded, which matches Part.rows
        // returning nothing when collapsed.
        binding.recyclerView.setVisibleOrGone(item.expanded)
    }
}

/** The rows (speakers) of an expanded part. */
class PartAdapter : ListAdapter<PartRow, RecyclerView.ViewHolder>(DiffCallback()) {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        object : RecyclerView.ViewHolder(TextView(parent.context).apply { setPadding(24, 8, 24, 8) }) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder.itemView as TextView).text = getItem(position).text
    }
}

/** The agenda's session cards. */
class AgendaAdapter(
    private val disposable: CompositeDisposable,
    private val fragmentManager: FragmentManager,
    private val uiCopiesProvider: UiCopiesProvider,
) : ListAdapter<CoreAgendaItem, BaseViewHolder>(DiffCallback()) {
    /**
     * One relay for all holders, so a single subscriber receives every card's clicks.
     */
    val clickRelay = ClickSubject<AgendaClick>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder = CoreAgendaHolder(
        CoreAgendaBinding.inflate(android.view.LayoutInflater.from(parent.context), parent, false),
        disposable, fragmentManager, uiCopiesProvider, clickRelay,
    )

    /**
     * A null payload list asks the holder for a full bind.
     */
    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) = holder.bindView(getItem(position), null)
}
