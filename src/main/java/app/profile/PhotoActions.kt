package app.profile

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.provider.Settings
import androidx.fragment.app.Fragment
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/** Reads the picked picture at [source] and uploads it; the picker's file at [target] is removed then. */
internal suspend fun ProfilePictureOptionsDialog.uploadPhoto(activity: Activity, source: Uri, target: Uri) {
    val bytes = withContext(Dispatchers.IO) {
        runCatching { activity.contentResolver.openInputStream(source)?.use { it.readBytes() } }.getOrNull()
            .also { if (target.scheme == "file") target.path?.let { File(it).delete() } }
    }
    viewModel.upload(bytes)
}

/** Whether the uploaded picture loads decides if it becomes the profile photo. */
class PhotoLoadListener(private val fragment: ProfilePictureOptionsDialog) : RequestListener<Drawable> {
    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
        fragment.viewModel.onPhotoLoadFailed()
        return false
    }

    override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
        fragment.viewModel.onPhotoLoaded(model.toString())
        return false
    }
}

/** Opens the app's page in the system settings, where a blocked permission can be allowed. */
class OpenSettingsAction(private val fragment: Fragment) : () -> Unit {
    override fun invoke() {
        fragment.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", fragment.requireContext().packageName, null))
        )
    }
}
