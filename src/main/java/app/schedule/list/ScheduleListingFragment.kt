/*
 * Shows a searchable, filterable list of schedules with pull-to-refresh and opens a detail screen
 * when a schedule row is tapped. The fragment reads ListingArgs from its arguments, binds the
 * layout, and collects two view-model flows on the view lifecycle scope. ScheduleItemsCollector
 * and FilterStateCollector turn each emitted state into view changes through the companion
 * helpers. RxBinding click streams are throttled, and their subscriptions go into `disposables`.
 * viewModel.start() runs only after the collectors are launched and the listeners are set, and
 * runs again on each pull-to-refresh.
 */
package app.schedule.list

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import app.ui.ErrorState
import databinding.ScheduleListingBinding
import com.jakewharton.rxbinding4.view.clicks
import scheduledata.ListingArgs
import com.norrovan.base.ErrorView
import com.norrovan.navigation.NotificationType
import com.shoptalk.eu.mobile.R
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import app.extensions.hide
import app.extensions.show
import com.norrovan.notifications.NotificationListener
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import app.ui.BaseFragment
import app.screen.ScreenController
import app.copies.UiCopyKey
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Builds the collector for list states; each branch sets the refresh spinner, loading view, state
 * container and list visibility together so no two of them are left showing at once. Empty passes
 * a null error so showErrorState shows the no-result text, while Error passes state.error so a
 * retry button is offered.
 */
internal data object ScheduleItemsCollector {

    operator fun invoke(
        binding: ScheduleListingBinding,
        fragment: ScheduleListingFragment
    ): FlowCollector<ScheduleListState> {
        return FlowCollector { state ->
            when (state) {
                is ScheduleListState.Loading -> {
                    // The state container is hidden while loading, so an earlier error or empty
                    // view does not sit over the loading view.
                    binding.srlScheduleList.isRefreshing = true
                    binding.rlScheduleListCurrentStateContainer.hide()
                    binding.pLoadingView.show()
                }
                is ScheduleListState.Empty -> {
                    ScheduleListingFragment.hideList(binding, fragment)
                    ScheduleListingFragment.showErrorState(fragment, binding, null)
                }
                is ScheduleListState.Error -> {
                    ScheduleListingFragment.hideList(binding, fragment)
                    ScheduleListingFragment.showErrorState(fragment, binding, state.error)
                }
                is ScheduleListState.Success -> {
                    // The list is submitted before the views are swapped, so the list is shown
                    // already holding the new items.
                    fragment.adapter.submitList(state.schedules)
                    binding.srlScheduleList.isRefreshing = false
                    binding.pLoadingView.hide()
                    binding.rlScheduleListCurrentStateContainer.hide()
                    binding.srlScheduleList.show()
                }
            }
        }
    }
}

/**
 * Builds a collector that forwards each filter state's isApplied flag and count to
 * updateFilterBadge.
 */
internal data object FilterStateCollector {

    operator fun invoke(
        binding: ScheduleListingBinding
    ): FlowCollector<ScheduleFilterState> {

        return FlowCollector { state ->
            ScheduleListingFragment.updateFilterBadge(binding, state.isApplied, state.count)
        }
    }
}

