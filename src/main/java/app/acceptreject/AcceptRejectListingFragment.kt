/*
 * Shows a list of meetings that the user can accept or reject, set up from an AcceptRejectArgs
 * parcel in the fragment arguments. User input goes to AcceptRejectViewModel: item clicks from the
 * adapter, top-action and filter buttons, back, and swipe-to-refresh. The view model answers
 * through one coroutine flow of UI states and several Rx streams that open sheets, dialogs and
 * child fragments. Every Rx subscription goes into the shared disposables container.
 * viewModel.start(args) is called only after every stream is subscribed and the action UI is
 * bound.
 */
package app.acceptreject

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.updatePadding
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.acceptreject.databinding.FragmentAcceptRejectListingBinding
import app.ui.BaseFragment
import app.bottomsheet.GenericBottomSheet
import app.copies.CopyTextKey
import app.copies.UiCopiesProvider
import app.extensions.disable
import app.extensions.enable
import app.extensions.hide
import app.extensions.setVisibleOrGone
import app.extensions.showDialog
import app.extensions.show
import app.filter.FilterArgs
import app.filter.FilterFragment
import app.meetingdetails.MeetingDetailsArgs
import app.meetingdetails.MeetingDetailsFragment
import spannable.SpannableBuilder
import spannable.SpannableTextBuilder
import acceptreject.AcceptRejectTabletalkDetailsFragment
import app.ui.ErrorState
import app.dialogs.DialogStyles
import app.uiactions.FragmentActionEvent
import app.uiactions.FragmentActionUi
import app.dimens.dpToPx
import com.jakewharton.rxbinding4.view.clicks
import com.norrovan.base.ErrorView
import com.norrovan.core.platformutils.uiactionhelpers.FragmentActionUiHelper
import com.shoptalk.eu.mobile.R
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import kotlinx.coroutines.launch
import java.util.concurrent.TimeUnit

/**
 * Implements FragmentActionUi by handing bindActionUi to fragmentActionUiHelper and reporting no
 * screen controller.
 */
