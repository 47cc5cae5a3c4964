/*
 * Opens a full-screen image viewer for an element's images and wires a close button in an overlay
 * to dismiss it. As a (Unit) -> Unit function it can be passed straight to a click observer and
 * runs once per debounced tap. Nothing happens when the element's viewer data is null. An empty
 * image list still builds the viewer, but logs a warning instead of showing it.
 */
package app.form.views

import android.util.Log
import android.view.LayoutInflater
import app.formbuilder.ui.FormElementView
import app.formbuilder.ui.ImageViewerState
import com.shoptalk.eu.mobile.R
import io.reactivex.rxjava3.internal.functions.Functions
import imageviewer.ViewerImageLoader
import io.reactivex.rxjava3.internal.observers.LambdaObserver
import com.jakewharton.rxbinding4.view.clicks
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import com.stfalcon.imageviewer.StfalconImageViewer
import imageviewer.ImageViewerOverlayBinding
import viewerholder.ViewerHolder
import java.util.concurrent.TimeUnit

class ImageViewerClickAction(
    private val formElement: ImageViewerState,
    private val host: FormElementView<*>
) : (Unit) -> Unit {
    override fun invoke(unit: Unit) {
        formElement.viewerState().data?.let { data ->

            val binding = ImageViewerOverlayBinding.inflate(LayoutInflater.from(host.context), host)
            val images = data.images.toList()

            // The overlay supplies the close button, and the status bar stays visible while the
            // viewer is open.
            val config = StfalconImageViewer.Builder(host.context, images, ViewerImageLoader()).apply {
                withOverlayView(binding.root)
                withHiddenStatusBar(false)
            }

            val context = host.context
            // The holder gives the close observer below a reference to the built viewer, which it
            // reads when the tap arrives.
            val holder = ViewerHolder().apply {
                viewer = config.build().apply {
                    if (!images.isEmpty()) {
                        show()
                    } else {
                        Log.w(context.getString(R.string.library_name), "Images list cannot be empty! Viewer ignored.")
                    }
                }
            }

            // Each invocation adds a new close subscription to the host contract's disposables,
            // debounced by 500 ms and delivered on the main thread.
            val disposables = host.formBuilderContract.disposables()
            val closeClicks = binding.ivCloseImageView.clicks()
                .debounce(500L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
            val closeObserver = LambdaObserver<Unit>({ holder.viewer?.dismiss() }, Functions.ON_ERROR_MISSING, Functions.EMPTY_ACTION, Functions.emptyConsumer())
            closeClicks.subscribe(closeObserver)
            disposables.add(closeObserver)
        }

    }

}
