/*
 * Shows a sheet for picking an image from the camera or gallery, picking a PDF, or removing the
 * current file, driven by an ImageUploadOptions parcel kept in the fragment arguments.
 * onCreateView picks a layout from the upload mode, and onViewCreated wires throttled click
 * streams; camera and gallery taps pass through a camera permission request into
 * onPermissionResult, which either offers the settings dialog or starts ImagePicker. Picker
 * results and PDF picks both arrive in onActivityResult. The shared PendingCallbacks fields hold
 * the remove and close callbacks: Factory clears them before a new sheet is made, and onDestroy
 * clears one and may invoke the other.
 */
package imageupload

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.core.os.bundleOf
import com.github.dhaval2404.imagepicker.ImagePicker
import com.github.dhaval2404.imagepicker.constant.ImageProvider
import androidx.lifecycle.lifecycleScope

import app.profile.OpenSettingsAction
import com.jakewharton.rxbinding4.view.clicks
import com.norrovan.base.databinding.DialogImageUploadOptionsBinding
import com.norrovan.base.permissions.PermissionState
import com.norrovan.core.platformutils.uiactionhelpers.FragmentActionErrorUiHelper
import com.norrovan.core.platformutils.uiactionhelpers.FragmentActionUiHelper
import com.shoptalk.eu.mobile.R

import app.dialogs.DialogStyles
import app.chooser.FileChooser
import app.copies.UiCopiesProvider
import app.copies.UiCopyKey
import app.permissions.PermissionResult
import app.ui.BaseActivity
import app.ui.BaseFragment
import app.screen.ScreenController
import app.uiactions.FragmentActionEvent
import app.uiactions.ErrorDisplayHost
import app.uiactions.ImageUploadContract
import app.viewbinding.viewBinding
import app.extensions.hide
import app.extensions.show
import app.extensions.showSettingsDialog

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import java.util.concurrent.TimeUnit

/**
 * Implements ImageUploadContract and ErrorDisplayHost by handing every call to the two helpers
 * below.
 */
internal class ImageUploadOptionsFragment : BaseFragment(), ImageUploadContract, ErrorDisplayHost {
    /**
     * Receives bindActionUi; it is dismissed when a picker starts and cleared when a pick ends
     * without success.
     */
    private val actionUiHelper: FragmentActionUiHelper = FragmentActionUiHelper()
    private val errorUiHelper: FragmentActionErrorUiHelper = FragmentActionErrorUiHelper()
    private val binding: DialogImageUploadOptionsBinding by viewBinding(DialogImageUploadOptionsBinding::bind)

    /**
     * Records whether the last permission result came from the camera tap (true) or the gallery
     * tap (false).
     */
    private var useCamera = false
    /**
     * While true, onDestroy skips the options check and does not invoke
     * PendingCallbacks.resultCallback.
     */
    private var pendingResult = false

    override val controller: ScreenController? get() = null

