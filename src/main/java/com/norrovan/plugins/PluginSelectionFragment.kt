/*
 * Shows the plugin selection screen. It reads a PluginSelectionParcel from the fragment arguments,
 * resolves the views of a regular selection layout and a two-column filter layout, and wraps them
 * in one RootBinding. Plugin lists flow from the view model's LiveData into a SelectionAdapter.
 * Throttled clicks, tab picks, search text and handler events flow back into the view model, and
 * the Rx subscriptions are collected in disposables. Everything is wired in onViewCreated, and the
 * view model is seeded from the parcel's selection only after the listeners are attached.
 */
package com.norrovan.plugins

import io.reactivex.rxjava3.kotlin.plusAssign
import parcel.ArgumentParcel
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import androidx.viewbinding.ViewBindings
import com.jakewharton.rxbinding4.view.clicks
import com.google.android.material.textview.MaterialTextView
import com.norrovan.core.platformutils.uiactionhelpers.FragmentActionUiHelper
import com.norrovan.core.platformutils.views.SearchView
import com.shoptalk.eu.mobile.R
import java.util.concurrent.TimeUnit
import app.ui.BaseFragment
import app.ui.FooterAdapter
import app.selection.SelectionAdapter
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import app.screen.ScreenController
import app.copies.UiCopyKey
import databinding.FilterBinding
import databinding.RootBinding
import databinding.SelectionBinding

class PluginSelectionFragment : BaseFragment(R.layout.fragment_plugin_selection) {
    val viewModel: PluginSelectionViewModel by viewModelLazy(PluginSelectionViewModel::class.java)
    /**
     * Turns a tab position into the view model's plugin at that position.
     */
    private val tabSelectionHandler = TabSelectionHandler { position ->
        viewModel.pluginAt(position)
    }
    private val searchHandler = SearchHandler()
    private val pluginsAdapter = SelectionAdapter()
    /**
     * Created on first access, so disposables and uiCopiesProvider are read at that point, not
     * when the fragment is constructed.
     */
    val filterController by lazy {
        FilterController(disposables, uiCopiesProvider, FilterSelectionCallback(this))
    }
    private val footerAdapter = FooterAdapter()
    val filterHandler = FilterHandler()

    /**
     * This screen supplies no ScreenController.
     */
    override val controller: ScreenController?
        get() = null

