package app.profile

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.copies.UiCopyKey
import app.inject.AppGraph
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.IOException

sealed class ProfilePictureState {
    data class Loaded(val url: String?) : ProfilePictureState()
    data class Failed(val message: CharSequence) : ProfilePictureState()
    object Loading : ProfilePictureState()
}

sealed class ProfileUpdateState {
    object Success : ProfileUpdateState()
    data class Failed(val message: CharSequence) : ProfileUpdateState()
    object Loading : ProfileUpdateState()
}

/**
 * The profile photo: a picked picture is uploaded (photo state), and once it loads it becomes the
 * profile's photo (update state); the photo can also be removed.
 */
class ProfilePictureOptionsViewModel(private val graph: AppGraph) : ViewModel() {
    private val repository = graph.profileRepository
    private val photo = MutableLiveData<ProfilePictureState>()
    private val update = MutableLiveData<ProfileUpdateState>()

    fun photoState(): LiveData<ProfilePictureState> = photo

    fun updateState(): LiveData<ProfileUpdateState> = update

    fun hasPhoto(): Boolean? = repository.photoUrl()?.isNotEmpty()

    /** Uploads the picked picture; null when it could not be read. */
    fun upload(bytes: ByteArray?) {
        photo.value = ProfilePictureState.Loading
        viewModelScope.launch {
            photo.value = try {
                ProfilePictureState.Loaded(withContext(Dispatchers.IO) { graph.api.upload(bytes ?: throw IOException(failure()), "image/jpeg", "jpeg") })
            } catch (e: IOException) {
                ProfilePictureState.Failed(e.message ?: failure())
            }
        }
    }

    /** The uploaded picture at [url] loads: it becomes the profile photo. */
    fun onPhotoLoaded(url: String) = change(url)

    fun onPhotoLoadFailed() {
        photo.value = ProfilePictureState.Failed(failure())
    }

    fun deletePhoto() {
        update.value = ProfileUpdateState.Loading
        change(null)
    }

    private fun change(url: String?) {
        viewModelScope.launch {
            update.value = try {
                repository.setPhoto(url)
                ProfileUpdateState.Success
            } catch (e: IOException) {
                ProfileUpdateState.Failed(e.message ?: failure())
            }
        }
    }

    private fun failure() = graph.uiCopiesProvider.getCopy(UiCopyKey.PROFILE_PHOTO_UPDATE_FAILURE)
}
