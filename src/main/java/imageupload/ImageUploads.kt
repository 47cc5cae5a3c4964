package imageupload

import android.content.Intent
import android.graphics.PointF
import android.os.Parcelable
import android.view.View
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.copies.UiCopyKey
import app.inject.Injector
import io.reactivex.rxjava3.core.Observable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.parcelize.Parcelize

/** What the upload options offer: pictures, pictures and PDFs, or PDFs only (the PDF picker at once). */
enum class ImageUploadMode { IMAGE, IMAGE_AND_PDF, PDF }

/** A ratio such as 16:9. */
@Parcelize
data class Resolution(val x: Int, val y: Int) : Parcelable

/**
 * The upload options' parcel: the crop ratio ([point]), the largest file in KB, the picked image's
 * largest size in pixels, what may be picked, the upload's category, the title, and whether there is
 * a file to remove.
 */
@Parcelize
data class ImageUploadOptions(
    val point: PointF?,
    val maxSizeKb: Long?,
    val maxResolution: PointF?,
    val imageUploadType: ImageUploadMode,
    val category: String,
    val title: String?,
    val hasFile: Boolean = false,
) : Parcelable

/** What the opener of the upload options is told: a removal, the close, and the uploaded file's URI. */
object PendingCallbacks {
    var dismissCallback: (() -> Unit)? = null
    var resultCallback: (() -> Unit)? = null
    var callback: ((String) -> Unit)? = null
}

/** The settings dialog's cancel: the options stay open for another choice. */
class ImageUploadCancel(private val options: ImageUploadOptions) : () -> Unit {
    override fun invoke() = Unit
}

/** Shows the upload options over [view]'s screen with the opener's callbacks. */
fun showUploadOptions(view: View, options: ImageUploadOptions, onRemove: (() -> Unit)?, onClosed: () -> Unit, onUploaded: (String) -> Unit) {
    val fragment = ImageUploadOptionsFragment.Factory.create(options)
    PendingCallbacks.callback = onUploaded
    PendingCallbacks.dismissCallback = onRemove
    PendingCallbacks.resultCallback = onClosed
    fragment.show(FragmentManager.findFragment<Fragment>(view).childFragmentManager, ImageUploadOptionsFragment::class.java.name)
}

/** Uploads the picked picture or PDF; the opener gets its URI and the options close, or an error shows. */
internal suspend fun ImageUploadOptionsFragment.uploadPickedImage(data: Intent?) {
    val context = requireContext()
    val uri = runCatching {
        val source = data!!.data!!
        val bytes = context.contentResolver.openInputStream(source)!!.use { it.readBytes() }
        val type = context.contentResolver.getType(source)
            ?: if (bytes.take(4).toByteArray().decodeToString() == "%PDF") "application/pdf" else "image/jpeg"
        Injector.graph(context).api.upload(bytes, type, if (type == "application/pdf") "pdf" else type.substringAfter('/'))
    }
    withContext(Dispatchers.Main) {
        uri.onSuccess {
            PendingCallbacks.callback?.invoke(it)
            dismiss()
        }.onFailure {
            showError(this@uploadPickedImage, Observable.never(), uiCopiesProvider[UiCopyKey.IMAGE_PICK_FAILURE], uiCopiesProvider[UiCopyKey.OK], null)
        }
    }
}
