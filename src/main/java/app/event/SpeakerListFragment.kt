/*
 * Hosts a pager of speaker pages with agenda tabs, arrow buttons and a dots indicator.
 * onViewCreated checks the required views, builds the binding and view model provider, starts the
 * view model at the position passed in arguments, and wires swipes, arrows and tab taps. State
 * from the view model is collected into SpeakerStateCollector. The collector creates the pager
 * adapter once, then keeps the page, tabs and arrows in step. The tab subscription lives in
 * disposables and is cleared with the view.
 */
package app.event

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBindings
import androidx.viewpager.widget.ViewPager
import app.navigation.Route
import app.navigation.Screen
import app.screen.ScreenController
import app.speaker.SpeakerDetailsArgs
import app.speaker.SpeakerListArgs
import app.speaker.bindings.SpeakerListBinding
import app.speaker.list.SpeakerListViewModel
import app.ui.BaseFragment
import app.ui.ViewModelFactory
import app.extensions.disable
import app.extensions.enable
import com.shoptalk.eu.mobile.R
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator
import javax.inject.Provider
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

class SpeakerListFragment : BaseFragment() {
    /**
     * Must be set by onViewCreated, where requireNotNull throws IllegalArgumentException if it is
     * still null.
     */
    var viewModelFactory: ViewModelFactory? = null
    lateinit var injectors: Map<Class<*>, Provider<Class<out ViewModel>>>
    /**
     * Resolved on first use and cached; viewModelProvider is assigned in onViewCreated just before
     * the first access, and any earlier access fails the !! check.
     */
    private val viewModel by lazy { viewModelProvider!![SpeakerListViewModel::class.java] }
    /**
     * One adapter per fragment instance; the collector submits tab lists to it, and its selection
     * stream moves the pager.
     */
    val tabs = AgendaTabAdapter()
    override val controller: ScreenController? get() = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Dependencies are injected before super.onCreate runs.
        injectDependencies()
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_speaker_list_bottom_sheet, container, false)

    override fun onDestroyView() {
        super.onDestroyView()
        // Clears the tab-selection subscription added in onViewCreated, so it no longer drives the
        // pager of a destroyed view.
        disposables.clear()
    }

    @SuppressLint("SetTextI18n", "ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // missingId follows each step, so the final exception names the first required view that
        // is absent; itvTextPageIndicator and topGreenView are only checked for presence.
        var missingId = R.id.diDotsIndicator
        val diDotsIndicator = ViewBindings.findChildViewById<DotsIndicator>(view, R.id.diDotsIndicator)
        if (diDotsIndicator != null) {
            missingId = R.id.itvTextPageIndicator
            if (ViewBindings.findChildViewById<LinearLayout>(view, R.id.itvTextPageIndicator) != null) {
                missingId = R.id.ivBack
                val ivBack = ViewBindings.findChildViewById<AppCompatImageView>(view, R.id.ivBack)
                if (ivBack != null) {
                    missingId = R.id.ivLeftIndication
                    val ivLeftIndication =
                        ViewBindings.findChildViewById<AppCompatImageView>(view, R.id.ivLeftIndication)
                    if (ivLeftIndication != null) {
                        missingId = R.id.ivRightIndication
                        val ivRightIndication =
                            ViewBindings.findChildViewById<AppCompatImageView>(view, R.id.ivRightIndication)
                        if (ivRightIndication != null) {
                            missingId = R.id.topGreenView
                            if (ViewBindings.findChildViewById<View>(view, R.id.topGreenView) != null) {
                                missingId = R.id.vpSpeakerList
                                val vpSpeakerList =
                                    ViewBindings.findChildViewById<ViewPager>(view, R.id.vpSpeakerList)
                                if (vpSpeakerList != null) {
                                    val layout = view as CoordinatorLayout
                                    val viewBinding = SpeakerListBinding(
                                        layout,
                                        diDotsIndicator,
                                        ivBack,
                                        ivLeftIndication,
                                        ivRightIndication,
                                        vpSpeakerList,
                                        0
                                    )
                                    // Scoped to this fragment, so view models outlive a recreated
                                    // view while the fragment lives.
                                    viewModelProvider = ViewModelProvider(
                                        this,
                                        requireNotNull(viewModelFactory)
                                    )
                                    // The starting position comes from SpeakerListArgs stored
                                    // under its class name; without arguments or that entry the
                                    // list starts at page 0.
                                    viewModel.start(arguments?.getParcelable<SpeakerListArgs>(SpeakerListArgs::class.java.name)?.position ?: 0)
                                    vpSpeakerList.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
                                        // Each page the user settles on is reported to the view
                                        // model.
                                        override fun onPageSelected(position: Int) = viewModel.onPageSelected(position)
                                    })
                                    // ViewPager clamps currentItem to the page range, so stepping
                                    // past either end leaves the page unchanged; the collector
                                    // also disables these arrows when hasPrevious or hasNext is
                                    // false.
                                    ivLeftIndication.setOnClickListener { vpSpeakerList.currentItem -= 1 }
                                    ivRightIndication.setOnClickListener { vpSpeakerList.currentItem += 1 }
                                    ivBack.setOnClickListener { closeScreen() }
                                    // rvAgendaTabs is not among the checked views, so if it is
                                    // absent the failure happens here rather than through the
                                    // named exception.
                                    view.findViewById<RecyclerView>(R.id.rvAgendaTabs).adapter = tabs
                                    // Tapped tab positions are used directly as page indices, so
                                    // tab 2 moves the pager to page 2.
                                    disposables.add(tabs.tabSelectionStream.subscribe { vpSpeakerList.currentItem = it.content })

                                    val viewScope = viewLifecycleOwner.lifecycleScope
                                    // Collection starts from a posted runnable, after the
                                    // main-thread work that set up these views has finished.
                                    layout.post {
                                        // Uses the view's lifecycleScope, so collection is
                                        // cancelled when the view is destroyed.
                                        viewScope.launch {
                                            viewModel.state.collect(
                                                SpeakerStateCollector(viewBinding, this@SpeakerListFragment)
                                            )
                                        }
                                    }
                                    return
                                }
                            }
                        }
                    }
                }
            }
        }
        throw NullPointerException(
            "Missing required view with ID: " + view.resources.getResourceName(missingId)
        )
    }

    /**
     * T is unchecked: each emitted value is cast to SpeakerListViewModel.State, so any other type
     * throws ClassCastException, and states other than Content are ignored.
     */
    class SpeakerStateCollector<T>(
        private val binding: SpeakerListBinding,
        private val fragment: SpeakerListFragment
    ) : FlowCollector<T> {
        override suspend fun emit(value: T) {
            when (val state = value as SpeakerListViewModel.State) {
                is SpeakerListViewModel.State.Content -> {
                    val pager = binding.vpSpeakerList
                    // The adapter, and with it the pager's speaker list, is built from the first
                    // Content state only; later states reuse it and update only the position,
                    // tabs, indicator and arrows.
                    if (pager.adapter == null) {
                        pager.adapter = SpeakerPagerAdapter(
                            lifecycleScope = fragment.lifecycleScope,
                            fragmentManager = fragment.childFragmentManager,
                            pager = pager,
                            speakers = state.speakers,
                            onSpeakerClick = { fragment.activitiesRouteHandler.navigate(fragment.requireActivity(), Route(Screen.SPEAKER_DETAILS, SpeakerDetailsArgs(it.id))) }
                        )
                    }
                    // Set after the adapter exists, so the first Content state can jump straight
                    // to the start position.
                    pager.currentItem = state.currentPosition
                    fragment.tabs.submitList(state.tabs)
                    binding.diDotsIndicator.setViewPager(pager)
                    with(binding.ivRightIndication) {
                        // With hasNext, the right arrow shows the active icon and is enabled;
                        // otherwise it is disabled and shows the inactive icon.
                        if (state.hasNext) {
                            setImageDrawable(
                                AppCompatResources.getDrawable(
                                    fragment.requireContext(),
                                    R.drawable.ic_next_circle_icon
                                )
                            )
                            enable()
                        } else {
                            disable()
                            setImageDrawable(
                                AppCompatResources.getDrawable(
                                    fragment.requireContext(),
                                    R.drawable.ic_next_circle_icon_inactive
                                )
                            )
                        }
                    }
                    with(binding.ivLeftIndication) {
                        // The same rule applies to the left arrow, driven by hasPrevious.
                        if (state.hasPrevious) {
                            setImageDrawable(
                                AppCompatResources.getDrawable(
                                    fragment.requireContext(),
                                    R.drawable.ic_back_circle_icon
                                )
                            )
                            enable()
                        } else {
                            disable()
                            setImageDrawable(
                                AppCompatResources.getDrawable(
                                    fragment.requireContext(),
                                    R.drawable.ic_back_circle_icon_inactive
                                )
                            )
                        }
                    }

                }
            }
        }
    }
}
