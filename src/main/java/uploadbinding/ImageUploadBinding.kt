/*
 * Hand-written view binding for the image upload placeholder: bind wraps a root view, and the two
 * child views are looked up once, at construction.
 */
package uploadbinding

import android.view.View
import android.widget.ImageView
import com.google.android.material.textview.MaterialTextView
import com.shoptalk.eu.mobile.R

/** View binding of layout_image_upload, the upload placeholder included as ilAddImage. */
class ImageUploadBinding private constructor(val root: View) {
    /**
     * Both fields have non-null types, so a missing id fails at bind time.
     */
    val ivUploadImage: ImageView = root.findViewById(R.id.ivUploadImage)
    val tvAddImage: MaterialTextView = root.findViewById(R.id.tvAddImage)

    companion object {
        fun bind(view: View) = ImageUploadBinding(view)
    }
}
