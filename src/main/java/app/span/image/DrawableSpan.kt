package app.span.image

import android.graphics.drawable.Drawable
import android.text.style.DynamicDrawableSpan

/** An inline image in a text, aligned by [verticalAlignment] (DynamicDrawableSpan.ALIGN_*). */
class DrawableSpan(private val image: Drawable, verticalAlignment: Int) : DynamicDrawableSpan(verticalAlignment) {
    override fun getDrawable(): Drawable = image
}
