/*
 * A form element view that shows the images of a MultiImageFormElement as a horizontal paging
 * list, or an upload placeholder when there are none, and opens the image picker on tap. The init
 * block inflates the layout, looks up every required child and wires the list with a snap helper
 * and page indicator. bindElementData fills the description copies, aspect ratios, empty state and
 * count from the element data, then subscribes observers for add taps and for remove events from
 * the adapter. launchImagePicker stores an ImagePickerCallback in PendingCallbacks.callback before
 * showing the options fragment, and onPostBind sets it back to null.
 */
package multiimage

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textview.MaterialTextView
import com.norrovan.base.views.DescriptionTextView
import com.shoptalk.eu.mobile.R
import app.extensions.hide
import app.extensions.show
import uploadbinding.ImageUploadBinding
import app.formbuilder.ui.FormBuilderContract
import app.formbuilder.ui.FormElement
import app.formbuilder.ui.FormElementView
import formbuilder.MultiImageFormElement
import imageupload.ImageUploadOptions
import imageupload.ImageUploadOptionsFragment
import imageupload.PendingCallbacks
import imageupload.ImageUploadMode
import imageupload.Resolution
import ru.tinkoff.scrollingpagerindicator.RecyclerViewAttacher
import ru.tinkoff.scrollingpagerindicator.ScrollingPagerIndicator
import java.util.concurrent.TimeUnit
import app.copies.UiCopyKey
import androidx.viewbinding.ViewBindings
import com.jakewharton.rxbinding4.view.clicks
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.internal.functions.Functions
import io.reactivex.rxjava3.internal.observers.LambdaObserver

