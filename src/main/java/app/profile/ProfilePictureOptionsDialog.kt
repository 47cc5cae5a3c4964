/*
 * Shows a picture options screen with four actions: take a photo, pick one from the album, remove
 * the current photo, or cancel. Button taps are throttled and passed through a camera permission
 * request. They then either start the image picker or offer a settings prompt. The picker's result
 * returns through onActivityResult, which resolves an image Uri and launches an upload in a
 * coroutine. The view model's photo and update states drive a shared progress dialog, error
 * messages and closing the screen, and the click subscriptions are held in disposables.
 */
package app.profile

import android.Manifest
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.copies.UiCopyKey
import app.dialogs.DialogStyles
import app.host.ToolbarHost
import app.permissions.PermissionRequester
import app.permissions.PermissionResult
import app.screen.ScreenController
import app.toolbar.ToolbarConfig
import app.ui.BaseActivity
import app.ui.BaseFragment
import app.util.DialogUtils
import app.views.ViewVisibility
import com.bumptech.glide.Glide
import com.github.dhaval2404.imagepicker.ImagePicker
import com.github.dhaval2404.imagepicker.constant.ImageProvider
import com.jakewharton.rxbinding4.view.clicks
import com.norrovan.base.permissions.PermissionState
import com.norrovan.core.platformutils.uiactionhelpers.FragmentActionErrorUiHelper
import app.viewbinding.viewBinding
import com.norrovan.dashboard.databinding.DialogProfilePictureOptionsBinding
import com.shoptalk.eu.mobile.R
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch

class ProfilePictureOptionsDialog : BaseFragment(), ToolbarHost {

    /**
     * Every error shown by this fragment goes through this helper via the showError override.
     */
    private val errorHelper =
        FragmentActionErrorUiHelper()
    /**
     * Holds the last progress dialog created by showProgressDialog, which replaces it on each
     * loading state; the success and failure branches dismiss it. It is null until the first
     * loading state.
     */
    private var progressDialog: Dialog? = null
    internal val viewModel: ProfilePictureOptionsViewModel by viewModelLazy(ProfilePictureOptionsViewModel::class.java)
    /**
     * The binding is built from the fragment's inflated view through ProfilePictureOptionsBinder.
     */
    private val binding by viewBinding(ProfilePictureOptionsBinder)

    /**
     * On RESULT_OK the chosen image is resolved and uploaded. RESULT_CANCELED does nothing. Any
     * other result code shows the photo update failure message with an OK button and no retry.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            val targetUri: Uri?
            // Getting target image path from response

            targetUri = if (data != null && data.data != null && data.action != MediaStore.ACTION_IMAGE_CAPTURE) {
                data.data
            } else {
                // externalCacheDir can be null when external storage is unavailable, which leaves
                // targetUri null.
                requireContext().externalCacheDir?.let {
                    Uri.fromFile(
                        File(
                            it.path,
                            "image_upload.jpeg"
                        )
                    )
                }
            }

            // Without a Uri there is nothing to upload, so the result is dropped without any
            // message.
            if (targetUri == null) return

            // The upload runs in the fragment's lifecycleScope, so it is cancelled if the
            // fragment's lifecycle is destroyed.
            lifecycleScope.launch {
                uploadPhoto(requireActivity(), targetUri, targetUri)
            }

        } else if (resultCode != RESULT_CANCELED) {
            showError(
                fragment = this, hiddenFragmentObservable = Observable.never(), errorMessage = uiCopiesProvider.getCopy(
                    UiCopyKey.PROFILE_PHOTO_UPDATE_FAILURE
                ), actionButtonCopyText = uiCopiesProvider.getCopy(
                    UiCopyKey.OK
                ), retryLambda = null
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection happens before super.onCreate so injected members exist before the base
        // class's onCreate runs.
        injectDependencies()
        super.onCreate(savedInstanceState)
    }

    override fun showError(fragment: Fragment, hiddenFragmentObservable: Observable<Boolean>, errorMessage: CharSequence,
                           actionButtonCopyText: String, retryLambda: (() -> Unit)?) {
        errorHelper.showError(
            fragment,
            hiddenFragmentObservable,
            errorMessage,
            actionButtonCopyText,
            retryLambda
        )
    }

    /**
     * No toolbar configuration and no screen controller are supplied for this screen.
     */
    override fun getToolbarConfig(): ToolbarConfig? {
        return null
    }

