/*
 * Shows one activity's details and lets the user pick a time slot, tick an agreement, confirm with
 * Done or remove the activity, all driven by a TimeSlotSelectViewModel built from the fragment
 * arguments. onViewCreated binds the layout and sets fixed copies. It then launches
 * lifecycle-bound collectors that draw each Content state and react to the view model's one-off
 * events: going back, dialogs, the agreement hint and image previews. Clicks from buttons and both
 * adapters are turned into Rx subscriptions that call view model methods. These subscriptions
 * share the inherited disposables container, and viewModel.start() runs only after every collector
 * and subscription is registered.
 */
package activity.selection

import app.uiactions.FragmentActionUi
import app.uiactions.FragmentActionEvent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import imageviewer.ViewerImageLoader
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import assets.AssetClickEvent
import assets.AssetsAdapter
import com.google.android.flexbox.FlexboxLayoutManager
import app.ui.BaseFragment
import com.jakewharton.rxbinding4.view.clicks
import com.norrovan.core.platformutils.uiactionhelpers.FragmentActionUiHelper
import com.shoptalk.eu.mobile.R
import com.stfalcon.imageviewer.StfalconImageViewer
import app.dialogs.DialogStyles
import app.args.ScreenArgs
import copies.AssociatedProgramCopy
import databinding.FragmentAssociatedProgramTimeSlotSelectBinding
import app.ui.ViewModelFactory
import app.extensions.disable
import app.extensions.enable
import app.extensions.hide
import app.extensions.show
import app.extensions.showConfirmationDialog
import app.extensions.showMessageDialog
import imageloader.ImageLoader
import imageviewer.ImageViewerOverlayBinding
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.kotlin.plusAssign
import java.util.ArrayDeque
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import kotlinx.coroutines.launch
import navigation.TimeSlotSelectArgs
import spannable.SpannableBuilder
import spannable.SpannableTextBuilder
import timeslot.TimeSlotSelectContract
import timeslot.TimeSlotSelectViewModel
import topbar.TopBarConfig
import app.copies.CommonCopyKey
import app.copies.UiCopiesProvider
import app.screen.ScreenController

