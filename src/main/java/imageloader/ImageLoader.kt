package imageloader

import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.shoptalk.eu.mobile.R

/**
 * Both transforms are created once and shared by every request built here.
 */
object ImageLoader {

    val centerCropTransform = CenterCropTransform()
    val fitCenterTransform = FitCenterTransform()
    class OverrideSize(
        val width: Int,
        val height: Int
    )

    /**
     * -1 in an Int field means "not set". The url is only used while imageResId stays -1.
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
        // The view gets a plain background color before loading starts, so the area is filled
        // while the image is still arriving.
        val backgroundColor = c3.a_2.d_2.a(context, R.color.grey_104)
        config.imageView.setBackgroundColor(backgroundColor)

        val shimmer = com.facebook.shimmer.a_2.c_2()
            .apply {
                a_6.d = c3.a_2.d_2.a(context, R.color.grey_104)
                // Replace only the RGB part of the highlight color, its alpha is kept
                a_6.e = (c3.a_2.d_2.a(context, R.color.grey_104) and 0x00FFFFFF) or (a_6.e and -0x1000000)
            }
            .d(1f)
            .e(1300L)
            .apply {
                a_6.m = 0f
            }
            .f(0.95f)
            .a()

        val shimmerDrawable = z6.b_2().apply {
            b(shimmer)
        }

        // This cast throws if the manager for this context is not an ImageRequestManager.
        val requestManager = com.bumptech.glide.c_2.c(context).f(context) as ImageRequestManager

        var baseOptions = m6.h_2()

        if (config.fallback != -1) {
            baseOptions = baseOptions.j(config.fallback)
        }

        // The shimmer drawable goes through the same call that loadImage uses for
        // placeHolderDrawable.
        baseOptions = baseOptions.G(fitCenterTransform).x(shimmerDrawable)

        // The options are applied under the manager's lock, because one manager is shared by every
        // caller with this context.
        synchronized(requestManager) {
            requestManager.w(baseOptions)
        }
        // The request itself gets center-crop, while fit-center stays in the base options.
        requestManager.y(config.url)
            .Y(centerCropTransform)
            .X(ImageLoadListener(null, null))
            .O(config.imageView)
    }

    /**
     * With imageResId set, onReady and onFailed report on the resource load. Otherwise they report
     * on the url load.
     */
    fun loadImage(
        config: ImageLoaderConfig,
        onReady: ((Drawable) -> Unit)? = null,
        onFailed: (() -> Unit)? = null
    ) {
        val context = config.context
        val requestManager = com.bumptech.glide.c_2.c(context).f(context) as ImageRequestManager

        var options = m6.h_2()
        // Each option is added only when its field was given, so a default config adds nothing.
        if (config.placeHolder != -1) {
            options = options.w(config.placeHolder)
        }
        if (config.fallback != -1) {
            options = options.j(config.fallback)
        }
        if (config.placeHolderDrawable != null) {
            options = options.x(config.placeHolderDrawable)
        }
        if (config.fallbackDrawable != null) {
            options = options.k(config.fallbackDrawable)
        }
        if (config.isCircular) {
            // The circular options are built once and cached in the shared static field
            if (m6.h_2.Y == null) {
                m6.h_2.Y = m6.h_2().e().b()
            }
            options = options.a(m6.h_2.Y)
        }
        // No size override is applied when override is null.
        config.override?.let { size ->
            options = options.v(size.width, size.height)
        }

        synchronized(requestManager) {
            requestManager.w(options)
        }

        val imageView = config.imageView
        // A null url still goes through the url branch.
        if (config.imageResId == -1) {
            requestManager.y(config.url)
                .X(object : m6.g_2<Drawable> {
                    override fun f(e: w5.r_2?, model: Any?, target: n6.i_2<Drawable>?, isFirstResource: Boolean) {
                        onFailed?.invoke()
                    }

                    override fun j(resource: Drawable, model: Any?, target: n6.i_2<Drawable>?, dataSource: u5.a_2?, isFirstResource: Boolean) {
                        onReady?.invoke(resource)
                    }
                })
                .O(imageView)

        } else {
            requestManager.n()
                .S(config.imageResId)
                .X(object : m6.g_2<Drawable> {
                    override fun f(e: w5.r_2?, model: Any?, target: n6.i_2<Drawable>?, isFirstResource: Boolean) {
                        onFailed?.invoke()
                    }

                    override fun j(resource: Drawable, model: Any?, target: n6.i_2<Drawable>?, dataSource: u5.a_2?, isFirstResource: Boolean) {
                        onReady?.invoke(resource)
                    }
                })
                .O(imageView)
        }
    }

}