    companion object Factory {
        /**
         * Stores the parcel under the class's fully qualified name, which is the same key
         * onViewCreated reads, so both sides must keep using it.
         */
        fun newInstance(pluginSelectionParcel: PluginSelectionParcel): PluginSelectionFragment {
            val fragment = PluginSelectionFragment()
            val bundle = Bundle()
            bundle.putParcelable(
                PluginSelectionParcel::class.java.name,
                pluginSelectionParcel
            )
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val parcelName = PluginSelectionParcel::class.java.name
        val args = arguments
        // Missing arguments or a missing key give null, which then fails with an
        // IllegalStateException naming the parcel and fragment classes. A different parcelable
        // stored under the key fails the cast with a ClassCastException.
        val parcel: ArgumentParcel? = if (args != null && args.containsKey(parcelName)) {
            requireArguments().getParcelable<ArgumentParcel>(parcelName)
        } else {
            null
        }
        if (parcel == null) {
            throw IllegalStateException(
                "Parcel " + PluginSelectionParcel::class.java.name + " not found in " +
                    PluginSelectionFragment::class.java.name
            )
        }
        val pluginSelectionParcel = parcel as PluginSelectionParcel

        // Every required view is found by id, and the regular-layout views are searched inside
        // this included view. A missing id fails at once with a NullPointerException naming the
        // resource, so layout ids and these lookups must stay in step.
        val regularView = ViewBindings.findChildViewById<View>(view, R.id.ilPluginSelectionRegular)
            ?: throw NullPointerException(
                "Missing required view with ID: " + view.resources.getResourceName(R.id.ilPluginSelectionRegular)
            )
        val applyContainer = ViewBindings.findChildViewById<ConstraintLayout>(
            regularView, R.id.clSelectionFilterApplyContainer
        ) ?: throw NullPointerException(
            "Missing required view with ID: " +
                regularView.resources.getResourceName(R.id.clSelectionFilterApplyContainer)
        )
        val bottomContainer = ViewBindings.findChildViewById<ConstraintLayout>(
            regularView, R.id.clSelectionFilterBottomContainer
        ) ?: throw NullPointerException(
            "Missing required view with ID: " +
                regularView.resources.getResourceName(R.id.clSelectionFilterBottomContainer)
        )
        val pluginOptions = ViewBindings.findChildViewById<RecyclerView>(
            regularView, R.id.rlPluginSelectionOptions
        ) ?: throw NullPointerException(
            "Missing required view with ID: " +
                regularView.resources.getResourceName(R.id.rlPluginSelectionOptions)
        )
        val emptyContainer = ViewBindings.findChildViewById<RelativeLayout>(
            regularView, R.id.rlPluginsSelectionEmptyContainer
        ) ?: throw NullPointerException(
            "Missing required view with ID: " +
                regularView.resources.getResourceName(R.id.rlPluginsSelectionEmptyContainer)
        )
        val tabs = ViewBindings.findChildViewById<SegmentedControlPluginSelection>(
            regularView, R.id.sgTabs
        ) ?: throw NullPointerException(
            "Missing required view with ID: " + regularView.resources.getResourceName(R.id.sgTabs)
        )
        val searchView = ViewBindings.findChildViewById<SearchView>(regularView, R.id.svPlugins)
            ?: throw NullPointerException(
                "Missing required view with ID: " + regularView.resources.getResourceName(R.id.svPlugins)
            )
        val toolbar = ViewBindings.findChildViewById<ConstraintLayout>(regularView, R.id.tbPluginsSelection)
            ?: throw NullPointerException(
                "Missing required view with ID: " +
                    regularView.resources.getResourceName(R.id.tbPluginsSelection)
            )
        val cancelView = ViewBindings.findChildViewById<TextView>(regularView, R.id.tvActionCancel)
            ?: throw NullPointerException(
                "Missing required view with ID: " + regularView.resources.getResourceName(R.id.tvActionCancel)
            )
        val labelView = ViewBindings.findChildViewById<TextView>(regularView, R.id.tvLabel)
            ?: throw NullPointerException(
                "Missing required view with ID: " + regularView.resources.getResourceName(R.id.tvLabel)
            )
        val selectedFilterCount = ViewBindings.findChildViewById<MaterialTextView>(
            regularView, R.id.tvSelectionFilterScreenSelectedFilterCount
        ) ?: throw NullPointerException(
            "Missing required view with ID: " +
                regularView.resources.getResourceName(R.id.tvSelectionFilterScreenSelectedFilterCount)
        )
        val applyView = ViewBindings.findChildViewById<TextView>(regularView, R.id.tvSelectionsFilterApply)
            ?: throw NullPointerException(
                "Missing required view with ID: " +
                    regularView.resources.getResourceName(R.id.tvSelectionsFilterApply)
            )
        val clearAllView = ViewBindings.findChildViewById<TextView>(regularView, R.id.tvSelectionsFilterClearAll)
            ?: throw NullPointerException(
                "Missing required view with ID: " +
                    regularView.resources.getResourceName(R.id.tvSelectionsFilterClearAll)
            )
        val divider = ViewBindings.findChildViewById<AppCompatImageView>(regularView, R.id.vDividerVertical)
            ?: throw NullPointerException(
                "Missing required view with ID: " + regularView.resources.getResourceName(R.id.vDividerVertical)
            )
        // The arguments are positional and must follow SelectionBinding's declared order. The cast
        // fails if the included layout's root is not a ConstraintLayout.
        val selectionBinding = SelectionBinding(
            regularView as ConstraintLayout, applyContainer, bottomContainer, pluginOptions, emptyContainer,
            tabs, searchView, toolbar, cancelView, labelView, selectedFilterCount, applyView, clearAllView,
            divider
        )
        val twoColumnView = ViewBindings.findChildViewById<View>(view, R.id.ilTwoColumnFilter)
            ?: throw NullPointerException(
                "Missing required view with ID: " + view.resources.getResourceName(R.id.ilTwoColumnFilter)
            )
        // The two-column filter layout is bound through FilterBinding.bind instead of per-view
        // lookups.
        val filterBinding = FilterBinding.bind(twoColumnView)
        val binding = RootBinding(view as ConstraintLayout, selectionBinding, filterBinding, 3)

        // Only a successful load updates the list, and null data is shown as an empty list. Any
        // other state leaves the list unchanged here.
        viewModel.pluginsState().observe(viewLifecycleOwner) { pluginState ->
            when (pluginState) {
                is PluginState.ApiSuccess ->
                    pluginsAdapter.submitList(pluginState.data ?: emptyList())
                else -> Unit
            }
        }

        pluginOptions.run {
            layoutManager = LinearLayoutManager(requireContext())
            (itemAnimator as? SimpleItemAnimator)?.supportsChangeAnimations = false
            // With the animator removed, list updates from submitList appear without item
            // animations.
            itemAnimator = null
            adapter = pluginsAdapter
        }
        // Adapter clicks go to the view model. This subscription, like every Rx subscription
        // below, is held in disposables.
        disposables += pluginsAdapter.clickStream.subscribe { viewModel.onSelectionClicked(it) }
        FragmentActionUiHelper().bindActionUi(this, uiCopiesProvider, viewModel.actions(), hiddenStateRelay)

        searchView.setExpandedModeBackGroundColor(R.color.grey_120)
        searchView.setCornerRadius(R.dimen._25dp)

        // throttleFirst lets the first click of each 500 ms window through and drops the rest, so
        // taps at 0, 200 and 600 ms yield clicks at 0 and 600 ms.
        viewModel.setClearAllClicks(clearAllView.clicks().throttleFirst(500L, TimeUnit.MILLISECONDS))
        viewModel.setApplyClicks(applyContainer.clicks().throttleFirst(500L, TimeUnit.MILLISECONDS))
        viewModel.setCancelClicks(cancelView.clicks().throttleFirst(500L, TimeUnit.MILLISECONDS))
        // Tab changes go through PluginSelectionTabListener, which needs the root binding to reach
        // the search field.
        tabs.setOnTabSelectedListener(PluginSelectionTabListener(binding, this))

        // The safe call skips adding the watcher when the search view has no etSearch child.
        searchView.findViewById<EditText>(R.id.etSearch)?.addTextChangedListener(
            SearchTextWatcher(this)
        )
        // Closing the filter dialog is reported to the view model.
        disposables += filterHandler.closed
            .subscribe { viewModel.onFilterDialogClicked() }
        disposables += tabSelectionHandler.tabClicked
            .subscribe { item -> viewModel.onTabClicked(item) }

        // The filter layout's buttons use a shorter 300 ms throttle and deliver their clicks on
        // the main thread.
        disposables += filterBinding.tvSelectionsFilterClearAll.clicks()
            .throttleFirst(300L, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { viewModel.onClearFiltersClicked() }

        // Closing the filter is handled by the binding itself rather than by the view model.
        disposables += filterBinding.tvSelectionsFilterClose.clicks()
            .throttleFirst(300L, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { binding.closeFilterState(this) }

        disposables += filterBinding.clSelectionFilterApplyContainer.clicks()
            .throttleFirst(300L, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { viewModel.onApplyFiltersClicked() }

        // This field may be null, and it is passed as is to onSearchItemChanged on each new query.
        val searchEditText = searchView.findViewById<EditText>(R.id.etSearch)
        viewModel.searchQuery().observe(viewLifecycleOwner) { searchItem ->
            binding.onSearchItemChanged(this, searchEditText, searchItem)
        }
        // The filter layout has its own search field, which is watched separately from the regular
        // one.
        filterBinding.svPlugins.etSearch.addTextChangedListener(
            FilterSearchWatcher(this)
        )
        disposables += searchHandler.eventFlow
            .subscribe { event -> viewModel.onSearchEvent(event) }

        // The parcel's selection is handed to the view model on each view creation.
        viewModel.initialize(pluginSelectionParcel.selection)

        // Both layouts get the same labels from uiCopiesProvider: CANCEL, FILTERS, CLEAR and APPLY
        // each appear on one view in each layout.
        cancelView.text = uiCopiesProvider[UiCopyKey.CANCEL]
        labelView.text = uiCopiesProvider[UiCopyKey.FILTERS]
        filterBinding.tvSelectionsFilterClose.text = uiCopiesProvider[UiCopyKey.CANCEL]
        filterBinding.tvSelectionsFilterClearAll.text = uiCopiesProvider[UiCopyKey.CLEAR]
        clearAllView.text = uiCopiesProvider[UiCopyKey.CLEAR]
        filterBinding.tvLabel.text = uiCopiesProvider[UiCopyKey.FILTERS]
        filterBinding.tvSelectionsFilterApply.text = uiCopiesProvider[UiCopyKey.APPLY]
        applyView.text = uiCopiesProvider[UiCopyKey.APPLY]
    }
}
