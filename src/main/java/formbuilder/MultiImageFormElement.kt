/*
 * Turns a form definition into a multi-image field: its size limits, the images already given, an
 * optional cap, and whether it can be edited.
 */
package formbuilder

import app.formbuilder.ui.BaseFormElement
import app.formbuilder.ui.ElementDefinition
import imageupload.Resolution
import multiimage.ImageItem

class ImageConstraints(val width: Int, val height: Int, val recommended: Resolution, val maxSizeKb: Long)

class MultiImageData(val constraints: ImageConstraints, val images: MutableList<String>, val maxImages: Long?, private val editable: Boolean) {
    fun imageItems() = images.map { ImageItem(it, editable) }
}

/** Several images, at most maxCount; the answer is their URIs. */
class MultiImageFormElement(definition: ElementDefinition) : BaseFormElement<List<String>>(definition) {
    /**
     * A definition value that is not a list starts the field with no images, and list entries are
     * kept as strings.
     */
    val data = MultiImageData(
        ImageConstraints(definition.width, definition.height, definition.ratio, definition.maxSizeKb),
        (definition.value as? List<*>)?.map { it.toString() }.orEmpty().toMutableList(),
        definition.maxCount?.toLong(),
        definition.editable,
    )
    val uiCopiesProvider get() = view!!.uiCopiesProvider

    /**
     * Copies the list and gives null when it is empty, so a field without images gives no answer.
     */
    override fun answer() = data.images.toList().takeIf { it.isNotEmpty() }
}