    override val controller: ScreenController? get() = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.dialog_profile_picture_options, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // On Loaded, the URL is only preloaded through Glide, with PhotoLoadListener receiving the
        // outcome. On Failed, the progress dialog is dismissed and the state's message is shown.
        // On Loading, a progress dialog is shown.
        viewModel.photoState().observe(viewLifecycleOwner) { state ->
            when (state) {
                is ProfilePictureState.Loaded -> {
                    Glide.with(requireContext()).load(state.url)
                        .listener(PhotoLoadListener(this))
                        .preload()
                }
                is ProfilePictureState.Failed -> {
                    progressDialog?.dismiss()
                    showError(
                        fragment = this, hiddenFragmentObservable = Observable.never(), errorMessage = state.message, actionButtonCopyText = uiCopiesProvider.getCopy(
                            UiCopyKey.OK
                        ), retryLambda = null
                    )
                }

                is ProfilePictureState.Loading -> {
                    showProgressDialog(this)
                }
            }
        }

        // On Success, the progress dialog is dismissed and the screen closes. On Failed, the error
        // is shown before the dialog is dismissed. On Loading, the progress dialog is shown.
        viewModel.updateState().observe(viewLifecycleOwner) { state ->
            when (state) {
                ProfileUpdateState.Success -> {
                    progressDialog?.dismiss()
                    closeScreen()
                }
                is ProfileUpdateState.Failed ->  {
                    showError(
                        fragment = this, hiddenFragmentObservable = Observable.never(), errorMessage = state.message, actionButtonCopyText = uiCopiesProvider.getCopy(
                            UiCopyKey.OK
                        ), retryLambda = null
                    )

                    progressDialog?.dismiss()
                }
                ProfileUpdateState.Loading -> {
                    showProgressDialog(this)
                }
            }
        }
        // The host activity must be a BaseActivity; any other host throws ClassCastException at
        // this cast.
        val permissionHelper = (activity as BaseActivity).permissionHelper
        // Only the first camera tap in each 500 ms window passes. It is flatMapped through a
        // CAMERA permission request, and the resulting list decides between the picker and the
        // settings prompt.
        disposables.add(
            binding.camera.clicks().throttleFirst(
                500L,
                TimeUnit.MILLISECONDS
            ).observeOn(AndroidSchedulers.mainThread())
                .flatMap(
                    PermissionRequester(
                        permissionHelper,
                        arrayOf(Manifest.permission.CAMERA)
                    )
                )
                .subscribe {
                    handlePhotoPermissions(this@ProfilePictureOptionsDialog, it, true)
                }
        )

        // The album button uses the same throttled CAMERA permission flow but passes
        // shouldUseCamera false, so the picker opens on the gallery provider.
        disposables.add(
            binding.updatePhoto.clicks().throttleFirst(
                500L,
                TimeUnit.MILLISECONDS
            ).observeOn(AndroidSchedulers.mainThread())
                .flatMap(
                    PermissionRequester(
                        permissionHelper,
                        arrayOf(Manifest.permission.CAMERA)
                    )
                )
                .subscribe {
                    handlePhotoPermissions(this@ProfilePictureOptionsDialog, it, false)
                }
        )

