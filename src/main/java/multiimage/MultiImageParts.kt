package multiimage

import diff.DiffCallback
import formbuilder.MultiImageFormElement
import imageupload.Resolution
import io.reactivex.rxjava3.functions.Consumer

/** An image of the multi-image field; showClose lets it be removed. */
data class ImageItem(val url: String?, val showClose: Boolean)

class ImageDiffCallback : DiffCallback<ImageItem>()

sealed class ImageClickEvent {
    data class Remove(val position: Int) : ImageClickEvent()
}

/** A tap on the upload box or "add more": the upload options open unless the field is full. */
internal class ImageUploadClick(
    private val view: MultiImageFormView,
    private val element: MultiImageFormElement,
    @Suppress("UNUSED_PARAMETER") resolution: Resolution,
) : Consumer<Unit> {
    override fun accept(click: Unit) = view.launchImagePicker(element)
}

internal class ImageRemoveClick(private val element: MultiImageFormElement, private val view: MultiImageFormView) : Consumer<ImageClickEvent> {
    override fun accept(event: ImageClickEvent) {
        if (event is ImageClickEvent.Remove) element.data.images.removeAt(event.position)
        view.showImages(element)
    }
}

/** Adds the uploaded image to the field. */
internal class ImagePickerCallback(private val element: MultiImageFormElement, private val view: MultiImageFormView) : (String) -> Unit {
    override fun invoke(uri: String) {
        element.data.images += uri
        view.showImages(element)
    }
}

internal fun MultiImageFormView.showImages(element: MultiImageFormElement) {
    val images = element.data.images
    toggleEmptyState(element, images.isEmpty())
    adapter.submitList(element.data.imageItems())
    element.data.maxImages?.let { updateImageCount(it, images.size) }
    notifyFormChanged()
}
