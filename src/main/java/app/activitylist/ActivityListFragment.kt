/*
 * Shows the activity list for one activity id taken from the fragment arguments. It connects a
 * list view model's adapter and item events to the screen's view model. When the view is created
 * it looks up each required view, builds the binding by hand, and forwards list events,
 * swipe-to-refresh and throttled header clicks to the view model. View-model flows are collected
 * in the view lifecycle scope: state goes to a renderer, actions go to a collector, and the
 * colleague, check-in and prohibited signals open dialogs. The activity id is handed over after
 * these collectors are launched, and the title is set last.
 */
package app.activitylist

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.colleagues.ColleaguesDialog
import app.copies.UiCopyKey
import app.screen.ScreenController
import app.copies.DialogButton
import app.databinding.ActivityListBinding
import app.extensions.showCopyDialog
import app.navigation.ActivityListArgs
import app.ui.BaseFragment
import app.ui.ColleaguesArgs
import com.github.ybq.android.spinkit.SpinKitView
import com.google.android.material.textview.MaterialTextView
import com.jakewharton.rxbinding4.view.clicks
import com.shoptalk.eu.mobile.R
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import kotlinx.coroutines.launch
import java.util.concurrent.TimeUnit

class ActivityListFragment : BaseFragment(R.layout.fragment_activity_list) {
    /**
     * Built on first access from the fragment's uiCopiesProvider and disposables, so the adapter
     * and the event stream below come from this one instance.
     */
    private val listViewModel: ActivityListItemsViewModel by lazy{ ActivityListItemsViewModel(uiCopiesProvider, disposables)}
    /**
     * The factory needs the ActivityListArgs parcel stored under its class name. If the key is
     * absent, the first access throws IllegalStateException instead of building a view model
     * without arguments.
     */
    private val viewModel: ActivityListViewModel by viewModelLazyWithInit(ActivityListViewModelFactory::class.java) {
        val name = ActivityListArgs::class.java.name
        val args = if (arguments?.containsKey(name) == true) {
            requireArguments().getParcelable<ActivityListArgs>(name)
        } else {
            null
        }
        it.create(
            args ?: throw IllegalStateException(
                "Parcel " + ActivityListArgs::class.java.name + " not found in " + ActivityListFragment::class.java.name
            )
        )
    }
    private var initialized: Boolean = false

