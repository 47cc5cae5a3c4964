/*
 * Checks the image loading helpers under Robolectric's native graphics mode, fetching images from
 * the fake server's /files path. Each test attaches a view of a fixed pixel size to the activity's
 * content through shown(), and the sizes asserted on the loaded bitmaps match these view sizes.
 * loadImage is checked for its placeholder, circular crop and onReady, then for its fallback and
 * onFailed; loadHeroImage for its background, shimmer and final size; and HtmlImageGetter for
 * swapping the drawable behind an ImageSpan.
 */
package imageloader

import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.text.Html
import android.text.Spanned
import android.text.style.ImageSpan
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.MainActivity
import app.testing.TestApp
import app.testing.waitUntil
import app.ui.HtmlImageGetter
import com.bumptech.glide.Glide
import com.facebook.shimmer.ShimmerDrawable
import com.shoptalk.eu.mobile.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageLoaderTest {
    private val app = TestApp()
    /**
     * The activity is launched while the test object is built, with a predicate that is always
     * true.
     */
    private val activity: MainActivity = app.launch { true }.get()

    @After
    fun tearDown() = app.stop()

    private fun file(name: String) = "${app.server.origin}/files/$name"

    /**
     * Width and height are layout params in pixels; the view is returned so the caller can keep
     * using it.
     */
    private fun <T : android.view.View> shown(view: T, width: Int, height: Int) = view.also {
        activity.findViewById<ViewGroup>(android.R.id.content)!!.addView(it, ViewGroup.LayoutParams(width, height))
    }

    private fun color(res: Int) = ContextCompat.getColor(activity, res)

    private fun ImageView.bitmap() = (drawable as? BitmapDrawable)?.bitmap

    /**
     * Reads the default colour of the GradientDrawable's colour state list; it throws if the
     * drawable is some other type or has no colour.
     */
    private fun ImageView.shapeColor() = (drawable as GradientDrawable).color!!.defaultColor

    @Test
    fun loadsAUrlCircularOverThePlaceholderAndFallsBackOnFailure() {
        val view = shown(ImageView(activity), 48, 48)
        val config = { url: String ->
            ImageLoader.ImageLoaderConfig(activity, url, imageView = view, placeHolder = R.drawable.ic_image_placeholder,
                fallback = R.drawable.bg_image_getter_error, isCircular = true)
        }
        var ready = false
        ImageLoader.loadImage(config(file("anna.png")), onReady = { ready = true })
        // Before the load completes, the view shows the placeholder shape, identified by its
        // colour.
        assertEquals(Color.parseColor("#CCCCCC"), view.shapeColor())
        waitUntil { view.bitmap() != null }
        assertTrue(ready)
        // Circular crop: the corner pixel (0, 0) is fully transparent, while the centre (24, 24)
        // of the 48 by 48 view is opaque.
        assertEquals(0, Color.alpha(view.bitmap()!!.getPixel(0, 0)))
        assertEquals(255, Color.alpha(view.bitmap()!!.getPixel(24, 24)))

        var failed = false
        // A missing file fails the load, calls onFailed and swaps in the fallback shape.
        ImageLoader.loadImage(config(file("missing.png")), onFailed = { failed = true })
        waitUntil { failed }
        assertEquals(Color.parseColor("#E57373"), view.shapeColor())
    }

    @Test
    fun heroImageShimmersOnGreyThenFillsTheViewCentreCropped() {
        val view = shown(ImageView(activity), 40, 20)
        ImageLoader.loadHeroImage(ImageLoader.HeroImageLoaderConfig(activity, file("anna.png"), view))
        // While loading, the hero view has a coloured background and a shimmer drawable.
        assertEquals(color(R.color.grey_96), (view.background as ColorDrawable).color)
        assertTrue(view.drawable is ShimmerDrawable)
        waitUntil { view.bitmap() != null }
        // The bitmap is exactly 40 by 20, filling the view with no letterbox.
        assertEquals(40 to 20, view.bitmap()!!.width to view.bitmap()!!.height)
    }

    @Test
    fun htmlImageGetterSwapsTheLoadedImageIntoTheText() {
        val text = shown(TextView(activity), 200, 100)
        // The two 24 arguments match the 24 by 24 bitmap asserted at the end.
        val getter = HtmlImageGetter(activity.lifecycleScope, activity.resources, Glide.with(activity), text, 24, 24, 4, false, null)
        text.text = Html.fromHtml("Hi <img src=\"${file("anna.png")}\">", Html.FROM_HTML_MODE_LEGACY, getter, null)
        // Html.fromHtml asks the getter for the img tag's drawable and wraps it in the single
        // ImageSpan; the test keeps that drawable to watch its delegate change.
        val holder = (text.text as Spanned).getSpans(0, text.length(), ImageSpan::class.java).single().drawable
            as HtmlImageGetter.DelegatingBitmapDrawable
        // Until the image arrives, the delegate is a shape with the same colour the fallback has
        // in the first test.
        assertEquals(Color.parseColor("#E57373"), (holder.delegate as GradientDrawable).color!!.defaultColor)
        waitUntil { holder.delegate is BitmapDrawable }
        val bitmap = (holder.delegate as BitmapDrawable).bitmap
        assertEquals(24 to 24, bitmap.width to bitmap.height)
        // The transparent corner pixel shows the inline image is cropped like the circular load.
        assertEquals(0, Color.alpha(bitmap.getPixel(0, 0)))
    }
}
