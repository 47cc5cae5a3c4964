/*
 * Lists a speaker's sessions in a RecyclerView. Each holder subscribes to its own row's taps once,
 * when it is created, throttles them and forwards the adapter position to one shared ClickSubject,
 * exposed as sessionClicks. The subscriptions go into the caller's CompositeDisposable, so they
 * last until that container is cleared.
 */
package app.speaker.details

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.events.ClickSubject
import app.speaker.Session
import com.jakewharton.rxbinding4.view.clicks
import com.shoptalk.eu.mobile.R
import diff.DiffCallback
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import java.util.concurrent.TimeUnit

/** A speaker's sessions: title, time and place; tapped rows come out as positions. */
class SessionAdapter(private val disposable: CompositeDisposable) : ListAdapter<Session, SessionAdapter.SessionViewHolder>(DiffCallback()) {
    private val clicks = ClickSubject<Int>()

    val sessionClicks: Observable<Int> = clicks.hide()

    inner class SessionViewHolder(parent: ViewGroup) :
        RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_speaker_session, parent, false)) {
        val title: TextView = itemView.findViewById(R.id.tvSessionTitle)
        val time: TextView = itemView.findViewById(R.id.tvSessionTime)

        // This runs once per holder rather than per bind, so rebinding adds no subscriptions. Only
        // the first tap in each 500 ms window passes, and taps on a row that has lost its position
        // are dropped.
        init {
            disposable.add(
                itemView.clicks().throttleFirst(500, TimeUnit.MILLISECONDS)
                    .filter { bindingAdapterPosition != RecyclerView.NO_POSITION }
                    .subscribe { clicks.accept(bindingAdapterPosition) }
            )
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = SessionViewHolder(parent)

    override fun onBindViewHolder(holder: SessionViewHolder, position: Int) {
        val session = getItem(position)
        holder.title.text = session.title
        // Nulls are skipped before joining. Time "10:00" with no location gives "10:00", and both
        // null gives an empty text.
        holder.time.text = listOfNotNull(session.time, session.location).joinToString(" · ")
    }
}
