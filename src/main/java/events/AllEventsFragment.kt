/*
 * Shows the events screen: the registration name, the profile image and the list of events, each
 * fed by a view model flow collected against the view lifecycle. The list adapter is attached on
 * the first loaded state, and later states only submit new items. Item clicks reach
 * EventClickHandler through a two-level subscription: the adapter emits one position stream per
 * holder and the fragment subscribes to each, keeping all subscriptions in its disposables.
 */
package events

import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import app.extensions.show
import app.screen.ScreenController
import app.ui.BaseFragment
import dashboard.DashboardViewModel
import io.reactivex.rxjava3.kotlin.addTo
import com.shoptalk.eu.mobile.R
import com.shoptalk.eu.mobile.databinding.FragmentAllEventsBinding
import imageloader.ImageLoader
import kotlinx.coroutines.launch

class AllEventsFragment : BaseFragment(R.layout.fragment_all_events) {
    private val viewModel by activityViewModel(EventsViewModel::class.java)
    private val sharedViewModel by viewModelLazy(DashboardViewModel::class.java)
    private val eventAdapter = EventListAdapter()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val binding = FragmentAllEventsBinding.bind(requireView())
        val registrationFlow = viewModel.registration()
        viewLifecycleOwner.lifecycleScope.launch {
            // The name view is shown even when registration or its name is null, leaving the text
            // empty.
            registrationFlow.collectOnLifecycle(viewLifecycleOwner) { registration ->
                binding.tvRegName.text = registration?.name
                binding.tvRegName.show()
            }
        }
        val eventsStateFlow = viewModel.eventsState()
        viewLifecycleOwner.lifecycleScope.launch {
            // Only Loaded changes the screen; Failure, Loading and Empty leave whatever was shown
            // before, including the last loaded items.
            eventsStateFlow.collectOnLifecycle(viewLifecycleOwner) { state ->
                when (state) {
                    is EventsState.Loaded -> {
                        val recyclerView = binding.rvAllEvents
                        // Layout manager and adapter are set only once, so repeated Loaded states
                        // keep the scroll position and let submitList diff against the previous
                        // items.
                        if (recyclerView.adapter == null) {
                            recyclerView.layoutManager = LinearLayoutManager(requireContext())
                            recyclerView.adapter = eventAdapter
                        }
                        eventAdapter.submitList(state.items)
                    }

                    is EventsState.Failure -> {}
                    is EventsState.Loading -> Unit
                    is EventsState.Empty -> Unit
                }
            }
        }

        val profileImageFlow = viewModel.profileImage()
        viewLifecycleOwner.lifecycleScope.launch {
            // Each emitted image info starts a new load into the profile view, with the person
            // icon passed in both drawable slots.
            profileImageFlow.collectOnLifecycle(viewLifecycleOwner) { imageInfo ->
                ImageLoader.loadImage(
                    ImageLoader.ImageLoaderConfig(
                        binding.ivProfileImage.context,
                        imageInfo,
                        -1,
                        binding.ivProfileImage,
                        R.drawable.ic_personicon,
                        R.drawable.ic_personicon,
                        true,
                        null,
                        null
                    )
                )
            }
        }
        // Each item holder emits its own position stream; subscribe to every one of them
        eventAdapter.positionStream
            .subscribe { positions ->
                positions.subscribe(EventClickHandler(this)).addTo(disposables)
            }
            .addTo(disposables)
        // The shared dashboard view model is handed over only after all collectors and click
        // subscriptions are set up.
        viewModel.setDashboardViewModel(sharedViewModel)
    }

    override val controller: ScreenController? get() = null
}
