/*
 * Shows a single-image upload field. When the element has no upload yet it shows an upload
 * placeholder; once it has one it shows the uploaded image with a close button. The constructor
 * inflates view_single_image and finds its children, including the icon and text of the embedded
 * upload layout. bindElementData fills in the label and the recommended-size text, sets the aspect
 * ratio of both containers, chooses the upload state and subscribes to clicks. Debounced taps on
 * the image area and on the close button go to ImageUploadClickAction and ImageRemoveClickAction,
 * each created with the element and this view. onValueSet shows or hides the error message, and
 * onPostBind resets the shared PendingCallbacks callback.
 */
package app.form.views

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleCoroutineScope
import app.formbuilder.ui.FormBuilderContract
import app.formbuilder.ui.FormElement
import app.formbuilder.ui.FormElementView
import app.formbuilder.ui.ImageFormElement
import androidx.viewbinding.ViewBindings
import com.google.android.material.textview.MaterialTextView
import com.norrovan.base.views.DescriptionTextView
import com.shoptalk.eu.mobile.R
import app.copies.UiCopyKey
import app.extensions.hide
import app.extensions.show
import io.reactivex.rxjava3.internal.functions.Functions
import imageupload.PendingCallbacks
import imageloader.ImageLoader
import io.reactivex.rxjava3.internal.observers.LambdaObserver
import com.jakewharton.rxbinding4.view.clicks
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import uploadbinding.ImageUploadBinding
import java.util.concurrent.TimeUnit

