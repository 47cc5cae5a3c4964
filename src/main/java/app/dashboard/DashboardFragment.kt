/*
 * Renders the dashboard screen from the view model's flows. One state flow decides what is
 * visible: the loading and empty views, a linear list of program actions or a two-column explore
 * grid, the feedback card, the top action row and the tab strip. Other flows set the event name
 * and profile image, open the reimbursement dialog and the timeline fragment, and handle
 * navigation, external links and the refresh spinners. User input goes the other way: throttled
 * view clicks, adapter click streams and swipe gestures call into the view model. DashboardArgs
 * must be in the arguments before onViewCreated, and the feedback view model is attached only
 * after its clicks are bound.
 */
package app.dashboard

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import app.viewbinding.viewBinding
import app.screen.ScreenController
import app.copies.UiCopiesProvider
import app.copies.UiCopyKey
import app.dialogs.DialogStyles
import app.dimens.DimensionUtil
import app.ui.BaseFragment
import app.uiactions.ErrorDisplayHost
import app.uiactions.FragmentActionEvent
import app.uiactions.FragmentActionUi
import app.util.DialogUtils
import app.viewutils.ExploreSpacingDecoration
import app.extensions.hide
import app.extensions.show
import com.norrovan.dashboard.databinding.FragmentDashboardBinding
import com.jakewharton.rxbinding4.view.clicks
import com.norrovan.core.platformutils.uiactionhelpers.FragmentActionErrorUiHelper
import com.norrovan.core.platformutils.uiactionhelpers.FragmentActionUiHelper
import com.shoptalk.eu.mobile.R
import imageloader.ImageLoader
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch

/**
 * Implements FragmentActionUi and ErrorDisplayHost by passing each call to one of the two helper
 * fields below, so this class holds none of that logic itself.
 */
class DashboardFragment : BaseFragment(R.layout.fragment_dashboard), FragmentActionUi, ErrorDisplayHost {

    /**
     * Handles bindActionUi. It is given feedbackViewModel.feedbackClicks and hiddenStateRelay at
     * the end of onViewCreated.
     */
    val actionUiHelper = FragmentActionUiHelper()
    /**
     * Handles showError with the same arguments it receives through the ErrorDisplayHost override.
     */
    val errorUiHelper = FragmentActionErrorUiHelper()

    /**
     * Exposes the same view model instance that drives all the collectors in onViewCreated.
     */
    override val controller: ScreenController
        get() = viewModel

    private val viewModel by activityViewModel(DashboardFragmentViewModel::class.java)
    private val feedbackViewModel by viewModelLazy(FeedbackViewModel::class.java)

    /**
     * Binds through DashboardBindingFactory, so a layout without the views the generated binding
     * requires fails on the first access to binding.
     */
    private val binding by viewBinding(this, DashboardBindingFactory)

    /**
     * Built lazily, on first access rather than when the fragment is constructed. That first
     * access is either the clickEvents subscription or the first non-empty Actions state.
     */
    private val actionsAdapter by lazy { DashboardAdapter(uiCopiesProvider, disposables) }
    private val exploreAdapter = ExploreAdapter(disposables)
    private val tabsAdapter = DashboardTabAdapter(disposables)
    /**
     * Assigned in onCreate and used only by the urlRequests collector, so a URL request can never
     * reach it before it is initialised.
     */
    private lateinit var resultLauncher: ActivityResultLauncher<Intent>

    override fun bindActionUi(
        fragment: Fragment,
        uiCopiesProvider: UiCopiesProvider?,
        observable: Observable<FragmentActionEvent>,
        hiddenFragmentObservable: Observable<Boolean>?
    ) = actionUiHelper.bindActionUi(fragment, uiCopiesProvider, observable, hiddenFragmentObservable)

    override fun showError(
        fragment: Fragment,
        hiddenFragmentObservable: Observable<Boolean>,
        errorMessage: CharSequence,
        actionButtonCopyText: String,
        onAction: (() -> Unit)?
    ) = errorUiHelper.showError(fragment, hiddenFragmentObservable, errorMessage, actionButtonCopyText, onAction)