    /**
     * This screen supplies no ScreenController; the getter returns null on every read.
     */
    override val controller: ScreenController? get() {
        return null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Fails the same way a generated view binding does when a required view is absent
        fun missingView(id: Int): NullPointerException =
            NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))

        val ivActivityListBack = view.findViewById<AppCompatImageView>(R.id.ivActivityListBack)
            ?: throw missingView(R.id.ivActivityListBack)
        val ivDisplayNote = view.findViewById<AppCompatImageView>(R.id.ivDisplayNote)
            ?: throw missingView(R.id.ivDisplayNote)
        val pActivityList = view.findViewById<SpinKitView>(R.id.pActivityList)
            ?: throw missingView(R.id.pActivityList)
        val rlActivityListCurrentState = view.findViewById<LinearLayout>(R.id.rlActivityListCurrentStateContainer)
            ?: throw missingView(R.id.rlActivityListCurrentStateContainer)
        val rvActivityList = view.findViewById<RecyclerView>(R.id.rvActivityList)
            ?: throw missingView(R.id.rvActivityList)
        val srlActivitiesAction = view.findViewById<SwipeRefreshLayout>(R.id.srlActivitiesAction)
            ?: throw missingView(R.id.srlActivitiesAction)
        // Looked up only to enforce that the toolbar exists; the result is not kept or passed to
        // the binding.
        view.findViewById<Toolbar>(R.id.tbActivityList)
            ?: throw missingView(R.id.tbActivityList)
        val tvEmptyActivities = view.findViewById<MaterialTextView>(R.id.tvEmptyActivities)
            ?: throw missingView(R.id.tvEmptyActivities)
        val tvTitle = view.findViewById<MaterialTextView>(R.id.tvTitle)
            ?: throw missingView(R.id.tvTitle)

        // The root view must be a ConstraintLayout, otherwise this cast throws ClassCastException
        // before any wiring happens.
        val binding = ActivityListBinding(view as ConstraintLayout, ivActivityListBack,
            ivDisplayNote,
            pActivityList,
            rlActivityListCurrentState,
            rvActivityList,
            srlActivitiesAction,
            tvEmptyActivities,
            tvTitle)
        rvActivityList.adapter = listViewModel.adapter

        // Each list event kind maps to exactly one view-model handler, passing along the item it
        // carries.
        disposables.add(listViewModel.events
            .subscribe {
                    event ->
                when (event) {
                    is ActivityListEvent.Item -> viewModel.onActivityClick(event.item)
                    is ActivityListEvent.Note -> viewModel.onNoteClick(event.item)
                        is ActivityListEvent.Action->viewModel.onActionClick(event.item)
                        is ActivityListEvent.Close->viewModel.onCloseClick(event.item)
                    is ActivityListEvent.Refresh -> viewModel.onRefresh(event.item)
                }
            })

        // The swipe gesture calls refresh() with no item, unlike the Refresh list event, which
        // goes to onRefresh with its item.
        srlActivitiesAction.setOnRefreshListener { viewModel.refresh() }

        val renderer = ActivityListRenderer(binding)

        // Each flow needs its own coroutine because collect suspends until its flow ends. The view
        // lifecycle scope cancels all of them when the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.state().collect(renderer)
        }
        viewLifecycleOwner.lifecycleScope.launch {
            // Every emitted colleague list opens a new dialog, tagged with the dialog's class name
            // in the child fragment manager.
            viewModel.colleagues().collect { colleagues ->
                ColleaguesDialog.newInstance(ColleaguesArgs(colleagues))
                    .show(childFragmentManager, ColleaguesDialog::class.java.name)
            }
        }
        viewLifecycleOwner.lifecycleScope.launch {
           // Each check-in emission shows the not-started copy with a Close button.
           viewModel.checkIn().collect {
               showCopyDialog(
                   this@ActivityListFragment,
                   requireContext(),
                   uiCopiesProvider,
                   UiCopyKey.ASSOCIATE_PROGRAM_ACTIVITY_CHECKIN_NOT_STARTED,
                   DialogButton.CLOSE,
               )
           }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            // Each emission shows the elapsed-activity copy with an OK button.
            viewModel.prohibited().collect {
                showCopyDialog(
                    this@ActivityListFragment,
                    requireContext(),
                    uiCopiesProvider,
                    UiCopyKey.ACTION_PROHIBITED_ACTIVITY_ELAPSED,
                    DialogButton.OK,
                )
            }
        }

        // throttleFirst lets the first click through and drops further clicks for the next 500 ms.
        // It emits on a background scheduler by default, so observeOn moves the handler back to
        // the main thread. If the fragment has no activity, the click does nothing.
        disposables.add(
            ivActivityListBack.clicks()
                .throttleFirst(500L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { activity?.onBackPressedDispatcher?.onBackPressed() },
        )
        disposables.add(
            ivDisplayNote.clicks()
                .throttleFirst(500L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { viewModel.onRefreshNote() },
        )

        // Receives both the binding and the fragment, so actions can act on views and on
        // fragment-level APIs.
        val actionsCollector = ActivityListActionsCollector(binding, this)
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.actions().collect(actionsCollector)
        }

        // Reads the arguments again with the same key check. A missing parcel throws here as well.
        val argsName = ActivityListArgs::class.java.name
        val args = if (arguments?.containsKey(argsName) == true) {
            requireArguments().getParcelable<ActivityListArgs>(argsName)
        } else {
            null
        }
        // Runs after the flow collectors above are launched.
        viewModel.setActivityId(
            (args ?: throw IllegalStateException(
                "Parcel " + ActivityListArgs::class.java.name + " not found in " + ActivityListFragment::class.java.name
            )).activityId
        )

        // The header text comes from UI copies rather than a string resource.
        tvTitle.text = uiCopiesProvider.getCopy(UiCopyKey.ACTIVITY_LISTING_HEADER)
    }
}