class ScheduleListingFragment :
    BaseFragment(R.layout.fragment_schedule_listing), NotificationListener {

    /**
     * Declares the one notification type handled here; onNotification passes the notification's
     * meta map on to the view model.
     */
    override val notificationTypes: Set<NotificationType>
        get() = setOf(NotificationType.SCHEDULE_TIME_SESSION)

    override val controller: ScreenController?
        get() = null

    /**
     * Created lazily through the factory, which needs ListingArgs stored under its class name as
     * the key. If that entry is missing, the first access throws IllegalStateException.
     */
    val viewModel by viewModelLazyWithInit(ScheduleListingViewModelImpl.ScheduleListingFactory::class.java) { factory ->
        val name = ListingArgs::class.java.name
        val bundle = arguments
        val parcelable = if (bundle != null && bundle.containsKey(name)) {
            requireArguments().getParcelable<ListingArgs>(name)
        } else {
            null
        }
        if (parcelable == null) {
            throw IllegalStateException(
                "Parcel " + ListingArgs::class.java.name + " not found in " + ScheduleListingFragment::class.java.name
            )
        }
        factory.create(parcelable)
    }
    /**
     * Created lazily and reached from the collectors and hideList through `fragment.adapter`, so
     * all of them work on one adapter instance.
     */
    val adapter by lazy { ScheduleListAdapter(uiCopiesProvider) }

    override fun onNotification(type: NotificationType, meta: Map<*, *>) {
        viewModel.onNotification(meta)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Repeats the argument lookup from the view model's initializer; args feeds the title and
        // the detail navigation key below.
        val name = ListingArgs::class.java.name
        val bundle = arguments
        val args = if (bundle != null && bundle.containsKey(name)) {
            requireArguments().getParcelable<ListingArgs>(name)
        } else {
            null
        }
        if (args == null) {
            throw IllegalStateException(
                "Parcel " + ListingArgs::class.java.name + " not found in " + ScheduleListingFragment::class.java.name
            )
        }


        val binding = ScheduleListingBinding.bind(view)
        binding.rvScheduleList.adapter = adapter


        val scheduleState = viewModel.scheduleState()
        val scheduleCollector = ScheduleItemsCollector(binding, this)
        // Collecting on the view lifecycle scope stops the collection when the view is destroyed,
        // so the collector never touches a binding that is gone.
        viewLifecycleOwner.lifecycleScope.launch {
            scheduleState.collect(scheduleCollector)
        }
        // The spinner started here is turned off by a Success state or by hideList.
        binding.srlScheduleList.setOnRefreshListener {
                viewModel.start()
            }
        binding.svScheduleList.etSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Every text change starts a search; a null text is sent as an empty string.
                viewModel.search(s?.toString() ?: "")
            }

        })

        val filterState = viewModel.filterState()
        val filterCollector = FilterStateCollector(binding)
        viewLifecycleOwner.lifecycleScope.launch {
            filterState.collect(filterCollector)
        }
        // Each event from filterRequests opens the filter UI; onFilterClick below feeds this flow
        // through the view model.
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.filterRequests.collect { showFilter(it) }
        }

        // throttleFirst passes the first tap and drops the taps in the next 500 ms, so taps at 0,
        // 200 and 600 ms give two calls, at 0 and 600.
        binding.ivScheduleListFilter.clicks().throttleFirst(500L, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                viewModel.onFilterClick()
            }.let {
                disposables.add(it)
            }

        binding.ivScheduleBack.clicks().throttleFirst(500L, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                activity?.onBackPressedDispatcher?.onBackPressed()
            }.let {
            disposables.add(it)
        }

        // Item clicks emit adapter positions, and a null position is ignored. Only ScheduleData
        // rows navigate, and only while the error or empty container is hidden.
        adapter.clickEvents.flatMap { it.clicks }.subscribe { position: Int? ->
            position?.let {
                when (val data = adapter.currentList[it]) {
                    is ScheduleData -> {
                        if (!binding.rlScheduleListCurrentStateContainer.isVisible)
                            // The detail key carries the listing args, the row's brandName as
                            // brandId, and its id.
                            browse(ScheduleDetailsParcelHolder(listingArgs = args, brandId = data.brandName, scheduleId = data.id).navigationKey, this, true)
                    }
                    else -> Unit
                }
            }
        }.let {
            disposables.add(it)
        }
        // Loading starts here, and then the title is set from the copy keyed by the schedule
        // type's title.
        viewModel.start()
        binding.tvTitle.text = uiCopiesProvider.getCopy(args.scheduleType.title())

    }


    companion object {

        /**
         * Stops the spinner, swaps the list for the container view, and clears the adapter so old
         * rows are not kept behind the error or empty state.
         */
        internal fun hideList(binding: ScheduleListingBinding, fragment: ScheduleListingFragment) {
            binding.srlScheduleList.isRefreshing = false
            binding.pLoadingView.hide()
            binding.srlScheduleList.hide()
            binding.frvScheduleListContainer.show()
            fragment.adapter.submitList(emptyList())
        }

        /**
         * The filter icon shows only when a filter is applied, and the count only when one is
         * applied with a count above zero. For example, (true, 3) shows the icon and "3", (true,
         * 0) shows only the icon, and (false, 5) hides both.
         */
        internal fun updateFilterBadge(binding: ScheduleListingBinding, isApplied: Boolean, count: Int) {
            if (isApplied) binding.ivScheduleListFilter.show() else binding.ivScheduleListFilter.hide()
            if (isApplied && count > 0) {
                binding.tvFilterCount.text = count.toString()
                binding.tvFilterCount.show()
            } else {
                binding.tvFilterCount.hide()
            }

        }

        internal fun showErrorState(
            fragment: ScheduleListingFragment, binding: ScheduleListingBinding,
            error: ErrorState?
        ) {
            // Clearing the container first keeps repeated error states from stacking several error
            // views.
            binding.rlScheduleListCurrentStateContainer.removeAllViews()
            val errorView = ErrorView(fragment.requireContext())

            // With an error, the view shows it with a retry label and RetryAction. Without one,
            // the view is added first so that findViewById can find its text and retry button,
            // which are then set to the no-result copy and hidden.
            if (error != null) {
                errorView.showError(
                    error,
                    fragment.uiCopiesProvider.getCopy(UiCopyKey.RETRY),
                    RetryAction(fragment)
                )
                binding.rlScheduleListCurrentStateContainer.addView(errorView)
            } else {
                binding.rlScheduleListCurrentStateContainer.addView(errorView)
                val errorText = binding.rlScheduleListCurrentStateContainer.findViewById<TextView>(R.id.tvErrorText2)
                errorText.text = fragment.uiCopiesProvider.getCopy(
                    UiCopyKey.NO_RESULT_FOUND
                )
                binding.rlScheduleListCurrentStateContainer.findViewById<View>(R.id.bErrorRetry).hide()
            }
            binding.rlScheduleListCurrentStateContainer.show()
        }

        /**
         * Kept in the companion object, so one id is made per process and every instance of this
         * fragment shares it.
         */
        val fragmentId: String = UUID.randomUUID().toString()
    }
}