class AcceptRejectListingFragment : BaseFragment(R.layout.fragment_accept_reject_listing),
    FragmentActionUi {

    /**
     * The helper that bindActionUi delegates to; it receives the view model's action events in
     * onViewCreated.
     */
    private val fragmentActionUiHelper = FragmentActionUiHelper()

    /**
     * Created on first access through viewModelLazy; onViewCreated uses it for every stream and
     * user action.
     */
    private val viewModel: AcceptRejectViewModel by viewModelLazy(AcceptRejectViewModel::class.java)

    /**
     * Built lazily, so the copy providers are read when the adapter is first used in
     * onViewCreated. The same instance supplies the item events subscribed below.
     */
    private val listAdapter: AcceptRejectAdapter by lazy {
        AcceptRejectAdapter(uiCopiesProvider, platformConstantCopyProvider)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Binds to the view that was already inflated from the layout passed to BaseFragment.
        val binding = FragmentAcceptRejectListingBinding.bind(view)
        binding.rvAcceptRejectMeetings.adapter = listAdapter
        // The key is the fully qualified class name of AcceptRejectArgs. An IllegalStateException
        // is thrown if the arguments are missing, lack that key, or hold null under it, because
        // getParcelable returning null makes let yield null.
        val args =
            arguments?.takeIf { it.containsKey(AcceptRejectArgs::class.java.name) }?.let {
                requireArguments().getParcelable<AcceptRejectArgs>(AcceptRejectArgs::class.java.name)
            }
                ?: throw IllegalStateException(
                    "Parcel ${AcceptRejectArgs::class.java.name} not found in ${AcceptRejectListingFragment::class.java.name}"
                )
        binding.tvTitle.text = uiCopiesProvider.getCopy(args.listingType.title)
        // This sets only the initial visibility. Each UI state hides the button again in
        // hideLoadingState, and bindActionsState may show it again.
        binding.vTopActions.btnAcceptAll.setVisibleOrGone(args.listingType.isAcceptAllAvailable)
        binding.vTopActions.btnAcceptAll.text = uiCopiesProvider.getCopy(CopyTextKey.ACCEPT_ALL)
        // Collected in the view lifecycle scope, so collection stops when the view is destroyed.
        // Each emitted state rebinds the whole screen.
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.uiState()
                .collect { state ->
                    bindUiState(binding, args, state)
                }
        }
        disposables.add(
            viewModel.openBottomSheet()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    GenericBottomSheet.newInstance(it)
                        .show(childFragmentManager, GenericBottomSheet::class.java.name)
                }
        )
        // Only shows the loading view here. The next UI state hides it again through
        // hideLoadingState.
        disposables.add(
            viewModel.showLoading()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    binding.pLoadingView.show()
                }
        )
        // The refresh spinner is not stopped here; hideLoadingState clears it when the next state
        // arrives.
        binding.srlAcceptRejectMeetings.setOnRefreshListener {
            viewModel.onRefresh()
        }
        // throttleFirst passes the first click and then drops clicks for 500 ms. For example, taps
        // at 0, 200 and 600 ms let through the taps at 0 and 600. The same window applies to the
        // other buttons below.
        disposables.add(
            binding.ivAcceptRejectMeetingBack.clicks()
                .throttleFirst(500L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    activity?.onBackPressedDispatcher?.onBackPressed()
                }
        )
        // Each item event carries its own click stream, subscribed for the lifetime of the view
        disposables.add(
            listAdapter.events.subscribe { event ->
                when (event) {
                    is AcceptRejectItemEvent.Accept -> {
                        // Each click value is passed unchanged to the matching view model handler.
                        // The same pattern applies to every branch below.
                        disposables.add(event.clicks.subscribe { viewModel.onAccept(it) })
                    }
                    is AcceptRejectItemEvent.Reject -> {
                        disposables.add(event.clicks.subscribe { viewModel.onReject(it) })
                    }
                    is AcceptRejectItemEvent.AcceptColleague -> {
                        disposables.add(event.clicks.subscribe { viewModel.onAcceptColleague(it) })
                    }
                    is AcceptRejectItemEvent.RejectColleague -> {
                        disposables.add(event.clicks.subscribe { viewModel.onRejectColleague(it) })
                    }
                    is AcceptRejectItemEvent.OpenDetails -> {
                        disposables.add(event.clicks.subscribe { viewModel.onOpenDetails(it) })
                    }
                    is AcceptRejectItemEvent.OpenTabletalk -> {
                        disposables.add(event.clicks.subscribe { viewModel.onOpenTabletalk(it) })
                    }
                    is AcceptRejectItemEvent.RemoveColleague -> {
                        // This only reports the click. The removal itself happens after the
                        // confirmation dialog that confirmColleagueRemoval opens below.
                        disposables.add(event.clicks.subscribe { viewModel.onRemoveColleagueClicked(it) })
                    }
                    is AcceptRejectItemEvent.Expand -> {
                        disposables.add(event.clicks.subscribe { viewModel.onExpand(it) })
                    }
                }
            }
        )
        disposables.add(
            viewModel.openMeetingDetails()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // Args are stored under the class name of MeetingDetailsArgs, the same key
                    // convention this fragment reads its own args with. The fragment is shown in
                    // childFragmentManager.
                    val fragment = MeetingDetailsFragment().apply {
                        arguments = Bundle().apply {
                            putParcelable(MeetingDetailsArgs::class.java.name, it)
                        }
                    }
                    fragment.show(
                        childFragmentManager,
                        MeetingDetailsFragment::class.java.name
                    )
                }
        )
        disposables.add(
            viewModel.showMessage()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // The emitted text is styled with the regular font before being passed to the
                    // dialog as a spannable.
                    val message = SpannableBuilder().apply {
                        appendStyled(SpannableTextBuilder().apply {
                            setFontFamily(ResourcesCompat.getFont(requireContext(), R.font.regular))
                        }, it)
                    }.build()
                    // A single close button with no negative button; onConfirm does nothing, and
                    // the dialog dismisses itself on the button click.
                    showDialog(
                        requireContext(),
                        message,
                        uiCopiesProvider.getCopy(CopyTextKey.CLOSE),
                        null,
                        true,
                        DialogStyles.PRIMARY,
                        dismissOnButtonClick = true,
                        onConfirm = {}
                    )
                }
        )
        // The colleague id from the stream is captured in onConfirm. Only the destructive reject
        // button calls onRemoveColleague; cancel just closes the dialog.
        disposables.add(
            viewModel.confirmColleagueRemoval()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { colleagueId ->
                    showDialog(
                        requireContext(),
                        uiCopiesProvider.getCopy(AcceptRejectCopyKey.COLLEAGUE_REMOVE_CONFIRMATION),
                        uiCopiesProvider.getCopy(AcceptRejectCopyKey.REJECT),
                        uiCopiesProvider.getCopy(CopyTextKey.CANCEL),
                        true,
                        DialogStyles.DESTRUCTIVE,
                        DialogStyles.PRIMARY,
                        true,
                        onConfirm = { viewModel.onRemoveColleague(colleagueId) }
                    )
                }
        )
        disposables.add(
            viewModel.openTabletalkDetails()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // Same pattern as meeting details, keyed by the class name of
                    // TabletalkDetailsArgs.
                    val fragment = AcceptRejectTabletalkDetailsFragment().apply {
                        arguments = Bundle().apply {
                            putParcelable(TabletalkDetailsArgs::class.java.name, it)
                        }
                    }
                    fragment.show(
                        childFragmentManager,
                        AcceptRejectTabletalkDetailsFragment::class.java.name
                    )
                }
        )
        // The toggle button's label comes from state.actionableToggle, but its click is routed to
        // onAcceptAll.
        disposables.add(
            binding.vTopActions.btnActionableToggle.clicks()
                .throttleFirst(500L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    viewModel.onAcceptAll()
                }
        )
        disposables.add(
            viewModel.confirmAcceptAll()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { confirmationType ->

                    val message = when {
                        // Only WITHOUT_COLLEAGUE uses the plain confirmation text; every other
                        // confirmation type gets the colleagues variant.
                        confirmationType == AcceptRejectState.ConfirmationType.WITHOUT_COLLEAGUE ->
                            uiCopiesProvider.getCopy(AcceptRejectCopyKey.ACCEPT_ALL_CONFIRMATION)
                        else -> uiCopiesProvider.getCopy(AcceptRejectCopyKey.ACCEPT_ALL_CONFIRMATION_FOR_COLLEAGUES)
                    }

                    // viewModel.acceptAll runs only when the user confirms with yes; choosing no
                    // leaves the list unchanged.
                    showDialog(
                        requireContext(),
                        message,
                        uiCopiesProvider.getCopy(CopyTextKey.YES),
                        uiCopiesProvider.getCopy(CopyTextKey.NO),
                        true,
                        DialogStyles.HIGHLIGHT,
                        DialogStyles.PRIMARY,
                        true,
                        onConfirm = {
                            viewModel.acceptAll()
                        }
                    )
                }
        )
        // This button reports to onAcceptAllButtonClicked, which is separate from the onAcceptAll
        // path used by the toggle.
        disposables.add(
            binding.vTopActions.btnAcceptAll.clicks()
                .throttleFirst(500L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    viewModel.onAcceptAllButtonClicked()
                }
        )
        disposables.add(
            binding.ivFilterList.clicks()
                .throttleFirst(500L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    viewModel.onFilterClicked()
                }
        )
        disposables.add(
            viewModel.openFilter()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // The filter sheet gets its FilterArgs under the class-name key and is shown
                    // as a child fragment.
                    val fragment = FilterFragment().apply {
                        arguments = Bundle().apply {
                            putParcelable(FilterArgs::class.java.name, it)
                        }
                    }
                    fragment.show(
                        childFragmentManager,
                        FilterFragment::class.java.name
                    )
                }
        )
        // Passes the view model's action events and hiddenStateRelay to the helper, which uses
        // them to react to action events and hidden-state changes.
        bindActionUi(this, uiCopiesProvider, viewModel.uiActionEvents(), hiddenStateRelay)
        // Called last, after every stream above has a subscriber.
        viewModel.start(args)
    }

    /**
     * States that carry a list push it to the adapter. Empty, RefreshWithEmpty, Error and
     * RefreshWithError rebind the top actions only when their state is non-null; otherwise those
     * views stay hidden as hideLoadingState left them.
     */
    private fun bindUiState(
        binding: FragmentAcceptRejectListingBinding,
        args: AcceptRejectArgs,
        uiState: AcceptRejectListingState.UiState
    ) {
        // Every state first shows the list, resets the other shared views to hidden and stops the
        // refresh spinner. Each branch then shows only what it binds. Init and Loading bind
        // nothing, so they leave these views hidden.
        binding.hideLoadingState()
        when (uiState) {
            is AcceptRejectListingState.UiState.Empty -> {
                // Empty and RefreshWithEmpty bind the same way. A null error state makes
                // bindErrorState show the no-result message without a retry button.
                listAdapter.dataSource = DataSource.Data(uiState.list, uiState.error)
                uiState.state?.let { binding.bindActionsState(it) }
                binding.bindErrorState(null)
            }
            is AcceptRejectListingState.UiState.Init -> {

            }
            is AcceptRejectListingState.UiState.Load -> {
                // Load and Refresh build the data source from the state itself and never show the
                // state container, so it stays hidden.
                listAdapter.dataSource = uiState.state.toDataSource()
                binding.bindActionsState(uiState.state)
            }
            is AcceptRejectListingState.UiState.Loading -> {

            }
            is AcceptRejectListingState.UiState.Refresh -> {
                listAdapter.dataSource = uiState.state.toDataSource()
                binding.bindActionsState(uiState.state)
            }
            is AcceptRejectListingState.UiState.RefreshWithEmpty -> {
                listAdapter.dataSource = DataSource.Data(uiState.list, uiState.error)
                uiState.state?.let { binding.bindActionsState(it) }
                binding.bindErrorState(null)
            }
            is AcceptRejectListingState.UiState.Error -> {
                listAdapter.dataSource = DataSource.Data(uiState.list, uiState.error)
                uiState.state?.let { binding.bindActionsState(it) }
                // Error and RefreshWithError show the error view with a retry button wired to
                // viewModel.retry.
                binding.bindErrorState(uiState.errorState)
            }
            is AcceptRejectListingState.UiState.RefreshWithError -> {
                listAdapter.dataSource = DataSource.Data(uiState.list, uiState.error)
                uiState.state?.let { binding.bindActionsState(it) }
                binding.bindErrorState(uiState.errorState)
            }
        }
    }

    /**
     * Defines the default visibility that each branch of bindUiState starts from.
     */
    private fun FragmentAcceptRejectListingBinding.hideLoadingState() {
        srlAcceptRejectMeetings.isRefreshing = false
        pLoadingView.hide()
        srlAcceptRejectMeetings.show()
        ivFilterList.show()
        rvAcceptRejectMeetings.show()
        rlAcceptRejectCurrentStateContainer.hide()
        vTopActions.btnAcceptAll.hide()
        vTopActions.btnActionableToggle.hide()
        vTopActions.tvPendingActions.hide()
        vRecyclerNoHeaderPadding.show()
        tvFilterCount.hide()
    }

    /**
     * Binds three independent parts from one state update: the accept-all button style, the
     * toggle, and the filter badge with the pending counter.
     */
    private fun FragmentAcceptRejectListingBinding.bindActionsState(state: AcceptRejectState.StateUpdate) {
        when (state.acceptAllState) {
            // Enabled style: blue outline and text on a white background, clickable and visible.
            AcceptRejectState.ActionableState.AcceptAllEnabled -> {
                vTopActions.btnAcceptAll.strokeColor =
                    ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.blue_580))
                vTopActions.btnAcceptAll.backgroundTintList =
                    ColorStateList.valueOf(android.graphics.Color.WHITE)
                vTopActions.btnAcceptAll.setTextColor(
                    ContextCompat.getColor(requireContext(), R.color.blue_580)
                )
                vTopActions.btnAcceptAll.enable()
                vTopActions.btnAcceptAll.isClickable = true
                vTopActions.btnAcceptAll.show()
            }
            // Disabled style stays visible but greyed out, and both enabled and clickable are
            // turned off.
            AcceptRejectState.ActionableState.AcceptAllDisabled -> {
                vTopActions.btnAcceptAll.strokeColor =
                    ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.grey_500))
                vTopActions.btnAcceptAll.backgroundTintList =
                    ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.grey_100))
                vTopActions.btnAcceptAll.setTextColor(
                    ContextCompat.getColor(requireContext(), R.color.grey_75)
                )
                vTopActions.btnAcceptAll.disable()
                vTopActions.btnAcceptAll.isClickable = false
                vTopActions.btnAcceptAll.show()
            }
            // With no colleague action, the accept-all button is hidden entirely.
            AcceptRejectState.ActionableState.WithoutColleagueAction -> {
                vTopActions.btnAcceptAll.hide()
            }
        }
        // A null toggle hides the button; otherwise its label is looked up from the toggle's copy
        // key.
        state.actionableToggle?.let {
            vTopActions.btnActionableToggle.text = uiCopiesProvider.getCopy(it.label)
            vTopActions.btnActionableToggle.show()
        } ?: vTopActions.btnActionableToggle.hide()
        // The badge shows only positive counts. For example, 2 shows "2", while 0 hides the badge.
        if (state.filterCount > 0) {
            tvFilterCount.text = state.filterCount.toString()
            tvFilterCount.show()
        } else {
            tvFilterCount.hide()
        }
        // If pending is above 0, the text uses PENDING_ACTIONS with (pending, total), for example
        // 3 and 10. Otherwise it uses COMPLETED_ACTIONS with (total, total), for example 10 and
        // 10.
        state.pendingCounts?.let {
            vTopActions.tvPendingActions.show()
            val total = it.total
            val pending = it.pending
            when {
                pending > 0 -> vTopActions.tvPendingActions.text =
                    uiCopiesProvider.getCopy(AcceptRejectCopyKey.PENDING_ACTIONS, pending, total)
                else -> vTopActions.tvPendingActions.text =
                    uiCopiesProvider.getCopy(AcceptRejectCopyKey.COMPLETED_ACTIONS, total, total)
            }
            // The top actions get 8 dp of vertical padding only while the counter is shown. The
            // branch below resets it to 0.
            vTopActions.root.run {
                updatePadding(
                    top = dpToPx(8f).toInt(),
                    bottom = dpToPx(8f).toInt()
                )
            }
        } ?: run {
            vTopActions.tvPendingActions.hide()
            vTopActions.root.run {
                updatePadding(
                    top = 0,
                    bottom = 0
                )
            }
        }
    }

    /**
     * The container is cleared and rebuilt with a fresh ErrorView on every call, so repeated
     * states never stack error views. The container is shown in both cases.
     */
    private fun FragmentAcceptRejectListingBinding.bindErrorState(errorState: ErrorState?) {
        rlAcceptRejectCurrentStateContainer.apply {
            removeAllViews()
            val errorView = ErrorView(requireContext())
            // A non-null error state shows the error with a retry button that calls
            // viewModel.retry.
            if (errorState != null) {
                errorView.showError(errorState, uiCopiesProvider.getCopy(CopyTextKey.RETRY)) {
                    viewModel.retry()
                }
                addView(errorView)
            } else {
                // With no error, the view is added first so the lookups below can find its
                // children. The view then shows the no-result text with the retry button hidden.
                addView(errorView)
                findViewById<TextView>(R.id.tvErrorText2).text =
                    uiCopiesProvider.getCopy(CopyTextKey.NO_RESULT_FOUND)
                findViewById<View>(R.id.bErrorRetry).hide()
            }
            show()
        }
    }

    /**
     * This screen supplies no ScreenController.
     */
    override val controller: app.screen.ScreenController? get() = null

    /**
     * Delegates entirely to fragmentActionUiHelper with the arguments unchanged.
     */
    override fun bindActionUi(
        fragment: Fragment,
        uiCopiesProvider: UiCopiesProvider?,
        observable: Observable<FragmentActionEvent>,
        hiddenFragmentObservable: Observable<Boolean>?
    ) = fragmentActionUiHelper.bindActionUi(fragment, uiCopiesProvider, observable, hiddenFragmentObservable)
}
