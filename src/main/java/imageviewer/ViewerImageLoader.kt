package imageviewer

import android.widget.ImageView
import com.stfalcon.imageviewer.loader.ImageLoader
import imageloader.ImageLoader as AppImageLoader

/** Loads the image viewer's URLs with the app's image loader. */
class ViewerImageLoader : ImageLoader<String> {
    override fun loadImage(imageView: ImageView, image: String) =
        AppImageLoader.loadImage(AppImageLoader.ImageLoaderConfig(imageView.context, image, imageView = imageView))
}
