package app.form.views

import android.util.Log
import android.view.LayoutInflater
import app.formbuilder.ui.ImageViewerState
import com.shoptalk.eu.mobile.R
import disposables.DisposableUtils
import functions.RxFunctions
import loader.ViewInflater
import observers.CallbackObserver
import rxview.clicks
import schedulers.UiSchedulers
import viewer.ImageViewer
import viewerbinding.ImageViewerBinding
import viewerconfig.ImageViewerConfig
import viewerholder.ViewerHolder
import java.util.concurrent.TimeUnit

/**
 * Runs as a click callback and does nothing when the viewer state has no data.
 */
class ImageViewerClickAction(
    private val formElement: ImageViewerState,
    private val host: FormFragment
) : (Unit) -> Unit {
    override fun invoke(p1: Unit) {
        formElement.viewerState().data?.let { data ->

            val binding = ImageViewerBinding.inflate(LayoutInflater.from(host.context), host)
            val images = data.images.toList()

            val config = ImageViewerConfig(images, ViewInflater()).apply {
                view = binding.root
                isOverlay = false
            }

            val context = host.activityContext
            val holder = ViewerHolder().apply {
                viewer = ImageViewer(context, config).apply {
                    // The dialog is shown only for a non-empty image list. Otherwise a warning is
                    // logged and the holder keeps a viewer that was never shown.
                    if (!images.isEmpty()) {
                        showing = true
                        dialog.show()
                    } else {
                        Log.w(context.getString(R.string.library_name), "Images list cannot be empty! Viewer ignored.")
                    }
                }
            }

            val disposables = host.formBuilderContract.disposables()
            // Close taps within 500 ms of each other collapse into one dismiss. Debounce emits off
            // the main thread, so observeOn brings the dismiss back to it.
            val closeClicks = binding.ivCloseImageView.clicks()
                .debounce(500L, TimeUnit.MILLISECONDS)
                .observeOn(UiSchedulers.mainThread())
            // The dismiss goes through holder.viewer, so it does nothing while the viewer is null.
            val closeObserver = CallbackObserver<Unit>({ holder.viewer?.dismiss() }, RxFunctions.onErrorMissing)
            closeClicks.subscribe(closeObserver)
            DisposableUtils.add(disposables, closeObserver)
        }

    }

}
