/*
 * Displays one program's header and its timeline of spots, driven by states and events from
 * ProgramTimelineViewModel. onViewCreated reads the ProgramTimelineArgs, fills the header, starts
 * collecting states into TimelineStateConsumer and events into closeScreen, and wires the close
 * button. Only then does it ask the view model to load the program. TimelineStateConsumer switches
 * among the loading view, the recycler container and the state container. The lazily created
 * adapter is attached to the list on the first Success state.
 */
package app.dashboard

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import app.common.ScreenArgument
import app.copies.UiCopyKey
import app.dashboard.ProgramTimelineContract.TimelineState
import app.extensions.hide
import app.extensions.show
import app.screen.ScreenController
import app.ui.BaseFragment
import app.viewbinding.DashboardProgramViewBinding
import com.jakewharton.rxbinding4.view.clicks
import com.norrovan.base.ErrorView
import com.shoptalk.eu.mobile.R
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.kotlin.addTo
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import java.util.concurrent.TimeUnit

class ProgramTimelineFragment : BaseFragment() {
    /**
     * Created on first access, which is the first Success state. As a fragment property it
     * outlives any one view, and its subscriptions go into the fragment's disposables.
     */
    val timelineAdapter by lazy {
        TimelineAdapter(uiCopiesProvider, disposables)
    }

    private val viewModel: ProgramTimelineViewModel by viewModelLazy(ProgramTimelineViewModel::class.java)

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection runs before super.onCreate, so injected members are set before the base
        // class's onCreate and every later step.
        injectDependencies()
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dashboard_program_view, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val viewBinding = DashboardProgramViewBinding.bind(view)

        // The posted block runs on a later pass of the main thread. So
        // startPostponedEnterTransition is called only after this setup has finished.
        view.post {
            startPostponedEnterTransition()
        }

        // The program arguments are stored under this fragment's class name
        val argumentKey = ProgramTimelineFragment::class.java.name
        // A missing key and a stored null both end in the IllegalStateException below.
        val argument: ScreenArgument? = if (arguments?.containsKey(argumentKey) == true) {
            requireArguments().getParcelable(argumentKey)
        } else {
            null
        }
        if (argument == null) {
            throw IllegalStateException(
                "Parcel " + ProgramTimelineArgs::class.java.name + " not found in " + ProgramTimelineFragment::class.java.name
            )
        }
        // Any ScreenArgument that is not a ProgramTimelineArgs fails here with ClassCastException.
        val programArgs = argument as ProgramTimelineArgs

        programArgs.let {
            viewBinding.tvProgramName.text = it.name
            val location = it.location
            // A null or empty location hides the label; any other text is shown.
            if (!location.isNullOrEmpty()) {
                viewBinding.tvProgramLocation.text = location
                viewBinding.tvProgramLocation.show()
            } else {
                viewBinding.tvProgramLocation.hide()
            }
            viewBinding.ivImage.setImageResource(it.imageRes)
        }

        val states = viewModel.state()
        val consumer = TimelineStateConsumer(viewBinding, this, programArgs)

        // Both flows are collected in the view's lifecycle scope, so collection stops when the
        // view is destroyed. It starts again when onViewCreated runs for a new view.
        viewLifecycleOwner.lifecycleScope.launch {
            states.collect(consumer)
        }

        val events = viewModel.events()
        viewLifecycleOwner.lifecycleScope.launch {
            // Every event closes the screen; its value is ignored.
            events.collect { closeScreen() }
        }

        viewBinding.tvCloseProgramTimeline.clicks()
            .throttleFirst(500L, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { closeScreen() }
            .addTo(disposables)

        // Called after both collectors are launched, so states produced by the load reach
        // TimelineStateConsumer.
        viewModel.loadProgram(programArgs)

        viewBinding.tvCloseProgramTimeline.text = uiCopiesProvider[UiCopyKey.CLOSE]
    }

    override val controller: ScreenController? get() = null

    /**
     * Each state shows exactly one of the loading view, the recycler container and the state
     * container, and hides the other two. The state container is emptied before each reuse, so
     * error views never stack.
     */
    class TimelineStateConsumer(
        private val views: DashboardProgramViewBinding,
        private val fragment: ProgramTimelineFragment,
        private val key: ProgramTimelineArgs
    ) : FlowCollector<TimelineState> {
        override suspend fun emit(state: TimelineState) {
            when (state) {

                TimelineState.Loading -> {
                    views.flRecyclerContainer.hide()
                    views.rlProgramTimelineContainerStateContainer.removeAllViews()
                    views.rlProgramTimelineContainerStateContainer.hide()
                    views.pLoadingView.show()
                }

                is TimelineState.Success -> {
                    views.rlProgramTimelineContainerStateContainer.removeAllViews()
                    views.rlProgramTimelineContainerStateContainer.hide()
                    views.pLoadingView.hide()

                    val spots = state.spots

                    with(views.rvTimeline) {
                        // The layout manager, adapter and click subscription are attached only on
                        // the first Success. Later states only submit a new list.
                        if (adapter == null) {
                            layoutManager = LinearLayoutManager(fragment.context)

                            adapter = fragment.timelineAdapter

                            fragment.timelineAdapter
                                .itemClicks
                                .subscribe(timelineItemHandler(fragment))
                                .addTo(fragment.disposables)
                        }

                        // submitList diffs spots against the list already shown. After spots A, a
                        // later Success with spots B only updates the rows that differ.
                        fragment.timelineAdapter.submitList(spots)
                    }

                    views.flRecyclerContainer.show()
                }

                TimelineState.Error -> {
                    views.pLoadingView.hide()
                    views.flRecyclerContainer.hide()

                    views.rlProgramTimelineContainerStateContainer.removeAllViews()

                    views.rlProgramTimelineContainerStateContainer.addView(ErrorView(fragment.requireContext()))

                    // Relies on ErrorView's layout containing tvErrorText2 and bErrorRetry. If
                    // either is absent, findViewById returns null and the call on it throws.
                    views.rlProgramTimelineContainerStateContainer.findViewById<TextView>(R.id.tvErrorText2)
                        .text = fragment.uiCopiesProvider[UiCopyKey.NO_RESULT_FOUND]

                    // This state offers no retry, so the button is hidden and only the
                    // NO_RESULT_FOUND text shows.
                    views.rlProgramTimelineContainerStateContainer.findViewById<View>(R.id.bErrorRetry).hide()

                    views.rlProgramTimelineContainerStateContainer.show()
                }

                is TimelineState.Retry -> {
                    views.pLoadingView.hide()
                    views.flRecyclerContainer.hide()

                    views.rlProgramTimelineContainerStateContainer.removeAllViews()

                    // Unlike Error, this keeps a retry action. retryHandler gets the same
                    // ProgramTimelineArgs the screen was opened with, next to the state's message
                    // and the RETRY label.
                    val errorView =
                        ErrorView(fragment.requireContext()).also { errorView ->
                            errorView.showError(
                                state.message,
                                fragment.uiCopiesProvider[UiCopyKey.RETRY],
                                retryHandler(fragment, key)
                            )
                        }

                    views.rlProgramTimelineContainerStateContainer.addView(errorView)

                    views.rlProgramTimelineContainerStateContainer.show()
                }
            }
        }
    }
}
