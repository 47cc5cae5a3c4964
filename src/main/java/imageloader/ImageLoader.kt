/*
 * Loads images into ImageViews with Glide, driven by a config object. Each entry point builds
 * RequestOptions and installs them as default options on the context's request manager inside a
 * synchronized block. It then starts a load into the target view. loadHeroImage paints a
 * background color and uses a shimmer placeholder with fit-center defaults, while its own request
 * center-crops. loadImage picks placeholder, error, circle crop and size from the config, loads
 * either a URL or a resource id, and reports the outcome through optional callbacks.
 */
package imageloader

import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.FitCenter
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.facebook.shimmer.Shimmer
import com.facebook.shimmer.ShimmerDrawable
import com.shoptalk.eu.mobile.R

object ImageLoader {

    val centerCropTransform = CenterCrop()
    val fitCenterTransform = FitCenter()
    /**
     * The width and height are passed straight to Glide's override.
     */
    class OverrideSize(
        val width: Int,
        val height: Int
    )

    /**
     * In the Int fields, -1 marks "not set". Any other imageResId is loaded instead of url, and
     * the Drawable options take precedence over the resource-id ones.
     */
    data class ImageLoaderConfig(
        val context: Context,
        val url: String? = null,
        val imageResId: Int = -1,
        val imageView: ImageView,
        val placeHolder: Int = -1,
        val fallback: Int = -1,
        val isCircular: Boolean = false,
        val placeHolderDrawable: Drawable? = null,
        val fallbackDrawable: Drawable? = null,
        val override: OverrideSize? = null
    )

    /**
     * backgroundColor is a color resource id and is resolved through ContextCompat before use; an
     * unset placeholder and fallback both default to the same image placeholder drawable.
     */
    data class HeroImageLoaderConfig(
        val context: Context,
        val url: String?,
        val imageView: ImageView,
        val backgroundColor: Int = R.color.grey_96,
        val placeHolder: Int = R.drawable.ic_image_placeholder,
        val fallback: Int = R.drawable.ic_image_placeholder
    )

    fun loadHeroImage(config: HeroImageLoaderConfig) {
        val context = config.context
        val backgroundColor = ContextCompat.getColor(context, config.backgroundColor)
        config.imageView.setBackgroundColor(backgroundColor)

        // Highlight and base use the same color at full base alpha, with a 1300 ms cycle, no tilt
        // and a 0.95 dropoff.
        val shimmer = Shimmer.ColorHighlightBuilder()
            .apply {
                setHighlightColor(ContextCompat.getColor(context, R.color.grey_104))
                // Replace only the RGB part of the base color, its alpha is kept
                setBaseColor(ContextCompat.getColor(context, R.color.grey_104))
            }
            .setBaseAlpha(1f)
            .setDuration(1300L)
            .apply {
                setTilt(0f)
            }
            .setDropoff(0.95f)
            .build()

        val shimmerDrawable = ShimmerDrawable().apply {
            setShimmer(shimmer)
        }

        val requestManager = Glide.with(context)

        var baseOptions = RequestOptions()

        // The error drawable is skipped only when fallback is explicitly -1.
        if (config.fallback != -1) {
            baseOptions = baseOptions.error(config.fallback)
        }

        // These become defaults; the request built below adds its own center-crop transform.
        baseOptions = baseOptions.transform(fitCenterTransform).placeholder(shimmerDrawable)

        // The options are stored on the manager rather than on one request, and locking the
        // manager keeps concurrent callers from setting them at the same time.
        synchronized(requestManager) {
            requestManager.setDefaultRequestOptions(baseOptions)
        }
        requestManager.load(config.url)
            .transform(centerCropTransform)
            .listener(ImageLoadListener(null, null))
            .into(config.imageView)
    }

    fun loadImage(
        config: ImageLoaderConfig,
        onReady: ((Drawable) -> Unit)? = null,
        onFailed: (() -> Unit)? = null
    ) {
        val context = config.context
        val requestManager = Glide.with(context)

        var options = RequestOptions()
        if (config.placeHolder != -1) {
            options = options.placeholder(config.placeHolder)
        }
        if (config.fallback != -1) {
            options = options.error(config.fallback)
        }
        // This is checked after the resource id, so when both are given the Drawable placeholder
        // is the one set last.
        if (config.placeHolderDrawable != null) {
            options = options.placeholder(config.placeHolderDrawable)
        }
        if (config.fallbackDrawable != null) {
            options = options.error(config.fallbackDrawable)
        }
        if (config.isCircular) {
            // The circular options are built once and cached in the shared static field
            options = options.apply(RequestOptions.circleCropTransform())
        }
        // The size override is applied only when an OverrideSize is given.
        config.override?.let { size ->
            options = options.override(size.width, size.height)
        }

        synchronized(requestManager) {
            requestManager.setDefaultRequestOptions(options)
        }

        val imageView = config.imageView
        // An imageResId of -1 means a URL load; otherwise the resource is loaded and url is
        // ignored.
        if (config.imageResId == -1) {
            requestManager.load(config.url)
                .listener(object : RequestListener<Drawable> {
                    // Returning false lets Glide still show the error drawable on the view after
                    // onFailed runs.
                    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
                        onFailed?.invoke(); return false
                    }

                    // Returning false lets Glide set the resource on the view after onReady has
                    // received it.
                    override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                        onReady?.invoke(resource); return false
                    }
                })
                .into(imageView)

        } else {
            // The resource id is loaded as a Drawable, and the same callbacks are wired as in the
            // URL branch.
            requestManager.asDrawable()
                .load(config.imageResId)
                .listener(object : RequestListener<Drawable> {
                    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
                        onFailed?.invoke(); return false
                    }

                    override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                        onReady?.invoke(resource); return false
                    }
                })
                .into(imageView)
        }
    }

}
