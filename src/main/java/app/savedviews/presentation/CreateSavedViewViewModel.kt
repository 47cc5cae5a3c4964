/*
 * Drives the create or rename saved-view form. start loads the parcel's values and clears every
 * error. Length callbacks set or clear the too-long errors as the user types, and save checks the
 * required fields before sending. A new view is POSTed and an existing one is PUT by id. On
 * success, SavedViewEvents.changed fires so the list reloads, then the close event fires. Without
 * a prior start, save always creates.
 */
package app.savedviews.presentation

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.args.ScreenArgs
import app.inject.AppGraph
import app.savedviews.EventLiveData
import app.savedviews.SavedViewEvents
import app.savedviews.copies.SavedViewsCopyKey
import kotlinx.coroutines.launch
import kotlinx.parcelize.Parcelize
import java.io.IOException

/** The form's title and save label; with [id], the saved view being renamed and its values. */
@Parcelize
data class CreateSavedViewParcel(
    val title: String, val saveLabel: String, val id: Long? = null, val name: String? = null, val description: String? = null,
    val shared: Boolean = false, val canShare: Boolean = false,
) : ScreenArgs

class SavedViewForm {
    sealed class State {
        data class Ready(val name: String?, val description: String?, val canShare: Boolean, val isShared: Boolean) : State()
    }
}

/**
 * Checks the form (a name of at most 50 characters; a description of at most 200, required when the
 * view is shared) and saves it to the server as a new saved view or a rename.
 */
class CreateSavedViewViewModel(private val graph: AppGraph) : ViewModel() {
    private val state = MutableLiveData<SavedViewForm.State>()
    private val nameError = MutableLiveData<CharSequence?>()
    private val descriptionError = MutableLiveData<CharSequence?>()
    private val nameRequired = MutableLiveData<Boolean>()
    private val descriptionRequired = MutableLiveData<Boolean>()
    private val close = EventLiveData()
    private var parcel: CreateSavedViewParcel? = null

    fun state(): LiveData<SavedViewForm.State> = state
    fun nameError(): LiveData<CharSequence?> = nameError
    fun descriptionError(): LiveData<CharSequence?> = descriptionError
    fun nameRequiredError(): LiveData<Boolean> = nameRequired
    fun descriptionRequiredError(): LiveData<Boolean> = descriptionRequired
    fun closeEvent(): LiveData<Any> = close

    /**
     * Resets every error so a reused view model shows none left over from a previous form.
     */
    fun start(parcel: CreateSavedViewParcel) {
        this.parcel = parcel
        nameError.value = null
        descriptionError.value = null
        nameRequired.value = false
        descriptionRequired.value = false
        state.value = SavedViewForm.State.Ready(parcel.name, parcel.description, parcel.canShare, parcel.shared)
    }

    /**
     * The limit is inclusive. With max 50, a length of 50 gives null and 51 gives the message
     * filled with 50.
     */
    private fun tooLong(length: Int, max: Int, key: SavedViewsCopyKey) = if (length > max) graph.uiCopiesProvider.getCopy(key, max) else null

    /**
     * Any name edit clears the required flag, even one down to zero length.
     */
    fun onNameLengthChanged(length: Int) {
        nameRequired.value = false
        nameError.value = tooLong(length, 50, SavedViewsCopyKey.NAME_TOO_LONG)
    }

    fun onDescriptionLengthChanged(length: Int) {
        // The required flag clears only once some description is typed.
        if (length > 0) descriptionRequired.value = false
        descriptionError.value = tooLong(length, 200, SavedViewsCopyKey.DESCRIPTION_TOO_LONG)
    }

    fun save(nameInput: String?, isShared: Boolean, description: String?) {
        nameRequired.value = nameInput.isNullOrEmpty()
        descriptionRequired.value = isShared && description.isNullOrEmpty()
        // Too-long errors set while typing also block saving. For example, a shared view with an
        // empty description sets descriptionRequired and returns before any call.
        if (nameRequired.value == true || descriptionRequired.value == true || nameError.value != null || descriptionError.value != null) return
        val id = parcel?.id
        val body = mapOf("name" to nameInput, "description" to description, "shared" to isShared)
        viewModelScope.launch {
            try {
                // For example, id 7 gives PUT savedviews/7, and no id gives POST savedviews.
                graph.api.send<Map<String, Any?>>(if (id == null) "POST" else "PUT", "savedviews" + (id?.let { "/$it" } ?: ""), body)
                SavedViewEvents.changed.accept(Unit)
                close.send()
            } catch (e: IOException) {
                // The server message goes into nameError, which also blocks the next save until
                // the name is edited.
                nameError.value = e.message
            }
        }
    }
}
