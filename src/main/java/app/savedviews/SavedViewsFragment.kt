/*
 * Shows the saved views list screen. The view model's list state drives the list contents, whether
 * the single action bar is visible, and an optional scroll. Taps on the close button, filters
 * button and list rows go either to the view model or to back navigation. The view model is
 * started last, with the parcel from the arguments, after every observer and subscription is in
 * place.
 */
package app.savedviews

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import app.copies.UiCopiesProvider
import app.copies.UiCopyKey
import app.extensions.hide
import app.extensions.show
import app.screen.ScreenController
import app.uiactions.FragmentActionEvent
import app.uiactions.FragmentActionUi
import app.viewbinding.viewBinding
import com.jakewharton.rxbinding4.view.clicks
import com.norrovan.core.platformutils.stickyheaders.StickyLayoutManager
import com.norrovan.core.platformutils.uiactionhelpers.FragmentActionUiHelper
import com.norrovan.selections.databinding.FragmentSelectionSavedViewsBinding
import com.shoptalk.eu.mobile.R
import app.ui.BaseFragment
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.kotlin.plusAssign
import java.util.concurrent.TimeUnit

class SavedViewsFragment : BaseFragment(R.layout.fragment_selection_saved_views), FragmentActionUi {

    override val controller: ScreenController?
        get() = null

    override fun bindActionUi(
            fragment: Fragment,
            uiCopiesProvider: UiCopiesProvider?,
            observable: Observable<FragmentActionEvent>,
            hiddenFragmentObservable: Observable<Boolean>?
    ) {
        // Action UI handling is passed as a whole to the helper instance held below.
        actionUiHelper.bindActionUi(fragment, uiCopiesProvider, observable, hiddenFragmentObservable)
    }

    private val actionUiHelper = FragmentActionUiHelper()

    val viewModel: SavedViewsViewModel by activityViewModel(SavedViewsViewModel::class.java)

    /**
     * Built lazily on first use and kept for the fragment's lifetime, so a recreated view reuses
     * the same adapter and its click stream.
     */
    private val adapter: SavedViewsAdapter by lazy {
        SavedViewsAdapter(uiCopiesProvider)
    }

    private val binding: FragmentSelectionSavedViewsBinding by viewBinding(FragmentSelectionSavedViewsBinding::bind)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.ilSavedViewSingleAction.btnFilters.setText(uiCopiesProvider.getCopy(UiCopyKey.FILTERS))
        binding.tvSelectionSavedViewsListClose.text = uiCopiesProvider.getCopy(UiCopyKey.CANCEL)
        binding.tvSelectionListScreenTitle.text = uiCopiesProvider.getCopy(ListCopyKey.LIST_AND_FILTERS)
        // Feeds the view model's close click stream and the hidden state into the action UI helper
        // before any list state is observed.
        bindActionUi(this, uiCopiesProvider, viewModel.closeClicks, hiddenStateRelay.hide())
        viewModel.listState.observe(viewLifecycleOwner) {
            // Other list states are ignored, and the view keeps whatever it last showed.
            if (it is ListState.Loaded) {
                when {
                    it.visible -> binding.ilSavedViewSingleAction.root.show()
                    else -> binding.ilSavedViewSingleAction.root.hide()
                }
                // The adapter and layout manager are attached only once per view, and later states
                // only replace the items. A view created anew after recreation starts with no
                // adapter and is set up again.
                if (binding.rlSavedViews.adapter == null) {
                    requireContext()
                    binding.rlSavedViews.layoutManager = StickyLayoutManager(adapter, adapter)
                    binding.rlSavedViews.adapter = adapter
                }
                adapter.setItems(it.items)
                // A scroll position of -1 means no scroll. A value of 5, for example, scrolls
                // smoothly to row 5 about 100 ms later, after the new items have been handed to
                // the adapter.
                if (it.scrollPosition != -1) {
                    binding.rlSavedViews.let { list -> list.postDelayed({
                        list.smoothScrollToPosition(it.scrollPosition)
                    }, 100) }
                }
            }
        }
        viewModel.closeEvent.observe(viewLifecycleOwner) {
            // A close event from the view model leaves the screen the same way as the system back
            // action.
            activity?.onBackPressedDispatcher?.onBackPressed()
        }
        // debounce emits only after 500 ms with no further tap, so a burst of taps produces one
        // back press. That emission arrives on a computation thread, so it is moved to the main
        // thread.
        disposables += binding.tvSelectionSavedViewsListClose.clicks()
                .debounce(500L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    activity?.onBackPressedDispatcher?.onBackPressed()
                }
        disposables.add(binding.ilSavedViewSingleAction.btnFilters.clicks()
                .debounce(500L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    viewModel.onFiltersClicked()
                })
        // Row clicks open the item through the view model. Edit, share and delete actions each
        // carry a result stream whose outcome goes to the matching done handler, and those
        // subscriptions are kept in the same disposables.
        disposables.add(adapter.clicks.subscribe { event ->
            when (event) {
                is EmptyEvent -> {
                    throw NullPointerException()
                }
                is ItemClick -> {
                    viewModel.onItemClicked(event.item)
                }
                is EmptyAction -> {
                    throw NullPointerException()
                }
                is EditAction -> {
                    disposables += event.result.subscribe(EditDone(this@SavedViewsFragment))
                }
                is ShareAction -> {
                    disposables += event.result.subscribe(ShareDone(this@SavedViewsFragment))
                }
                is DeleteAction -> {
                    // Unlike the edit and share handlers, the delete handler also receives the
                    // event itself.
                    disposables += event.result.subscribe(DeleteDone(this@SavedViewsFragment, event))
                }
            }
        })
        // The fragment must be created with a SavedViewsParcel under the key parcel. If the key is
        // missing or the stored value is null, startup fails with an IllegalStateException that
        // names both classes.
        viewModel.start(
                (if (arguments?.containsKey("parcel") == true) {
                    requireArguments().getParcelable<SavedViewsParcel?>("parcel")
                } else {
                    null
                }) ?: throw IllegalStateException("Parcel ${SavedViewsParcel::class.java.name} not found in ${SavedViewsFragment::class.java.name}")
        )
    }

    companion object
}
