package viewerholder

import com.stfalcon.imageviewer.StfalconImageViewer

/** Keeps the image viewer that a close tap dismisses. */
class ViewerHolder {
    var viewer: StfalconImageViewer<String>? = null
}
