/*
 * Inflates the image viewer's overlay layout without attaching it, so the caller adds root itself,
 * and finds the close view once.
 */
package imageviewer

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.shoptalk.eu.mobile.R

/** The views of image_viewer_overlay, laid over a full-screen image. */
class ImageViewerOverlayBinding private constructor(val root: View) {
    val ivCloseImageView: View = root.findViewById(R.id.ivCloseImageView)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup) =
            ImageViewerOverlayBinding(inflater.inflate(R.layout.image_viewer_overlay, parent, false))
    }
}