    /**
     * Registered as a field initializer so it exists before the fragment is created, as the
     * Activity Result API requires. It reshapes the picked Uri into the onActivityResult form:
     * request code 0, RESULT_OK when a Uri came back, and RESULT_CANCELED when it is null. The Uri
     * travels as the Intent data, so PDF and image picks share one handler.
     */
    private val pdfPickerLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        onActivityResult(
            0,
            if (uri != null) Activity.RESULT_OK else Activity.RESULT_CANCELED,
            Intent().setData(uri)
        )
    }


    /**
     * Has three outcomes: RESULT_OK passes the data to uploadPickedImage, RESULT_CANCELED only
     * clears the action UI, and any other code clears the action UI and shows the
     * IMAGE_PICK_FAILURE copy with an OK button.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK) {
            // Runs in lifecycleScope on the IO dispatcher, which keeps the upload off the main
            // thread and cancels it with the fragment's lifecycle.
            lifecycleScope.launch(Dispatchers.IO) {
                uploadPickedImage(data)
            }
        } else {
            if (resultCode == Activity.RESULT_CANCELED) {
                actionUiHelper.clear()
            } else {
                actionUiHelper.clear()
                val message = uiCopiesProvider[UiCopyKey.IMAGE_PICK_FAILURE]
                // Observable.never() as the hidden stream means the error UI is never told that
                // the fragment was hidden.
                showError(
                    this,
                    Observable.never(),
                    message,
                    uiCopiesProvider[UiCopyKey.OK],
                    onAction = null
                )
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        // Dependencies are injected before super.onCreate, so they are already set when the base
        // class's onCreate runs.
        injectDependencies()
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The parcel is looked up under the class name key that Factory.create writes. A missing
        // parcel throws IllegalStateException instead of inflating a layout.
        val name = ImageUploadOptions::class.java.name
        val args = arguments
        val options: ImageUploadOptions? = if (args != null && args.containsKey(name)) {
            requireArguments().getParcelable(name)
        } else {
            null
        }
        if (options == null) {
            throw IllegalStateException(
                "Parcel " + ImageUploadOptions::class.java.name + " not found in " + javaClass.name
            )
        }

        // IMAGE and IMAGE_AND_PDF share the options dialog layout. PDF inflates a separate layout,
        // and onViewCreated opens the PDF picker at once for that mode.
        return when (options.imageUploadType) {
            ImageUploadMode.IMAGE, ImageUploadMode.IMAGE_AND_PDF -> {
                inflater.inflate(R.layout.dialog_image_upload_options, container, false)
            }
            ImageUploadMode.PDF -> {
                inflater.inflate(R.layout.fragment_pdf_picker, container, false)
            }
        }
    }


    private fun onPermissionResult(permissions : List<PermissionResult>,
                                   useCamera: Boolean, options: ImageUploadOptions) {
        this.useCamera = useCamera
        // Any DENIED_NOT_SHOWN result leads to the settings dialog. An empty list, or a list where
        // every result is GRANTED, starts the picker. For example, [GRANTED, DENIED_NOT_SHOWN]
        // leads to the settings dialog, and any other mix does nothing.
        val marshmallowPermissionDenied =
            permissions.find { it.state == PermissionState.DENIED_NOT_SHOWN } != null
        val marshmallowPermissionGranted =
            permissions.isEmpty() || permissions.all { it.state == PermissionState.GRANTED }

        if (marshmallowPermissionDenied) {
            // The app's label is filled into the CAMERA_PERMISSION_MESSAGE_SETTINGS copy.
            val applicationName = requireContext().run {
                applicationInfo.loadLabel(packageManager)
            }
            showSettingsDialog(
                this, requireContext(),
                uiCopiesProvider[UiCopyKey.CAMERA_PERMISSION_MESSAGE_SETTINGS, applicationName],
                uiCopiesProvider[UiCopyKey.SETTINGS],
                uiCopiesProvider[UiCopyKey.CANCEL],
                true,
                DialogStyles.WARNING_SCROLL,
                DialogStyles.WARNING_SCROLL_CLICK_RIGHT,
                false,
                OpenSettingsAction(this),
                ImageUploadCancel(options)
            )
        } else if (marshmallowPermissionGranted) {
            // The action UI is dismissed before the picker opens. ImagePicker later reports back
            // through onActivityResult.
            actionUiHelper.dismiss()
            val builder = ImagePicker.with(this)
            if (useCamera) {
                builder.provider(ImageProvider.CAMERA)
            } else {
                builder.provider(ImageProvider.GALLERY)
            }
            // Crop is applied only when options.point is set, with its x and y passed straight to
            // crop.
            options.point?.let { point ->
                builder.crop(point.x, point.y)
            }
            // maxSizeKb is narrowed with toInt() before it reaches compress; it is skipped
            // entirely when null.
            options.maxSizeKb?.let { maxSize ->
                builder.compress(maxSize.toInt())
            }
            builder.start()
        }
    }

    override fun onDestroy() {
        // The remove callback is cleared on every destroy, so a later sheet cannot fire it.
        PendingCallbacks.dismissCallback = null
        // Unless pendingResult is set, the options parcel must still be present (otherwise this
        // throws), and then the result callback runs.
        if (!pendingResult) {
            val name = ImageUploadOptions::class.java.name
            val args = arguments
            val imageUploadOptions: ImageUploadOptions? = if (args != null && args.containsKey(name)) {
                requireArguments().getParcelable(name)
            } else {
                null
            }
            if (imageUploadOptions == null) {
                throw IllegalStateException(
                    "Parcel " + ImageUploadOptions::class.java.name + " not found in " + javaClass.name
                )
            }
            PendingCallbacks.resultCallback?.invoke()
        }
        super.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The action UI is bound with a stream that never emits events, plus the base class's
        // hiddenStateRelay.
        bindActionUi(
            this, uiCopiesProvider, Observable.never(),
            hiddenStateRelay
        )
        val name = ImageUploadOptions::class.java.name
        val args = arguments
        val options: ImageUploadOptions? = if (args != null && args.containsKey(name)) {
            requireArguments().getParcelable(name)
        } else {
            null
        }
        if (options == null) {
            throw IllegalStateException(
                "Parcel " + ImageUploadOptions::class.java.name + " not found in " +
                    ImageUploadOptionsFragment::class.java.name
            )
        }

        when (options.imageUploadType) {
            ImageUploadMode.IMAGE, ImageUploadMode.IMAGE_AND_PDF -> {
                // The host activity must be a BaseActivity, or this cast throws
                // ClassCastException.
                val permissionHelper = (activity as BaseActivity).permissionHelper
                // throttleFirst keeps only the first tap in each 500 ms window, so a double tap
                // opens a single request. Both the gallery and camera taps ask for the CAMERA
                // permission; only the flag passed on differs.
                disposables.add(
                    binding.updatePhoto.clicks()
                        .throttleFirst(500, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .compose(permissionHelper.request(Manifest.permission.CAMERA))
                        .subscribe { permissions ->
                            onPermissionResult(permissions, false, options)
                        }
                )
                disposables.add(
                    binding.camera.clicks()
                        .throttleFirst(500, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .compose(permissionHelper.request(Manifest.permission.CAMERA))
                        .subscribe { permissions ->
                            onPermissionResult(permissions, true, options)
                        }
                )

                // Launches the PDF picker and then dismisses the action UI. The result comes back
                // through pdfPickerLauncher.
                disposables.add(
                    binding.updatePdf.clicks()
                        .throttleFirst(500, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe {
                            pdfPickerLauncher.launch("application/pdf")
                            actionUiHelper.dismiss()
                        }
                )

                // The remove callback runs before the sheet is dismissed.
                disposables.add(
                    binding.removeFile.clicks()
                        .throttleFirst(500, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe {
                            PendingCallbacks.dismissCallback?.invoke()
                            dismiss()
                        }
                )

                // divider4 is set by both blocks, and the hasFile block runs last, so it decides
                // the divider. For example, IMAGE_AND_PDF with hasFile false shows updatePdf but
                // hides divider4.
                if (options.imageUploadType == ImageUploadMode.IMAGE_AND_PDF) {
                    binding.updatePdf.show()
                    binding.divider4.show()
                } else {
                    binding.updatePdf.hide()
                    binding.divider4.hide()
                }
                if (options.hasFile) {
                    binding.removeFile.show()
                    binding.divider4.show()
                } else {
                    binding.removeFile.hide()
                    binding.divider4.hide()
                }
                binding.tvUseCamera.text = uiCopiesProvider[UiCopyKey.USE_CAMERA]
                binding.tvUsePhotoAlbum.text = uiCopiesProvider[UiCopyKey.USE_PHOTO_ALBUM]
                // The title comes from the options; the other labels come from the copies
                // provider.
                binding.tvPickImageTitle.text = options.title
                binding.tvUsePdf.text = uiCopiesProvider[UiCopyKey.USE_PDF]
                binding.tvRemoveImage.text = uiCopiesProvider[UiCopyKey.REMOVE]
            }
            // In PDF mode no buttons are wired and the picker opens as soon as the view exists.
            ImageUploadMode.PDF -> {
                pdfPickerLauncher.launch("application/pdf")
            }
        }
    }

    /**
     * Returns null, so this fragment offers no FileChooser.
     */
    override fun getFileChooser(): FileChooser? {
        return null
    }

    /**
     * Forwards to actionUiHelper unchanged.
     */
    override fun bindActionUi(
        fragment: Fragment,
        uiCopiesProvider: UiCopiesProvider?,
        observable: Observable<FragmentActionEvent>,
        hiddenFragmentObservable: Observable<Boolean>?
    ) {
        actionUiHelper.bindActionUi(fragment,
            uiCopiesProvider,
            observable,
            hiddenFragmentObservable)
    }

    /**
     * Forwards to errorUiHelper unchanged.
     */
    override fun showError(
        fragment: Fragment,
        hiddenFragmentObservable: Observable<Boolean>,
        errorMessage: CharSequence,
        actionButtonCopyText: String,
        onAction: (() -> Unit)?
    ) {
        errorUiHelper.showError(fragment,
            hiddenFragmentObservable,
            errorMessage,
            actionButtonCopyText,
            onAction)
    }

    /**
     * Stores the options in the arguments under the class name key, which onCreateView,
     * onViewCreated and onDestroy read back.
     */
    object Factory {
        /** A new sheet starts without the remove and close callbacks of an earlier opener. */
        fun create(options: ImageUploadOptions): ImageUploadOptionsFragment {
            PendingCallbacks.dismissCallback = null
            PendingCallbacks.resultCallback = null
            return ImageUploadOptionsFragment().apply { arguments = bundleOf(ImageUploadOptions::class.java.name to options) }
        }
    }

    companion object
}