@SuppressLint("ViewConstructor")
class ImageFormView(
    context: Context,
    private val fragmentManager: FragmentManager,
    private val lifecycleScope: LifecycleCoroutineScope,
    formBuilderContract: FormBuilderContract,
) : FormElementView<FormElement>(
    context = context,
    formBuilderContract = formBuilderContract,
) {

    private val label: DescriptionTextView
    private val descriptionText: MaterialTextView
    private val singleImageContainer: ConstraintLayout
    private val imageContainer: ConstraintLayout
    private val uploadContainer: ConstraintLayout
    private val imageView: ImageView
    private val closeButton: ImageView
    private val brokenImageIcon: ImageView
    private val errorText: AppCompatTextView
    private val uploadIcon: ImageView
    private val addImageText: MaterialTextView
    private val sideDivider: View
    private val sidePaddingDivider: View

    init {

        val view = LayoutInflater.from(context).inflate(R.layout.view_single_image, this, false)
        this.addView(view)

        // Finds a child of the inflated layout and fails when the layout lacks it
        fun requireChild(id: Int): View =
            ViewBindings.findChildViewById<View>(view, id)
                ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))

        this.imageContainer = requireChild(R.id.clImage) as ConstraintLayout
        this.singleImageContainer = requireChild(R.id.clSingleImage) as ConstraintLayout
        this.uploadContainer = requireChild(R.id.clUploadImage) as ConstraintLayout
        requireChild(R.id.cvImage) as CardView
        // ImageUploadBinding binds the included upload layout, so its icon and text can be picked
        // up at the end of init.
        val addImageBinding = ImageUploadBinding.bind(requireChild(R.id.ilAddImage))
        requireChild(R.id.ivAsteric) as AppCompatImageView
        this.brokenImageIcon = requireChild(R.id.ivBrokenImageError) as ImageView
        this.closeButton = requireChild(R.id.ivClose) as ImageView
        this.imageView = requireChild(R.id.ivImage) as ImageView
        // The layout's root has to be a ConstraintLayout
        view as ConstraintLayout
        this.descriptionText = requireChild(R.id.tvDescription) as MaterialTextView
        this.errorText = requireChild(R.id.tvError) as AppCompatTextView
        this.label = requireChild(R.id.tvLabelTextbox) as DescriptionTextView
        this.sideDivider = requireChild(R.id.viewSideDivider)
        this.sidePaddingDivider = requireChild(R.id.viewSideDividerPadding)
        this.uploadIcon = addImageBinding.ivUploadImage
        this.addImageText = addImageBinding.tvAddImage
    }

    /**
     * This clears the shared PendingCallbacks.callback after every bind, for all users of that callback.
     */
    override fun onPostBind() {
        PendingCallbacks.callback = null
    }

    override fun bindElementData(formElement: FormElement) {
        // The cast throws ClassCastException if this view is bound to anything other than an
        // ImageFormElement.
        val imageFormElement = formElement as ImageFormElement
        super.bindElementData(imageFormElement)

        setLabel(label, fragmentManager, lifecycleScope)

        // The measurement is built as "width x height"; for example, a width of 1200 and a height
        // of 800 give "1200 x 800".
        val imageMeasurement = "${imageFormElement.imageState().info.width} x ${imageFormElement.imageState().info.height}"
        val imageRatio = imageFormElement.imageState().info.ratio
        // A size divisible by 1024 is divided by 1024 and labelled MB; any other size is shown
        // unchanged and labelled KB. For example, 2048 gives "2 MB", 1500 gives "1500 KB" and 0
        // gives "0 MB".
        val imageSize = if (imageFormElement.imageState().info.size % 1024 == 0L) {
            "${imageFormElement.imageState().info.size / 1024} MB"
        } else {
            "${imageFormElement.imageState().info.size} KB"
        }

        // The ratio is formatted as x:y, so a ratio of 16 and 9 passes "16:9" into the
        // recommended-dimension copy along with the measurement and size strings. The same x:y
        // string is then used as the dimension ratio of both the image and upload containers.
        descriptionText.text = uiCopiesProvider.getCopy(
            UiCopyKey.IMAGE_DIMENSION_RECOMMENDED_MSG,
            "${imageRatio.x}:${imageRatio.y}",
            imageMeasurement,
            imageSize
        )

        addImageText.text = uiCopiesProvider.getCopy(
            UiCopyKey.UPLOAD_IMAGE
        )

        (imageContainer.layoutParams as ConstraintLayout.LayoutParams).dimensionRatio = "${imageRatio.x}:${imageRatio.y}"
        (uploadContainer.layoutParams as ConstraintLayout.LayoutParams).dimensionRatio = "${imageRatio.x}:${imageRatio.y}"

        //If there is no uploaded context show the upload view
        when (imageFormElement.imageState().uploadResponse) {
            null -> setUploadState(shouldShowUploadView = true)
            else -> {
                setUploadState(shouldShowUploadView = false)
                // imageState() is read again instead of being smart-cast, because Kotlin cannot
                // smart-cast the result of a call chain. The let only loads when this second read
                // is non-null.
                imageFormElement.imageState().uploadResponse?.let { loadImage(it.resourceUri) }
            }
        }

        // Each bind subscribes a new observer to the image area and adds it to the contract's
        // disposables. Taps are debounced by 500 ms and delivered on the main thread.
        val uploadDisposables = formBuilderContract.disposables()
        val uploadClicks = singleImageContainer.clicks()
            .debounce(500L, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
        // The action captures the element and this view and runs once for each debounced tap on
        // the image area.
        val uploadAction = ImageUploadClickAction(imageFormElement, this)
        val uploadObserver = LambdaObserver<Unit>({ uploadAction(it) }, Functions.ON_ERROR_MISSING, Functions.EMPTY_ACTION, Functions.emptyConsumer())
        uploadClicks.subscribe(uploadObserver)
        uploadDisposables.add(uploadObserver)

        val removeDisposables = formBuilderContract.disposables()
        val removeClicks = closeButton.clicks()
            .debounce(500L, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
        // A debounced tap on the close button goes to ImageRemoveClickAction with the same element
        // and view, using the same 500 ms debounce and main-thread delivery.
        val removeAction = ImageRemoveClickAction(imageFormElement, this)
        val removeObserver = LambdaObserver<Unit>({ removeAction(it) }, Functions.ON_ERROR_MISSING, Functions.EMPTY_ACTION, Functions.emptyConsumer())
        removeClicks.subscribe(removeObserver)
        removeDisposables.add(removeObserver)

        // Any value other than true hides both required-side dividers.
        when (imageFormElement.attributes().required) {
            true -> {
                sideDivider.show()
                sidePaddingDivider.show()
            }
            else -> {
                sideDivider.hide()
                sidePaddingDivider.hide()
            }
        }

    }

    /**
     * A null or empty value hides the error with hide(), so it takes no space.
     */
    override fun onValueSet(value: String?) {
        errorText.apply {
            if (value.isNullOrEmpty()) {
                hide()
            } else {
                // The text is set before show(), so the view never appears with the previous
                // message.
                text = value
                show()
            }
        }

    }

    /**
     * The possibly null URL, the image view and that view's context are handed to the hero-image
     * loader, which puts the image into imageView.
     */
    fun loadImage(url: String?) {
        val context = imageView.context
        ImageLoader.loadHeroImage(ImageLoader.HeroImageLoaderConfig(context, url, imageView))
    }

    /**
     * The close button is shown only together with the image, never with the upload view. In both
     * states, the upload text and icon are enabled according to isRequiredAndEditable. The
     * broken-image icon is hidden on every call, so anything that needs it must show it after
     * calling this.
     */
    fun setUploadState(shouldShowUploadView: Boolean) {
        if (shouldShowUploadView) {
            imageContainer.hide()
            uploadContainer.show()
            closeButton.hide()
        } else {
            imageContainer.show()
            uploadContainer.hide()
            closeButton.show()
        }
        addImageText.isEnabled = isRequiredAndEditable()
        uploadIcon.isEnabled = isRequiredAndEditable()
        brokenImageIcon.hide()
    }

    companion object {
        const val placeholder = 0
    }

}