        // Delete asks for no permission and hands straight to the view model.
        disposables.add(
            binding.deletePhoto.clicks().throttleFirst(
                500L,
                TimeUnit.MILLISECONDS
            ).observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    viewModel.deletePhoto()
                }
        )

        disposables.add(
            binding.cancel.clicks().throttleFirst(500L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    closeScreen()
                }
        )

        // hasPhoto may return null. Only an explicit true shows the remove option; null and false
        // both hide it.
        if (viewModel.hasPhoto() == true) {
            ViewVisibility.show(
                binding.deletePhoto
            )
        } else {
            ViewVisibility.hide(
                binding.deletePhoto
            )
        }

        // All four labels come from the copies provider rather than from layout strings.
        binding.tvCancel.text = uiCopiesProvider.getCopy(
            UiCopyKey.CANCEL
        )
        binding.tvUseCamera.text = uiCopiesProvider.getCopy(
            UiCopyKey.USE_CAMERA
        )
        binding.tvUsePhotoAlbum.text = uiCopiesProvider.getCopy(
            UiCopyKey.USE_PHOTO_ALBUM
        )
        binding.tvRemoveImage.text = uiCopiesProvider.getCopy(
            UiCopyKey.REMOVE_IMAGE
        )
    }



    companion object {
        /**
         * Handles the list of permission results. If any result is DENIED_NOT_SHOWN, a dialog
         * offers to open settings. If the list is empty or every result is GRANTED, the image
         * picker starts. Any other mix, such as a single result in some other state, matches
         * neither branch and nothing happens.
         */
        private fun handlePhotoPermissions(
            fragment: ProfilePictureOptionsDialog,
            permissions: List<PermissionResult>,
            shouldUseCamera: Boolean
        ) {
            val deniedBlocked = permissions.any {
                it.state == PermissionState.DENIED_NOT_SHOWN
            }
            // An empty result list counts as granted.
            val allGranted =
                permissions.isEmpty() || permissions.all { it.state == PermissionState.GRANTED }
            when {
                // This check comes first, so a list holding both a GRANTED and a DENIED_NOT_SHOWN
                // result shows the settings dialog, not the picker.
                deniedBlocked -> {
                    val context = fragment.requireContext()
                    // The app's label fills the placeholder in the settings message.
                    val appName = fragment.requireContext().applicationInfo.loadLabel(
                        fragment.requireContext().packageManager
                    )
                    // The dialog can be cancelled; its positive button runs OpenSettingsAction for
                    // this fragment.
                    DialogUtils.showTwoButtonDialog(
                        fragment,
                        context = context,
                        message = fragment.uiCopiesProvider.getCopy(
                            UiCopyKey.CAMERA_PERMISSION_MESSAGE_SETTINGS,
                            appName
                        ),
                        positiveText = fragment.uiCopiesProvider.getCopy(
                            UiCopyKey.SETTINGS
                        ),
                        negativeText = fragment.uiCopiesProvider.getCopy(UiCopyKey.CANCEL),
                        cancelable = true,
                        positiveStyle = DialogStyles.POSITIVE,
                        negativeStyle = DialogStyles.NEGATIVE,
                        false,
                        onPositiveClick = OpenSettingsAction(fragment)
                    )
                }

                // The picker crops to a square, compresses to about 512 KB and limits the
                // resolution to 520 by 520 before returning through onActivityResult.
                allGranted -> {
                    // start picker to get image for cropping
                    ImagePicker.with(fragment)
                        .apply {
                            // shouldUseCamera picks the camera provider; false picks the gallery
                            // provider.
                            if (shouldUseCamera) {
                                provider(ImageProvider.CAMERA)
                            } else {
                                provider(ImageProvider.GALLERY)
                            }
                        }
                        .cropSquare()
                        .compress(512)
                        .maxResultSize(520, 520)    //Final image resolution will be less than 520 x 520
                        .start()
                }
            }
        }

        /**
         * Each call creates a new non-cancelable dialog on the activity, using the progress layout
         * and a transparent window background. It stores the dialog in progressDialog so the state
         * observers can dismiss it, then shows it.
         */
        private fun showProgressDialog(fragment: ProfilePictureOptionsDialog) {
            fragment.progressDialog = Dialog(fragment.requireActivity())
            fragment.progressDialog?.setContentView(R.layout.progress_dialog)
            fragment.progressDialog?.setCancelable(false)
            fragment.progressDialog?.window?.setBackgroundDrawable(
                ColorDrawable(
                    Color.TRANSPARENT
                )
            )
            fragment.progressDialog?.show()
        }
    }

    /**
     * Function object passed to viewBinding that binds the fragment's view to the generated
     * binding class.
     */
    private object ProfilePictureOptionsBinder :
        (View) -> DialogProfilePictureOptionsBinding {

        override fun invoke(view: View): DialogProfilePictureOptionsBinding {
            return DialogProfilePictureOptionsBinding.bind(view)
        }
    }
}
