// Part of the StfalconImageViewer stand-in (see StfalconImageViewer.kt): loads one image into the viewer's view.
package com.stfalcon.imageviewer.loader

import android.widget.ImageView

fun interface ImageLoader<T> {
    fun loadImage(imageView: ImageView, image: T)
}
