package app.form.views

import android.graphics.PointF
import app.copies.UiCopyKey
import app.formbuilder.ui.ImageFormElement
import app.formbuilder.ui.UploadResponse
import imageupload.ImageUploadMode
import imageupload.ImageUploadOptions
import imageupload.showUploadOptions

/** A tap on the image field: an uploaded image shows full screen, else the upload options open. */
class ImageUploadClickAction(private val element: ImageFormElement, private val view: ImageFormView) : (Unit) -> Unit {
    override fun invoke(unit: Unit) {
        val state = element.imageState()
        if (state.uploadResponse != null) return ImageViewerClickAction(element, view)(Unit)
        val options = ImageUploadOptions(
            PointF(state.info.ratio.x.toFloat(), state.info.ratio.y.toFloat()), state.info.size, null,
            ImageUploadMode.IMAGE, "USER_INPUT", view.uiCopiesProvider.getCopy(UiCopyKey.IMAGE_PICKER_SELECT_IMAGE),
        )
        showUploadOptions(view, options, null, { element.validate() }) { uri ->
            state.uploadResponse = UploadResponse(uri)
            view.setUploadState(shouldShowUploadView = false)
            view.loadImage(uri)
            view.notifyFormChanged()
        }
    }
}

/** The image field's remove button: the upload goes and the placeholder shows again. */
class ImageRemoveClickAction(private val element: ImageFormElement, private val view: ImageFormView) : (Unit) -> Unit {
    override fun invoke(unit: Unit) {
        element.imageState().uploadResponse = null
        view.setUploadState(shouldShowUploadView = true)
        view.notifyFormChanged()
    }
}