class AssociatedProgramTimeSlotSelectorFragment :
    BaseFragment(R.layout.fragment_associated_program_time_slot_select, 0),
    FragmentActionUi {

    /**
     * The fragment supplies no screen controller and returns null on every read.
     */
    override val controller: ScreenController? get() = null

    @Inject
    lateinit var viewModelFactory: ViewModelFactory

    /**
     * Holds the action-UI wiring; bindActionUi below hands all of its arguments to this helper.
     */
    private val actionUiHelper = FragmentActionUiHelper()

    /**
     * The init block runs on the first read of viewModel, so arguments must already be set by
     * then. The args are looked up under the fully qualified class name of TimeSlotSelectArgs, and
     * a missing or null entry stops the screen with an IllegalStateException.
     */
    private val viewModelLazy = viewModelLazyWithInit(TimeSlotSelectContract.Factory::class.java) { factory ->
        val argsKey = TimeSlotSelectArgs::class.java.name
        // containsKey is checked first, so getParcelable is reached only when the key is present;
        // a bundle without that key, or no bundle at all, ends up as null and takes the throw
        // below.
        val args = if (arguments?.containsKey(argsKey) == true) {
            requireArguments().getParcelable<ScreenArgs>(argsKey)
        } else {
            null
        }
        if (args == null) {
            throw IllegalStateException(
                "Parcel ${TimeSlotSelectArgs::class.java.name} not found in ${AssociatedProgramTimeSlotSelectorFragment::class.java.name}",
            )
        }
        // The parcelable is read as ScreenArgs and narrowed here; a ScreenArgs of any other
        // subtype fails the cast with a ClassCastException.
        factory.create(args as TimeSlotSelectArgs)
    }

    /**
     * Each read returns the same lazily created instance; the first read triggers the argument
     * lookup above.
     */
    val viewModel: TimeSlotSelectViewModel
        get() = viewModelLazy.value

    /**
     * Created with the fragment and given the shared disposables container; the same adapter
     * instance is reused by every Content state.
     */
    private val timeSlotAdapter = TimeSlotAdapter(disposables)

    /**
     * Wrapped in lazy, but the clicks subscription near the end of onViewCreated reads .value, so
     * the adapter exists once that line runs, even when no assets are shown.
     */
    private val assetsAdapterLazy = lazy { AssetsAdapter(disposables) }

    fun getTopBarConfig(): TopBarConfig? {
        return null
    }

    /**
     * Delegates unchanged to actionUiHelper; this fragment keeps no state of its own for action
     * UI.
     */
    override fun bindActionUi(
        fragment: Fragment,
        uiCopiesProvider: UiCopiesProvider?,
        observable: Observable<FragmentActionEvent>,
        hiddenFragmentObservable: Observable<Boolean>?,
    ) {
        actionUiHelper.bindActionUi(fragment, uiCopiesProvider, observable, hiddenFragmentObservable)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Binds to the view already inflated from the layout passed to BaseFragment; detailBinding
        // is the included data container holding most of the detail views.
        val binding = FragmentAssociatedProgramTimeSlotSelectBinding.bind(view)
        val detailBinding = binding.ilDataContainer
        // These copies are set once per view and do not change with later states.
        binding.btnRemove.text = uiCopiesProvider.getCopy(AssociatedProgramCopy.NOT_INTERESTED)
        with(detailBinding) {
            tvActivityInstructionsLabel.text = uiCopiesProvider.getCopy(AssociatedProgramCopy.INSTRUCTIONS_HEADER)
            tvAgreementMessageRequired.text = uiCopiesProvider.getCopy(CommonCopyKey.REQUIRED)
            binding.tvScreenTitle.text = uiCopiesProvider.getCopy(AssociatedProgramCopy.ACTIVITY_DETAIL_HEADER)
            tvAgreementMessage.text = uiCopiesProvider.getCopy(AssociatedProgramCopy.ACTIVITY_SELECTION_AGREEMENT_MESSAGE)
            tvActivityAssetsLabel.text = uiCopiesProvider.getCopy(AssociatedProgramCopy.ASSETS)
            // Builds the label as the copy text, a space, then an asterisk; only the asterisk is
            // given the red foreground colour.
            val timeSlotLabel = SpannableBuilder()
            timeSlotLabel.content.append(uiCopiesProvider.getCopy(AssociatedProgramCopy.SELECT_TIMESLOT))
            timeSlotLabel.content.append(" ")
            val requiredMarkStyle = SpannableTextBuilder()
            requiredMarkStyle.setForegroundColor(ContextCompat.getColor(requireContext(), R.color.red_170))
            timeSlotLabel.appendStyled(requiredMarkStyle, "*")
            tvSelectTimeSlotLabel.text = timeSlotLabel.build()
        }

        // throttleFirst lets the first tap through and drops any tap in the next 500 ms. For
        // example, taps at 0, 200 and 600 ms give two back calls, at 0 and 600.
        disposables += binding.ivBack.clicks()
            .throttleFirst(500L, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { viewModel.onBackClicked() }

        val stateFlow = viewModel.state
        // repeatOnLifecycle cancels collection when the view lifecycle drops below STARTED and
        // starts a fresh collect when it returns, so no view is touched while stopped. Loading and
        // any other state leave the views as they were.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                stateFlow.collect { state ->
                    when (state) {
                        is TimeSlotSelectContract.State.Loading -> Unit
                        is TimeSlotSelectContract.State.Content -> {
                            with(binding.ilDataContainer) {
                                tvActivityName.text = state.activity.name
                                tvActivityDescription.text = state.activity.description

                                // The checkbox mirrors the state; user taps do not set it directly
                                // but go through onAgreementClicked below.
                                cbAgreementCheckbox.isChecked = state.isAgreementChecked

                                val activityLocation = state.activity.location
                                // Null and empty strings are treated alike: the icon and the text
                                // are hidden together, so a bare icon is never shown.
                                if (!activityLocation.isNullOrEmpty()) {
                                    tvActivityLocation.text = activityLocation
                                    ivLocationImage.show()
                                    tvActivityLocation.show()
                                } else {
                                    ivLocationImage.hide()
                                    tvActivityLocation.hide()
                                }

                                val sponsoredBy = state.activity.sponsoredBy
                                if (!sponsoredBy.isNullOrEmpty()) {
                                    tvActivitySponsoredBy.text = sponsoredBy
                                    ivSponsoredImage.show()
                                    tvActivitySponsoredBy.show()
                                } else {
                                    ivSponsoredImage.hide()
                                    tvActivitySponsoredBy.hide()
                                }

                                val activityInstructions = state.activity.instructions
                                if (!activityInstructions.isNullOrEmpty()) {
                                    tvActivityInstructions.text = activityInstructions
                                    tvActivityInstructions.show()
                                    tvActivityInstructionsLabel.show()
                                } else {
                                    tvActivityInstructions.hide()
                                    tvActivityInstructionsLabel.hide()
                                }

                                // Visibility is decided by state.activity.assets, while the list
                                // handed to the adapter is state.assets.
                                if (state.activity.assets.isEmpty()) {
                                    tvActivityAssetsLabel.hide()
                                    rvActivityAssets.hide()
                                } else {
                                    tvActivityAssetsLabel.show()
                                    rvActivityAssets.show()
                                    // Unlike the time slot list, the layout manager and adapter
                                    // are assigned again on every Content state that has assets.
                                    rvActivityAssets.layoutManager =
                                        FlexboxLayoutManager(requireContext())
                                    rvActivityAssets.adapter = assetsAdapterLazy.value
                                    assetsAdapterLazy.value.submitList(state.assets)
                                }

                                // The banner is requested again on each Content state; the URL may
                                // be null when the activity has no banner image.
                                ImageLoader.loadImage(
                                    ImageLoader.ImageLoaderConfig(
                                        requireContext(),
                                        state.activity.bannerImage?.url,
                                        imageView = ivActivityImage,
                                    ),
                                )

                                tvSelectTimeSlotSubLabel.text = state.timeSlotSubLabel
                                with(rvTimeSlots) {
                                    // The layout manager and adapter are attached only once per
                                    // view. Later Content states just submit a new list to the
                                    // same timeSlotAdapter.
                                    if (adapter == null) {
                                        layoutManager = LinearLayoutManager(requireContext())
                                        adapter = timeSlotAdapter
                                    }
                                }
                                // The time slot container and its labels are shown only once a
                                // Content state arrives.
                                flRecyclerContainer.show()
                                tvSelectTimeSlotLabel.show()
                                tvSelectTimeSlotSubLabel.show()

                                // submitList replaces the adapter's current list; the time slot
                                // click handler below resolves positions against that list.
                                timeSlotAdapter.submitList(state.timeSlots)
                            }

                            // The Remove button is shown or hidden according to isRemoveVisible on
                            // every Content state.
                            if (state.isRemoveVisible) {
                                binding.btnRemove.show()
                            } else {
                                binding.btnRemove.hide()
                            }

                            // Enabled and Disabled both show the button with the copy for their
                            // label key. Enabled uses blue stroke and tint with black text.
                            // Disabled greys out the button, with one grey used for both stroke
                            // and text. Hidden removes it, and any other subtype leaves it
                            // unchanged.
                            when (val doneButtonState = state.doneButtonState) {
                                TimeSlotSelectContract.DoneButtonState.Hidden -> {
                                    binding.btnDone.hide()
                                }
                                is TimeSlotSelectContract.DoneButtonState.Enabled -> {
                                    binding.btnDone.show()
                                    binding.btnDone.enable()
                                    binding.btnDone.text =
                                        uiCopiesProvider.getCopy(
                                            doneButtonState.label,
                                        )
                                    binding.btnDone.strokeColor = ColorStateList.valueOf(
                                        ContextCompat.getColor(
                                            requireContext(),
                                            R.color.blue_680,
                                        ),
                                    )
                                    binding.btnDone.setTextColor(Color.BLACK)
                                    binding.btnDone.backgroundTintList =
                                        ColorStateList.valueOf(
                                            ContextCompat.getColor(
                                                requireContext(),
                                                R.color.blue_980,
                                            ),
                                        )
                                }
                                is TimeSlotSelectContract.DoneButtonState.Disabled -> {
                                    binding.btnDone.show()
                                    binding.btnDone.disable()
                                    binding.btnDone.text =
                                        uiCopiesProvider.getCopy(
                                            doneButtonState.label,
                                        )
                                    // The same resolved colour is reused for the stroke and the
                                    // text colour below.
                                    val color = ContextCompat.getColor(requireContext(), R.color.grey_99)
                                    binding.btnDone.strokeColor = ColorStateList.valueOf(
                                        color,
                                    )
                                    binding.btnDone.setTextColor(color)
                                    binding.btnDone.backgroundTintList =
                                        ColorStateList.valueOf(
                                            ContextCompat.getColor(
                                                requireContext(),
                                                R.color.grey_130,
                                            ),
                                        )
                                }
                                else -> Unit
                            }
                        }
                        else -> Unit
                    }
                }
            }
        }

        // Each emission sends a back press through the activity's dispatcher; if the fragment is
        // detached and activity is null, nothing happens.
        val navigateBackFlow = viewModel.navigateBack
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                navigateBackFlow.collect {
                    activity?.onBackPressedDispatcher?.onBackPressed()
                }
            }
        }

        // Each emission opens a confirmation dialog. YES is the primary button and runs
        // DiscardChangesAction, while NO gets no handler here.
        val unsavedChangesFlow = viewModel.unsavedChangesConfirmation
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                unsavedChangesFlow.collect {
                    showConfirmationDialog(
                        context = requireContext(),
                        message = uiCopiesProvider.getCopy(CommonCopyKey.UNSAVED_CHANGES_LOST_CONFIRMATION),
                        primaryButtonText = uiCopiesProvider.getCopy(CommonCopyKey.YES),
                        secondaryButtonText = uiCopiesProvider.getCopy(CommonCopyKey.NO),
                        primaryButtonStyle = DialogStyles.PRIMARY,
                        secondaryButtonStyle = DialogStyles.SECONDARY,
                        onPrimaryClick = DiscardChangesAction(this@AssociatedProgramTimeSlotSelectorFragment),
                    )
                }
            }
        }

        // Toggles only the "required" hint under the agreement, independently of the Content state
        // rendering.
        val agreementRequiredFlow = viewModel.agreementRequiredVisibility
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                agreementRequiredFlow.collect { isVisible ->
                    if (isVisible) {
                        binding.ilDataContainer.tvAgreementMessageRequired.show()
                    } else {
                        binding.ilDataContainer.tvAgreementMessageRequired.hide()
                    }
                }
            }
        }

        // Each message is shown in its own message dialog, using the child fragment manager.
        val errorMessagesFlow = viewModel.errorMessages
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                errorMessagesFlow.collect { message ->
                    showMessageDialog(requireContext(), childFragmentManager, message)
                }
            }
        }

        // Opens a full-screen viewer for the single clicked URL, with an overlay carrying a close
        // button.
        val imageClicksFlow = viewModel.imageClicks
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                imageClicksFlow.collect { imageUrl ->
                    val overlayBinding = ImageViewerOverlayBinding.inflate(LayoutInflater.from(context), binding.root)
                    // Declared before the viewer so that the dismiss listener can refer to it; it
                    // is assigned right after show() returns.
                    lateinit var closeClicks: Disposable
                    // When the viewer is dismissed by any means, the close subscription is removed
                    // from disposables, which also disposes it, so closed viewers leave no
                    // subscriptions behind.
                    val viewer = StfalconImageViewer.Builder(requireContext(), listOf(imageUrl), ViewerImageLoader())
                        .withOverlayView(overlayBinding.root)
                        .withHiddenStatusBar(false)
                        .withDismissListener { disposables.remove(closeClicks) }
                        .show()
                    // Created after the viewer because the handler calls viewer.dismiss(); the 500
                    // ms throttle turns a quick double tap into one dismiss.
                    closeClicks = overlayBinding.ivCloseImageView.clicks()
                        .throttleFirst(500L, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe { viewer.dismiss() }
                    disposables += closeClicks
                }
            }
        }

        // Only AssetClickEvent.Clicked reaches the view model; any other asset event is logged as
        // an error and dropped.
        disposables.add(
            assetsAdapterLazy.value.clicks.subscribe { event ->
                if (event is AssetClickEvent.Clicked) {
                    viewModel.onAssetClicked(event.asset)
                } else {
                    Log.e("AssociatedProgramTimeSlotSelector", "Unexpected click event")
                }
            },
        )

        disposables.add(
            detailBinding.clAgreementContainer.clicks().subscribe {
                // Sends the opposite of the checkbox's current value. For example, an unchecked
                // box sends true, and the box turns checked only when a later Content state
                // reports isAgreementChecked as true.
                viewModel.onAgreementClicked(!binding.ilDataContainer.cbAgreementCheckbox.isChecked)
            },
        )

        // Throttled like the back button, so rapid taps within 500 ms call onDoneClicked once.
        disposables.add(
            binding.btnDone.clicks()
                .throttleFirst(500L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { viewModel.onDoneClicked() },
        )

        // Reads the same arguments as viewModelLazy, with the same rule: a missing entry throws
        // IllegalStateException inside the click handler.
        disposables.add(
            binding.btnRemove.clicks()
                .throttleFirst(500L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    val argsKey = TimeSlotSelectArgs::class.java.name
                    val args = if (arguments?.containsKey(argsKey) == true) {
                        requireArguments().getParcelable<ScreenArgs>(argsKey)
                    } else {
                        null
                    }
                    if (args == null) {
                        throw IllegalStateException(
                            "Parcel ${TimeSlotSelectArgs::class.java.name} not found in ${AssociatedProgramTimeSlotSelectorFragment::class.java.name}",
                        )
                    }
                    val selectionArgs = args as TimeSlotSelectArgs
                    val message = SpannableStringBuilder()
                    val openSpans = ArrayDeque<SpannableBuilder.OpenSpan>()
                    // The copy is formatted with the activity name and parsed as HTML in legacy
                    // mode, so markup in the copy becomes styled spans in the dialog text.
                    message.append(
                        HtmlCompat.fromHtml(
                            uiCopiesProvider.getCopy(
                                AssociatedProgramCopy.DELETE_CONFIRMATION_MESSAGE,
                                selectionArgs.selection.activity.name,
                            ),
                            HtmlCompat.FROM_HTML_MODE_LEGACY,
                            null,
                            null,
                        ),
                    )
                    // Spans still open are closed over the rest of the text.
                    while (openSpans.isNotEmpty()) {
                        val openSpan = openSpans.removeLast()
                        val span = openSpan.span
                        // A SpannableTextBuilder adds each of its own spans over the range rather than
                        // itself; any other span is set directly.
                        if (span is SpannableTextBuilder) {
                            for (styleSpan in span.spans) {
                                message.setSpan(styleSpan, openSpan.start, message.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                            }
                            continue
                        }
                        message.setSpan(span, openSpan.start, message.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                    }
                    // Here NO is the primary button and only dismisses the dialog, while YES runs
                    // RemoveActivityAction; the styles are swapped so that YES still gets the
                    // PRIMARY look.
                    showConfirmationDialog(
                        context = requireContext(),
                        message = message,
                        primaryButtonText = uiCopiesProvider.getCopy(CommonCopyKey.NO),
                        secondaryButtonText = uiCopiesProvider.getCopy(CommonCopyKey.YES),
                        primaryButtonStyle = DialogStyles.SECONDARY,
                        secondaryButtonStyle = DialogStyles.PRIMARY,
                        onPrimaryClick = DismissAction,
                        onSecondaryClick = RemoveActivityAction(this),
                    )
                },
        )

        // Only Slot events reach the view model; any other time slot event is ignored without
        // a log.
        disposables.add(
            timeSlotAdapter.clickObservable.subscribe { event ->
                if (event is TimeSlotClick.Slot) {
                    // The click's position is turned into an item by indexing the adapter's
                    // current list, so the view model receives the slot as currently displayed.
                    viewModel.onTimeSlotClicked(timeSlotAdapter.currentList[event.position])
                }
            },
        )

        // Binds action UI events from the view model; the last argument comes from the inherited
        // hiddenStateRelay.
        bindActionUi(
            this,
            uiCopiesProvider,
            viewModel.actionUiEvents,
            hiddenStateRelay.hide(),
        )
        // Called last, after every click subscription is attached and every collector coroutine is
        // launched.
        viewModel.start()
    }
}
