/*
 * Declares the saved-views screen's arguments, models, list state and events, plus the glue
 * between the row menu and the view model. Menu listeners find the adapter through the fragment's
 * view at click time and emit action events. The done consumers receive the chosen SavedView and
 * open the edit form, start a share chooser or ask to confirm a delete. A global relay signals
 * changes, and EventLiveData delivers only values sent after an observer subscribes.
 */
package app.savedviews

import android.content.Intent
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import app.args.ScreenArgs
import app.copies.UiCopyKey
import app.dialogs.DialogStyles
import app.extensions.showConfirmationDialog
import app.savedviews.copies.SavedViewsCopyKey
import com.jakewharton.rxrelay3.PublishRelay
import com.shoptalk.eu.mobile.R
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.Consumer
import kotlinx.parcelize.Parcelize

/** Whether the saved-views screen offers the Filters button. */
@Parcelize
data class SavedViewsParcel(val showFilters: Boolean = true) : ScreenArgs

enum class ListCopyKey { LIST_AND_FILTERS }

data class SavedView(val id: Long, val name: String, val description: String?, val shared: Boolean, val mine: Boolean, val selected: Boolean, val link: String)

data class SavedViewsPage(val views: List<SavedView>, val canShare: Boolean)

sealed class SavedViewsItem {
    data class Header(val title: String) : SavedViewsItem()
    /** The row that starts a new saved view. */
    data class New(val title: String) : SavedViewsItem()
}

sealed class ListState {
    /**
     * scrollPosition is the index of the selected saved view in items, or -1 when none is
     * selected.
     */
    data class Loaded(val visible: Boolean, val items: List<Any>, val scrollPosition: Int) : ListState()
}

sealed class SavedViewsEvent
object EmptyEvent : SavedViewsEvent()
class ItemClick(val item: Any) : SavedViewsEvent()
object EmptyAction : SavedViewsEvent()
class EditAction(val result: Observable<SavedView>) : SavedViewsEvent()
class ShareAction(val result: Observable<SavedView>) : SavedViewsEvent()
class DeleteAction(val result: Observable<SavedView>) : SavedViewsEvent()

/** Saved views were created or changed elsewhere (the create/rename form). */
object SavedViewEvents {
    /**
     * A PublishRelay keeps nothing, so a change sent while no one is subscribed is lost.
     */
    val changed: PublishRelay<Unit> = PublishRelay.create()
}

/** One-off events: an observer gets only what is sent after it starts observing. */
class EventLiveData : MutableLiveData<Any>() {
    /**
     * LiveData hands a new observer the current value. Capturing that value here and comparing by
     * identity drops this single replay. For example, send() stores object A; a later observer
     * skips A and receives B from the next send.
     */
    override fun observe(owner: LifecycleOwner, observer: Observer<in Any>) {
        val stale = value
        super.observe(owner) { if (it !== stale) observer.onChanged(it) }
    }

    /**
     * Each call stores a new object, so it never matches a captured stale value. setValue must run
     * on the main thread.
     */
    fun send() = setValue(Any())
}

/**
 * Throws if the fragment has no view or no adapter is attached yet.
 */
private fun adapterOf(fragment: SavedViewsFragment) =
    fragment.requireView().findViewById<RecyclerView>(R.id.rlSavedViews).adapter as SavedViewsAdapter

/**
 * The adapter is looked up on each click rather than held.
 */
class EditClickListener(private val fragment: SavedViewsFragment, private val position: Int) : () -> Unit {
    override fun invoke() = adapterOf(fragment).action(position, ::EditAction)
}

class DeleteClickListener(private val fragment: SavedViewsFragment, private val position: Int) : () -> Unit {
    override fun invoke() = adapterOf(fragment).action(position, ::DeleteAction)
}

class EditDone(private val fragment: SavedViewsFragment) : Consumer<SavedView> {
    override fun accept(view: SavedView) = fragment.viewModel.onEdit(view)
}

class ShareDone(private val fragment: SavedViewsFragment) : Consumer<SavedView> {
    override fun accept(view: SavedView) {
        // Shares the plain text "name: link" through a chooser titled with the view's name.
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "${view.name}: ${view.link}")
        fragment.startActivity(Intent.createChooser(send, view.name))
    }
}

/** Asks before the saved view of [event] is deleted. */
class DeleteDone(private val fragment: SavedViewsFragment, @Suppress("UNUSED_PARAMETER") event: DeleteAction) : Consumer<SavedView> {
    /**
     * Nothing is deleted here; onDelete is handed to the confirmation dialog as its action.
     */
    override fun accept(view: SavedView) {
        val copies = fragment.uiCopiesProvider
        val message = copies.getCopy(SavedViewsCopyKey.DELETE_SAVED_VIEW_CONFIRMATION, view.name)
        showConfirmationDialog(fragment.requireContext(), message, copies.getCopy(UiCopyKey.YES), copies.getCopy(UiCopyKey.NO), DialogStyles.PRIMARY, DialogStyles.SECONDARY) {
            fragment.viewModel.onDelete(view)
        }
    }
}