@SuppressLint("ViewConstructor")
internal class MultiImageFormView(
    context: Context,
    val fragmentManager: FragmentManager,
    val lifecycleScope: LifecycleCoroutineScope,
    formBuilderContract: FormBuilderContract,
) : FormElementView<FormElement>(context, formBuilderContract) {

    /**
     * The adapter adds its holders' close-tap subscriptions to the same form disposables used for
     * the bind observers.
     */
    val adapter: MultiImageAdapter = MultiImageAdapter(formBuilderContract.disposables())

    val addImageContainer: ConstraintLayout
    val addImageLayout: ConstraintLayout
    val labelTextbox: DescriptionTextView
    val descriptionText: MaterialTextView
    val topDescription: MaterialTextView
    val imagesRecycler: RecyclerView
    val errorText: AppCompatTextView
    val imageCountText: AppCompatTextView
    val uploadImageText: MaterialTextView
    val uploadImageIcon: ImageView
    val addImageIcon: ImageView
    val addMoreText: MaterialTextView
    val sideDivider: View
    val sideDividerPadding: View
    val pagerIndicator: ScrollingPagerIndicator
    /**
     * Clears the shared callback that launchImagePicker sets.
     */
    override fun onPostBind() {
        PendingCallbacks.callback = null
    }

    override fun bindElementData(formElement: FormElement) {
        // Any other FormElement type makes this cast throw ClassCastException.
        val element = formElement as MultiImageFormElement
        super.bindElementData(element)
        setLabel(labelTextbox, fragmentManager, lifecycleScope)
        val data = element.data
        val imageDimension = "${data.constraints.width} x ${data.constraints.height}"
        val recommendations: Resolution = data.constraints.recommended
        val sizeInKB: Long = data.constraints.maxSizeKb
        // Whole megabytes are shown when the limit divides by 1024: 2048 gives "2 MB", 1500 gives
        // "1500 KB", and 0 gives "0 MB".
        val size: String = if (sizeInKB % 1024 == 0L) {
            "${sizeInKB / 1024} MB"
        } else {
            "$sizeInKB KB"
        }
        // Arguments go in this order: ratio, dimensions, size; recommended 4 by 3, 800 by 600 and
        // 1024 KB give "4:3", "800 x 600" and "1 MB".
        val recommendedMessage = uiCopiesProvider.getCopy(
            key = UiCopyKey.IMAGE_DIMENSION_RECOMMENDED_MSG,
            args = *arrayOf(
                "${recommendations.x}:${recommendations.y}",
                imageDimension,
                size,
            )
        )
        descriptionText.text = recommendedMessage
        topDescription.text = recommendedMessage
        uploadImageText.text = uiCopiesProvider.getCopy(key = UiCopyKey.UPLOAD_IMAGE)
        addMoreText.text = uiCopiesProvider.getCopy(key = UiCopyKey.ADD_MORE)
        (imagesRecycler.layoutParams as ConstraintLayout.LayoutParams).dimensionRatio =
            "${recommendations.x}:${recommendations.y}"
        (addImageLayout.layoutParams as ConstraintLayout.LayoutParams).dimensionRatio =
            "${recommendations.x}:${recommendations.y}"
        // The count text is updated only when maxImages is set; with no images only the
        // placeholder state is applied.
        if (data.images.isEmpty()) {
            toggleEmptyState(element, true)
        } else {
            toggleEmptyState(element, false)
            adapter.submitList(data.imageItems())
            data.maxImages?.let { updateImageCount(it, data.images.size) }
        }
        // Every bind creates new observers for upload, add and remove, each added to the form's
        // disposables().
        val uploadDisposables = formBuilderContract.disposables()
        // The container and the upload layout each get an ImageUploadClick built from the same
        // arguments, so a tap on either is handled alike.
        val uploadObserver = LambdaObserver<Unit>(
            ImageUploadClick(
                this,
                element,
                recommendations
            ), Functions.ON_ERROR_MISSING, Functions.EMPTY_ACTION, Functions.emptyConsumer()
        )
        // Taps are limited to the first in each 500 ms window and delivered on the main thread.
        addImageContainer.clicks()
            .throttleFirst(500L, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(uploadObserver)
        uploadDisposables.add(uploadObserver)
        val addDisposables = formBuilderContract.disposables()
        val addObserver = LambdaObserver<Unit>(
            ImageUploadClick(
                this,
                element,
                recommendations
            ), Functions.ON_ERROR_MISSING, Functions.EMPTY_ACTION, Functions.emptyConsumer()
        )
        addImageLayout.clicks()
            .throttleFirst(500L, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(addObserver)
        addDisposables.add(addObserver)
        val removeDisposables = formBuilderContract.disposables()
        // ImageRemoveClick receives every ImageClickEvent pushed into the adapter's shared relay.
        val removeObserver = LambdaObserver<ImageClickEvent>(ImageRemoveClick(element, this), Functions.ON_ERROR_MISSING, Functions.EMPTY_ACTION, Functions.emptyConsumer())
        adapter.clicks.subscribe(removeObserver)
        removeDisposables.add(removeObserver)
        // The side divider and its padding are shown only for required elements.
        if (element.attributes().required){
            sideDivider.show()
            sideDividerPadding.show()
        }
        else{
            sideDivider.hide()
            sideDividerPadding.hide()
        }

    }

    /**
     * A non-empty value is shown as the error; null or an empty string hides the error text.
     */
    override fun onValueSet(value: String?) {
        if (!value.isNullOrEmpty()) {
            errorText.text = value
            errorText.show()
        } else {
            errorText.hide()
        }
    }

    fun launchImagePicker(element: MultiImageFormElement) {
        val imageCount = element.data.imageItems().size.toLong()
        val maxImages = element.data.maxImages
        // A null maxImages means no limit; with maxImages 5, five items open nothing while three
        // items open the picker.
        if (maxImages == null || imageCount != maxImages) {
            // Replaces any earlier pending callback, and is set before the fragment is shown.
            PendingCallbacks.callback = ImagePickerCallback(element, this@MultiImageFormView)
            // The fragment is shown with its class name as the tag.
            ImageUploadOptionsFragment.Factory.create(
                ImageUploadOptions(
                    null,
                    maxSizeKb = element.data.constraints.maxSizeKb,
                    null,
                    imageUploadType = ImageUploadMode.IMAGE,
                    category = "USER_INPUT",
                    title = element.uiCopiesProvider.getCopy(UiCopyKey.IMAGE_PICKER_SELECT_IMAGE)
                )
            ).show(fragmentManager, ImageUploadOptionsFragment::class.java.name)
        }
    }

    /**
     * Three of five gives "3 / 5" at full opacity; five of five dims the add-more text and icon to
     * half opacity.
     */
    fun updateImageCount(maxImages: Long, count: Int) {
        imageCountText.text = "$count / $maxImages"
        addMoreText.alpha = if (count.toLong() == maxImages) 0.5f else 1f
        addImageIcon.alpha = if (count.toLong() == maxImages) 0.5f else 1f
    }

    /**
     * The empty state shows only the placeholder; the filled state shows the list, indicator and
     * add-more controls, and the count only when maxImages is set.
     */
    fun toggleEmptyState(element: MultiImageFormElement, isEmpty: Boolean) {
        if (isEmpty) {
            imagesRecycler.hide()
            addImageLayout.show()
            addMoreText.hide()
            topDescription.hide()
            imageCountText.hide()
            pagerIndicator.hide()
            addImageIcon.hide()
        } else {
            imagesRecycler.show()
            addImageLayout.hide()
            addMoreText.show()
            topDescription.show()
            pagerIndicator.show()
            addImageIcon.show()
            element.data.maxImages
                ?.let { imageCountText.show() }
        }
        // Enabled state is set the same way in both states, from isRequiredAndEditable.
        uploadImageText.isEnabled = isRequiredAndEditable()
        addMoreText.isEnabled = isRequiredAndEditable()
        uploadImageIcon.isEnabled = isRequiredAndEditable()
        addImageIcon.isEnabled = isRequiredAndEditable()
    }

    companion object {
        const val defaultIndex: Int = 0
    }

    init {
        // The layout is inflated without attaching and then added, so it becomes a child of this
        // view.
        val root = LayoutInflater.from(context).inflate(R.layout.view_multi_image, this, false)
        addView(root)

        // Looks up a child of the inflated layout and fails with the id's name when it is missing
        @Suppress("UNCHECKED_CAST")
        fun <T : View> findRequiredView(id: Int): T {
            val found: View? = ViewBindings.findChildViewById(root, id)
            return found as T?
                ?: throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(id))
        }

        addImageContainer = findRequiredView(R.id.clAddImage)
        // The result is discarded; this only makes the view fail early when clMultiImage is
        // missing.
        findRequiredView<ConstraintLayout>(R.id.clMultiImage)
        addImageLayout = findRequiredView(R.id.clUploadImage)
        val ilAddImage = findRequiredView<View>(R.id.ilAddImage)
        // The included upload layout is bound separately and supplies uploadImageText and
        // uploadImageIcon.
        val addImageBinding = ImageUploadBinding.bind(ilAddImage)
        pagerIndicator = findRequiredView(R.id.indicator)

        addImageIcon = findRequiredView(R.id.ivAddImage)
        imagesRecycler = findRequiredView(R.id.rvImages)
        addMoreText = findRequiredView(R.id.tvAddImage)

        descriptionText = findRequiredView(R.id.tvDescription)
        errorText = findRequiredView(R.id.tvError)
        imageCountText = findRequiredView(R.id.tvImageCount)
        labelTextbox = findRequiredView(R.id.tvLabelTextbox)
        topDescription = findRequiredView(R.id.tvTopDescription)
        sideDivider = findRequiredView(R.id.viewSideDivider)
        sideDividerPadding = findRequiredView(R.id.viewSideDividerPadding)

        uploadImageText = addImageBinding.tvAddImage
        uploadImageIcon = addImageBinding.ivUploadImage
        imagesRecycler.context.let {
            // A horizontal layout manager with the PagerSnapHelper below scrolls one image per
            // page, and the indicator follows the list's position.
            imagesRecycler.layoutManager = LinearLayoutManager(it).apply {
                orientation = LinearLayoutManager.HORIZONTAL
            }
            imagesRecycler.adapter = adapter

        }
        val snapHelper = PagerSnapHelper()
        snapHelper.attachToRecyclerView(imagesRecycler)
        pagerIndicator.attachToPager(imagesRecycler, RecyclerViewAttacher())
    }
}
