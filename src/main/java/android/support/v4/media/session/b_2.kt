package android.support.v4.media.session

import android.widget.ImageView
import com.stfalcon.imageviewer.loader.ImageLoader
import imageloader.ImageLoader as Images

/** Loads the image viewer's URLs with the app's image loader. */
class b_2 : ImageLoader<String> {
    override fun loadImage(imageView: ImageView, image: String) =
        Images.loadImage(Images.ImageLoaderConfig(imageView.context, image, imageView))
}
