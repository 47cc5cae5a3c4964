/*
 * Hand-written view bindings for the agenda's card and part layouts. Each view is looked up by id
 * once, at construction. CoreAgendaBinding wraps a card with a nested multi-part view, made of a
 * TextView header, a background and llPartsContainer for part views. CoreAgendaViewBinding wraps
 * one part: its time slot with star and note icons, its texts and its speaker list.
 */
package agenda

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.shoptalk.eu.mobile.R

/** The views of core_agenda: a session card. */
class CoreAgendaBinding(private val rootView: View) : ViewBinding {
    class MultiPartBinding(private val rootView: View) : ViewBinding {
        /**
         * The ilTrackTopicName id must refer to a TextView, because TrackTopicBinding takes one.
         */
        val ilTrackTopicName = TrackTopicBinding(rootView.findViewById(R.id.ilTrackTopicName))
        val background: View = rootView.findViewById(R.id.background)
        val llPartsContainer: LinearLayout = rootView.findViewById(R.id.llPartsContainer)

        override fun getRoot(): View = rootView
    }

    class TrackTopicBinding(private val rootView: TextView) : ViewBinding {
        override fun getRoot(): TextView = rootView
    }

    val ilCoreMultiPartView = MultiPartBinding(rootView.findViewById(R.id.ilCoreMultiPartView))

    override fun getRoot(): View = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attach: Boolean) =
            CoreAgendaBinding(inflater.inflate(R.layout.core_agenda, parent, false).also { if (attach) parent?.addView(it) })
    }
}

/** The views of core_agenda_view: one part of a session card. */
class CoreAgendaViewBinding(private val rootView: View) : ViewBinding {
    class TimeSlotBinding(private val rootView: View) : ViewBinding {
        val tvPartTime: TextView = rootView.findViewById(R.id.tvPartTime)
        val ivStar: ImageView = rootView.findViewById(R.id.ivStar)
        val ivNote: ImageView = rootView.findViewById(R.id.ivNote)

        override fun getRoot(): View = rootView
    }

    val timeSlot = TimeSlotBinding(rootView.findViewById(R.id.timeSlot))
    val tvPartTitle: TextView = rootView.findViewById(R.id.tvPartTitle)
    val tvPartLocation: TextView = rootView.findViewById(R.id.tvPartLocation)
    val tvDetails: TextView = rootView.findViewById(R.id.tvDetails)
    val recyclerView: RecyclerView = rootView.findViewById(R.id.recyclerView)

    override fun getRoot(): View = rootView

    companion object {
        @JvmStatic
        fun bind(view: View) = CoreAgendaViewBinding(view)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attach: Boolean) =
            CoreAgendaViewBinding(inflater.inflate(R.layout.core_agenda_view, parent, false).also { if (attach) parent?.addView(it) })
    }
}