    /**
     * The launcher is registered here because the Activity Result API requires registration before
     * the fragment is started. Any return from the launched activity triggers viewModel.refresh(),
     * whatever the result code.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        resultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { viewModel.refresh() }
    }

    override fun onDestroy() {
        super.onDestroy()
    }


    /**
     * isHidden already holds the new value here, so the refresh runs each time the fragment
     * becomes visible again and not when it is hidden.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!this.isHidden) {
            viewModel.refresh()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val argsKey = DashboardArgs::class.java.name
        val bundle = arguments
        // The containsKey check keeps getParcelable away from absent keys. Because bundle is known
        // to be non-null in this branch, requireArguments cannot throw here.
        val parcel: DashboardArgs? = if (bundle != null && bundle.containsKey(argsKey)) {
            requireArguments().getParcelable(argsKey)
        } else {
            null
        }
        // Missing arguments or a missing DashboardArgs entry both end here, so every caller must put
        // DashboardArgs under its fully qualified class name before the view is created.
        val args = parcel ?: throw IllegalStateException(
            "Parcel " + DashboardArgs::class.java.name + " not found in " + DashboardFragment::class.java.name
        )

        // With a back button, the spacer view is hidden so the icon takes its place, and taps pop
        // the back stack through the activity's dispatcher. A second tap within 500 ms of the
        // first is dropped.
        if (args.showBackButton) {
            binding.falsePadding.hide()
            binding.ivDashboardBack.show()

            disposables.add(
                binding.ivDashboardBack.clicks()
                    .throttleFirst(500, TimeUnit.MILLISECONDS)
                    .subscribe {
                        requireActivity().onBackPressedDispatcher.onBackPressed()
                    }
            )
        } else {
            binding.falsePadding.show()
            binding.ivDashboardBack.hide()
        }

        // The collector restarts whenever the view lifecycle reaches CREATED again. Loading hides
        // only the data container, while Empty also replaces the programs text. Content branches
        // on the inner state: Actions shows the linear list and its refresh layout, Explore shows
        // the grid and its own refresh layout, and Hidden hides both lists.
        viewLifecycleOwner.lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.CREATED) {
                viewModel.uiState.collect { state ->
                    if (state == DashboardViewModel.UiState.Loading) {
                        binding.clDataContainer.hide()
                    } else if (state is DashboardViewModel.UiState.Empty) {
                        binding.tvEmptyPrograms.text = state.message
                        binding.tvEmptyPrograms.show()
                        binding.clDataContainer.hide()
                    } else if (state is DashboardViewModel.UiState.Content){
                        val dashboardState = state.state
                        if (dashboardState is DashboardViewModel.DashboardState.Actions) {
                            binding.clDataContainer.show()

                            bindFeedback(binding, state)
                            bindTopActions(state)

                            if(dashboardState.items.isNotEmpty()) {
                                // Setup runs only while no adapter is attached. Without this check
                                // every emission would add another spacing decoration and stack
                                // the gaps. The layout manager and decoration therefore stay as
                                // first set for this view.
                                if (binding.rvDashboardActions.adapter == null) {
                                    binding.rvDashboardActions.layoutManager = LinearLayoutManager(requireContext())
                                    binding.rvDashboardActions.addItemDecoration(
                                        ProgramSpacingDecoration(DimensionUtil.dpToPx(16f).toInt())
                                    )
                                    binding.rvDashboardActions.adapter = actionsAdapter
                                }

                                binding.tvEmptyPrograms.hide()
                                binding.tvEmptyMyActions.hide()

                                binding.rvDashboardActions.show()

                                actionsAdapter.submitList(dashboardState.items)
                            } else {
                                // An empty Actions list keeps the actions refresh layout visible
                                // and shows emptyMessage in place of the list, so the user can
                                // still pull to refresh.
                                binding.tvEmptyMyActions.text = dashboardState.emptyMessage
                                binding.tvEmptyMyActions.show()
                                binding.tvEmptyPrograms.hide()

                                binding.rvDashboardActions.hide()
                            }

                            binding.swDashboardActions.show()

                            binding.swExploreActions.hide()
                            binding.rvExploreActions.hide()

                        } else if (dashboardState is DashboardViewModel.DashboardState.Explore) {
                            binding.tvEmptyMyActions.hide()
                            binding.clDataContainer.show()

                            bindFeedback(binding, state)
                            bindTopActions(state)

                            binding.tvEmptyPrograms.hide()
                            // Same one-time setup as the actions list, but with a two-column grid
                            // and 10 dp spacing instead of a single column with 16 dp.
                            if (binding.rvExploreActions.adapter == null) {
                                binding.rvExploreActions.layoutManager = GridLayoutManager(requireContext(), 2)
                                binding.rvExploreActions.addItemDecoration(
                                    ExploreSpacingDecoration(DimensionUtil.dpToPx(10f).toInt())
                                )
                                binding.rvExploreActions.adapter = exploreAdapter
                            }

                            // The top padding is only needed when the top actions row is hidden
                            if (binding.clTopAdditionalActions.visibility == View.VISIBLE) {
                                binding.rvExploreActions.setPadding(
                                    DimensionUtil.dpToPx(12f).toInt(),
                                    0,
                                    DimensionUtil.dpToPx(12f).toInt(),
                                    DimensionUtil.dpToPx(72f).toInt()
                                )
                            } else {
                                binding.rvExploreActions.setPadding(
                                    DimensionUtil.dpToPx(12f).toInt(),
                                    DimensionUtil.dpToPx(12f).toInt(),
                                    DimensionUtil.dpToPx(12f).toInt(),
                                    DimensionUtil.dpToPx(72f).toInt()
                                )
                            }

                            binding.rvDashboardActions.hide()
                            exploreAdapter.submitList(dashboardState.items)

                            binding.swDashboardActions.hide()

                            binding.swExploreActions.show()
                            binding.rvExploreActions.show()

                        } else if (dashboardState is DashboardViewModel.DashboardState.Hidden) {
                            // Hiding mcFeedbackContainer comes before bindFeedback, so a non-null
                            // feedback shows the card again and only a null one leaves it hidden.
                            binding.clDataContainer.show()
                            binding.rvExploreActions.hide()
                            binding.rvDashboardActions.hide()
                            binding.mcFeedbackContainer.hide()
                            binding.tvEmptyPrograms.hide()

                            bindFeedback(binding, state)
                            bindTopActions(state)
                        }

                        // Tabs are handled for every Content state, whichever inner state it
                        // carries.
                        if (state.tabs.isEmpty()) {
                            binding.rvTabs.hide()
                        } else {
                            if (binding.rvTabs.adapter == null) {
                                // The span count comes from the first non-empty tab list only. For
                                // example, three tabs give three columns, and a later list of two
                                // tabs still uses three, because this block is skipped once an
                                // adapter is set.
                                binding.rvTabs.layoutManager = GridLayoutManager(requireContext(), state.tabs.size)
                                binding.rvTabs.adapter = tabsAdapter
                            }

                            tabsAdapter.submitList(state.tabs)
                            binding.rvTabs.show()
                        }
                    }
                }
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.CREATED) {
                viewModel.eventName.collect { name ->
                    binding.tvEventName.text = name
                }
            }
        }

        // ic_personicon is passed in both drawable slots of the config, so the same person icon
        // shows before and in place of the loaded image.
        viewLifecycleOwner.lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.CREATED) {
                viewModel.profileImageUrl.collect { url ->
                    ImageLoader.loadImage(
                        config = ImageLoader.ImageLoaderConfig(
                            binding.ivProfileImage.context,
                            url,
                            -1,
                            binding.ivProfileImage,
                            R.drawable.ic_personicon,
                            R.drawable.ic_personicon,
                            true,
                            null,
                            null,
                        ))
                }
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.CREATED) {
                // An opted-in user is asked whether to opt out, with the ACCEPT style on Yes.
                // Otherwise the user is asked whether to opt in, with the REJECT style on Yes. The
                // dialog cannot be cancelled, and a positive click goes to a ReimbursementListener
                // holding this request.
                viewModel.reimbursementRequests.collect { request ->
                    DialogUtils.showTwoButtonDialog(
                        fragment = this@DashboardFragment,
                        context = requireContext(),
                        message = if(request.isOptedIn) {
                            uiCopiesProvider.get(UiCopyKey.OPT_OUT_OF_REIMBURSEMENT)
                        } else {
                            uiCopiesProvider.get(UiCopyKey.OPT_IN_TO_REIMBURSEMENT)
                        },
                        positiveText = uiCopiesProvider.get(UiCopyKey.YES),
                        negativeText = uiCopiesProvider.get(UiCopyKey.NO),
                        cancelable = false,
                        positiveStyle = if (request.isOptedIn) DialogStyles.ACCEPT else DialogStyles.REJECT,
                        negativeStyle = DialogStyles.NEUTRAL,
                        dismissOnClick = false,
                        onPositiveClick = ReimbursementListener(this@DashboardFragment, request)
                    )
                }
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // Unlike the other collectors, this one runs only while the view is at least STARTED,
            // so timeline fragments are not shown while the screen is stopped.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.timelineRequests.collect { request ->
                    val timelineFragment = ProgramTimelineFragment()
                    val timelineArgs = Bundle()
                    // The request is stored under the fragment's fully qualified class name, the
                    // same key pattern this fragment uses for DashboardArgs. The same name is used
                    // as the fragment manager tag.
                    timelineArgs.putParcelable(ProgramTimelineFragment::class.java.name, request)
                    timelineFragment.arguments = timelineArgs
                    timelineFragment.show(childFragmentManager, ProgramTimelineFragment::class.java.name)
                }
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.CREATED) {
                // Each refreshing value is pushed into hiddenStateRelay, the observable that
                // bindActionUi receives as hiddenFragmentObservable.
                viewModel.refreshing.collect { refreshing ->
                    hiddenStateRelay.accept(refreshing)
                }
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.CREATED) {
                // Both spinners are cleared, because either swipe layout may have started the
                // refresh.
                viewModel.refreshFinished.collect {
                    binding.swDashboardActions.isRefreshing = false
                    binding.swExploreActions.isRefreshing = false
                }
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.CREATED) {
                viewModel.navigationEvents.collect { route ->
                    activitiesRouteHandler.navigate(requireActivity(), route)
                }
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.CREATED) {
                // Links open through resultLauncher rather than startActivity, so coming back from
                // the viewer triggers a refresh.
                viewModel.urlRequests.collect { url ->
                    resultLauncher.launch(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                }
            }
        }

        // Both swipe layouts call onRefresh, which is separate from the refresh() used by
        // onCreate's launcher and onHiddenChanged.
        binding.swDashboardActions.setOnRefreshListener {
            viewModel.onRefresh()
        }

        binding.swExploreActions.setOnRefreshListener {
            viewModel.onRefresh()
        }

        // The feedback button and the profile image below keep only the first tap in each 500 ms
        // window. The adapter click streams further down are not throttled.
        disposables.add(
            binding.tvFeedbackActionMain.clicks()
                .throttleFirst(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    viewModel.onFeedbackClicked()
                }
        )

        disposables.add(
            binding.ivProfileImage.clicks()
                .throttleFirst(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    viewModel.onProfileClicked()
                }
        )

        disposables.add(
            tabsAdapter.clicks
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    viewModel.onTabSelected(it)
                }
        )

        disposables.add(
            exploreAdapter.clicks
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    viewModel.onActionSelected(it)
                }
        )

        // Program and timeline clicks pass both the card position and the inner position to the
        // view model. ActionClick carries no position and triggers a retry.
        disposables.add(
            actionsAdapter.clickEvents
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { event ->
                    when(event) {
                        is DashboardEvent.ProgramActionClick -> viewModel.onActionClicked(event.cardPosition, event.innerPosition)
                        is DashboardEvent.TimelineActionClick -> viewModel.onTimelineActionClicked(event.cardPosition, event.innerPosition)
                        is DashboardEvent.ActionClick -> viewModel.onRetry()
                    }
                }
        )

        bindActionUi(
            fragment = this,
            uiCopiesProvider = uiCopiesProvider,
            observable = feedbackViewModel.feedbackClicks,
            hiddenFragmentObservable = hiddenStateRelay,
        )

        // Attached after bindActionUi has subscribed to feedbackClicks.
        viewModel.attachFeedbackViewModel(feedbackViewModel)
    }

    /**
     * Shows the card whenever the state has feedback, using its message text. The button text
     * comes from buttonText when present and falls back to the GO copy otherwise, so the button is
     * visible in both cases. A null feedback hides the card.
     */
    private fun bindFeedback(binding: FragmentDashboardBinding, state: DashboardViewModel.UiState.Content) {
        state.state.feedback?.let { feedback ->
            binding.mcFeedbackContainer.show()

            binding.tvFeedbackMessage.text = feedback.message.text

            val buttonText = feedback.buttonText
            if (buttonText != null) {
                binding.tvFeedbackActionMain.text = buttonText.text
                binding.tvFeedbackActionMain.show()
            } else {
                binding.tvFeedbackActionMain.text = uiCopiesProvider.get(DashboardCopyKey.GO)
                binding.tvFeedbackActionMain.show()
            }
        } ?: binding.mcFeedbackContainer.hide()
    }

    /**
     * The top action row's visibility follows whether feedback exists, and the Explore branch
     * relies on that visibility when it picks the grid's top padding.
     */
    private fun bindTopActions(state: DashboardViewModel.UiState.Content) {
        if (state.state.feedback == null) binding.clTopAdditionalActions.hide()
        else binding.clTopAdditionalActions.show()
    }

    companion object
}
