/*
 * Models an activity's assets and lists them by name in a RecyclerView, turning row taps into
 * click events. AssetsAdapter gives each row a plain padded TextView. It subscribes to that view's
 * clicks inside the disposable the caller passes in, and pushes an AssetClickEvent.Clicked with
 * the row's current item into a relay that callers observe through clicks.
 */
package assets

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.events.ClickSubject
import com.jakewharton.rxbinding4.view.clicks
import diff.DiffCallback
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable

/** A file or image of an activity (type IMAGE or FILE). */
data class AssetItem(val name: String, val url: String, val type: String)

sealed class AssetClickEvent {
    /**
     * Carries the item at the tapped row's position at the moment of the tap, not at the moment
     * the row was bound.
     */
    data class Clicked(val asset: AssetItem) : AssetClickEvent()
}

/** The assets by name; taps go to [clicks]. */
class AssetsAdapter(private val disposable: CompositeDisposable) : ListAdapter<AssetItem, RecyclerView.ViewHolder>(DiffCallback()) {
    private val relay = ClickSubject<AssetClickEvent>()
    /**
     * Exposed with the Observable type, so callers see only the stream.
     */
    val clicks: Observable<AssetClickEvent> = relay

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // setPadding takes raw pixels, not dp.
        val holder = object : RecyclerView.ViewHolder(TextView(parent.context).apply { setPadding(16, 12, 16, 12) }) {}
        // The subscription lives in the caller's CompositeDisposable, so it ends only when the
        // caller clears it. Taps on a row with no adapter position are dropped, which keeps
        // getItem from being called with -1.
        disposable.add(holder.itemView.clicks().filter { holder.bindingAdapterPosition != RecyclerView.NO_POSITION }
            .subscribe { relay.accept(AssetClickEvent.Clicked(getItem(holder.bindingAdapterPosition))) })
        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder.itemView as TextView).text = getItem(position).name
    }
}
