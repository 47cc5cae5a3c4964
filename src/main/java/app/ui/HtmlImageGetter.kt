/*
 * Supplies images for Html-parsed text. getDrawable returns a fixed-size holder at once, showing a
 * placeholder, and loads the real bitmap through Glide on the IO dispatcher. When the load
 * finishes, the holder's delegate is swapped to the bitmap and the TextView's text is set again on
 * the main thread so it redraws.
 */
package app.ui

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.text.Html
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.load.resource.bitmap.FitCenter
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.shoptalk.eu.mobile.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HtmlImageGetter(
  private val scope: CoroutineScope,
  private val resources: Resources,
  private val requestManager: RequestManager,
  private val textView: TextView,
  private val width: Int,
  private val height: Int,
  private val radius: Int,
  private val circleCrop: Boolean,
  private val placeholder: Drawable?,
) : Html.ImageGetter {
  override fun getDrawable(url: String): Drawable {
    val drawableHolder = DelegatingBitmapDrawable(resources, null)
    // The supplied placeholder is used only for the url placeholder; every other url starts with
    // the error drawable.
    val placeholderDrawable = if (url == "placeholder" && placeholder != null) placeholder
    else ContextCompat.getDrawable(textView.context, R.drawable.bg_image_getter_error)!!

    placeholderDrawable.setBounds(0, 0, width, height)
    drawableHolder.delegate = placeholderDrawable
    drawableHolder.setBounds(0, 0, width, height)
    // Re-assigning the text makes the view redraw with the holder's bounds.
    textView.text = textView.text

    // FitCenter runs first, then either a circle crop or corners rounded by radius.
    val transformation = if (circleCrop) CircleCrop() else RoundedCorners(radius)

    scope. launch(Dispatchers.IO) {
      try {
        // get() blocks until Glide finishes, which is why this runs on Dispatchers.IO; override
        // caps the decoded size at width by height.
        val result = requestManager.asBitmap().apply(RequestOptions().override(width, height)).load(url)
          .transform(FitCenter(), transformation).submit().get()
        val drawable = BitmapDrawable(resources, result)
        drawable.setBounds(0, 0, width, height)
        drawableHolder.delegate = drawable
        drawableHolder.setBounds(0, 0, width, height)
        withContext(Dispatchers.Main.immediate) {
          // setting the text again makes the view pick up the loaded image
          textView.text = textView.text
        }
      } catch (t: Throwable) {
        // a failed load keeps the placeholder
      }
    }
    return drawableHolder
  }

  // Draws whatever drawable is currently set, so the image can be swapped in after loading.
  class DelegatingBitmapDrawable(resources: Resources, bitmap: Bitmap?) :
    BitmapDrawable(resources, bitmap) {
    var delegate: Drawable? = null
    override fun draw(canvas: Canvas) {
      delegate?.draw(canvas)
    }
  }

}
