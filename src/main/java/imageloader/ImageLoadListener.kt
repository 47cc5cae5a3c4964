/*
 * Reports the outcome of a Glide drawable load to optional callbacks. Both methods return false,
 * which tells Glide the event is not consumed, so Glide still applies the drawable or the error to
 * the target.
 */
package imageloader

import android.graphics.drawable.Drawable
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

/** Reports a load's result to the callbacks and lets Glide set the target itself. */
class ImageLoadListener(
    private val onReady: ((Drawable) -> Unit)?,
    private val onFailed: (() -> Unit)?,
) : RequestListener<Drawable> {
    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
        onFailed?.invoke()
        return false
    }

    override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
        onReady?.invoke(resource)
        return false
    }
}
