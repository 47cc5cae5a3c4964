// Stand-in for StfalconImageViewer (com.github.stfalcon-studio:StfalconImageViewer, not served here): only
// what the app calls. A full-screen dialog that shows the first image through the caller's loader, with the
// caller's overlay view (its close button) on top; dismiss() closes it; a dismiss listener hears of every close.
package com.stfalcon.imageviewer

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import com.stfalcon.imageviewer.loader.ImageLoader

class StfalconImageViewer<T> private constructor(builder: Builder<T>) {
    private val dialog = Dialog(builder.context, android.R.style.Theme_Black_NoTitleBar_Fullscreen)

    init {
        val image = ImageView(builder.context).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
        builder.images.firstOrNull()?.let { builder.imageLoader.loadImage(image, it) }
        val content = FrameLayout(builder.context).apply {
            setBackgroundColor(Color.BLACK)
            addView(image, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            builder.overlayView?.let { addView(it) }
        }
        dialog.setContentView(content)
        dialog.setOnDismissListener { builder.dismissListener?.onDismiss() }
        if (!builder.hiddenStatusBar) dialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    fun show(): StfalconImageViewer<T> = apply { dialog.show() }

    fun dismiss() = dialog.dismiss()

    class Builder<T>(internal val context: Context, internal val images: List<T>, internal val imageLoader: ImageLoader<T>) {
        internal var overlayView: View? = null
        internal var hiddenStatusBar = true
        internal var dismissListener: OnDismissListener? = null

        fun withOverlayView(view: View?) = apply { overlayView = view }

        fun withHiddenStatusBar(value: Boolean) = apply { hiddenStatusBar = value }

        fun withDismissListener(listener: OnDismissListener) = apply { dismissListener = listener }

        fun build() = StfalconImageViewer(this)

        fun show(): StfalconImageViewer<T> = build().show()
    }
}

/** Told when the viewer closes, by its close button or by back. */
fun interface OnDismissListener {
    fun onDismiss()
}
