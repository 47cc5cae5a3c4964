package app.formbuilder.ui

import imageupload.Resolution

/** What an image is asked to be: size in pixels, ratio and file size in KB. */
class ImageInfo(val width: Int, val height: Int, val ratio: Resolution, val size: Long)

/** The server's answer to an upload. */
class UploadResponse(val resourceUri: String?)

class ImageState(val info: ImageInfo, var uploadResponse: UploadResponse?)

class ViewerImages(val images: List<String>)

class ViewerState(val data: ViewerImages?)

/** An element whose images can be shown full screen. */
interface ImageViewerState {
    fun viewerState(): ViewerState
}

/** A single image; its answer is the uploaded image's URI. */
class ImageFormElement(definition: ElementDefinition) : BaseFormElement<String>(definition), ImageViewerState {
    private val state = ImageState(
        ImageInfo(definition.width, definition.height, definition.ratio, definition.maxSizeKb),
        (definition.value as String?)?.let(::UploadResponse),
    )

    fun imageState() = state
    override fun viewerState() = ViewerState(state.uploadResponse?.resourceUri?.let { ViewerImages(listOf(it)) })
    override fun answer() = state.uploadResponse?.resourceUri
}

/** Uploaded files (pictures or PDFs), at most maxCount; the answer is their URIs. */
class FileFormElement(definition: ElementDefinition) : BaseFormElement<List<String>>(definition) {
    val files = (definition.value as? List<*>)?.map { it.toString() }.orEmpty().toMutableList()
    override fun answer() = files.toList().takeIf { it.isNotEmpty() }
}
