/*
 * Shows one form field's options in a bottom sheet and passes the user's actions to
 * SelectionOptionsViewModel. The arguments bundle must hold a SelectionOptionsArgs under its class
 * name. onViewCreated reads it, sets up the buttons for the selection type, and starts collecting
 * the view model's messages, Done-enabled flag, state and close events. Only after that does it
 * call init with the args. Each state decides whether the loader, the list or the error text is
 * visible, and success states feed an OptionAdapter that is built on the first of them. Rx click
 * subscriptions live in disposables and are cleared when the view is destroyed.
 */
package formselect

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.activity.ViewRefreshTask
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import app.ui.BaseBottomSheetFragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.jakewharton.rxbinding4.view.clicks
import com.norrovan.core.platformutils.stickyheaders.StickyLayoutManager
import com.shoptalk.eu.mobile.R
import config.FragmentConfig
import app.formbuilder.ui.SelectionType
import formselect.SelectionOptionsContract.State
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch
import app.copies.UiCopyKey
import app.viewbinding.viewBinding
import app.extensions.hide
import app.extensions.hideKeyboard
import app.extensions.show

/**
 * Bottom sheet listing the options of one form field. It cannot open without an SelectionOptionsArgs
 * in its arguments.
 */
class SelectionOptionsFragment : BaseBottomSheetFragment() {
    private val viewModel: SelectionOptionsViewModel by viewModelLazy(SelectionOptionsViewModel::class.java)
    /**
     * Bound through SelectionOptionsBinder, so it is valid only between onViewCreated and
     * onDestroyView.
     */
    val binding by viewBinding(SelectionOptionsBinder)

    /**
     * Stays null until the first success state, so showError before then submits nothing.
     */
    private var adapter: OptionAdapter? = null
    /**
     * Query of the list last handed to the adapter. It starts empty, so a first success state with
     * an empty query does not count as a new search.
     */
    private var shownQuery = ""

    override fun fragmentConfig(): FragmentConfig? = null

    override fun onCreate(bundle: Bundle?) {
        configureDialog()
        super.onCreate(bundle)
    }

    override fun onCreateView(inflater: LayoutInflater, group: ViewGroup?, bundle: Bundle?): View =
        inflater.inflate(R.layout.bottomsheet_multiple_selection_options, group, false)

    override fun onDestroyView() {
        // Drops the Done and Cancel click subscriptions, along with any the adapter added to the
        // same container, so they do not outlive this view. A new view adds fresh ones.
        disposables.clear()
        super.onDestroyView()
    }

    override fun onPause() {
        // Closes the soft keyboard opened by the search field, so it does not stay up after the
        // sheet stops being in the foreground.
        binding.etSearch.hideKeyboard()
        super.onPause()
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)

        val key = SelectionOptionsArgs::class.java.name
        // Throws IllegalStateException with the class names when the key is absent or maps to
        // null, so the sheet never runs without args.
        val parcel: SelectionOptionsArgs =
            (if (arguments?.containsKey(key) == true) requireArguments().getParcelable<SelectionOptionsArgs>(key) else null)
                ?: error(
                    "Parcel ${SelectionOptionsArgs::class.java.name} not found in ${SelectionOptionsFragment::class.java.name}"
                )

        // Posted so it runs once the view is attached and the dialog's behavior exists. It opens
        // the sheet fully expanded instead of at its peek height.
        view.post {
            (dialog as? BottomSheetDialog)?.behavior?.state = BottomSheetBehavior.STATE_EXPANDED
        }

        // Checkbox fields confirm through Done, so it is shown. Radio fields hide it. Any other
        // type keeps the visibility from the layout.
        when (parcel.formField.selectionType()) {
            SelectionType.CHECKBOX -> {
                binding.btnDone.show()
            }

            SelectionType.RADIO -> {
                binding.btnDone.hide()
            }

            else -> {}
        }

        // Only the colour of the two labels changes here. Their click listeners below are still
        // set, and the same flag is passed to OptionAdapter.
        if (!parcel.selectAllEnabled) {
            binding.tvSelectAll.setTextColor(ContextCompat.getColor(requireContext(), R.color.grey_110))
            binding.tvClearAll.setTextColor(ContextCompat.getColor(requireContext(), R.color.grey_110))
        }

        // debounce emits only after 500 ms without a further tap, so a burst of taps gives one
        // call, delivered late on a background scheduler. That is why observeOn moves it to the
        // main thread before the view model and dismiss are touched.
        disposables.add(
            binding.btnDone.clicks()
                .debounce(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // Called before dismiss, so the view model handles Done while the fragment is
                    // still attached.
                    viewModel.onDoneClicked()
                    dismiss()
                }
        )

        disposables.add(
            binding.btnCancel
                .clicks()
                .debounce(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    dismiss()
                }
        )

        binding.etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int,
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int,
            ) {
            }

            // Only the final text matters. Every edit, including clearing the field, sends the
            // whole current text to the view model.
            override fun afterTextChanged(text: Editable?) {
                viewModel.onSearchQueryChanged(text.toString())
            }
        })

        val messageHandler = SnackbarMessageHandler(view)
        // Each collector runs in the view lifecycle scope, so it is cancelled with the view and
        // restarted by the next onViewCreated.
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.messages().collect(messageHandler)
        }

        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.doneEnabled().collect { enableDone ->
                binding.btnDone.isEnabled = enableDone
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.state().collect { state ->
                when (state) {
                    State.Idle -> {
                        binding.pLoader.show()
                        binding.recyclerOptions.hide()
                        binding.tvErrorEmptyText.hide()
                    }

                    is State.Success -> {
                        // A recreated view brings a RecyclerView with no adapter. In that case a
                        // new adapter is built and replaces the field, and on later states of the
                        // same view this branch is skipped. The adapter gets the fragment's
                        // lifecycleScope, not the view's.
                        if (binding.recyclerOptions.adapter == null) {
                            val optionAdapter =
                                OptionAdapter(
                                    disposables,
                                    parcel.selectAllEnabled,
                                    childFragmentManager,
                                    lifecycleScope,
                                    OptionClickAction(this@SelectionOptionsFragment),
                                )
                            adapter = optionAdapter
                            // Fails fast if the fragment is no longer attached.
                            requireContext()
                            // The adapter is passed for both of StickyLayoutManager's parameters.
                            binding.recyclerOptions.layoutManager =
                                StickyLayoutManager(optionAdapter, optionAdapter)
                            // With no item animator, list updates apply without change animations.
                            binding.recyclerOptions.itemAnimator = null
                            binding.recyclerOptions.adapter = adapter
                        }
                        // A new search scrolls the options to the top once they are shown.
                        adapter?.submitList(state.values, ViewRefreshTask(3, this@SelectionOptionsFragment).takeIf { state.query != shownQuery })
                        // Worked example: shownQuery starts empty. A first state with query ""
                        // passes no task. Typing "ab" gives a state with query "ab", which passes
                        // the task and stores "ab". A later state that is still "ab", such as one
                        // after a selection change, passes null again.
                        shownQuery = state.query

                        binding.recyclerOptions.show()
                        binding.tvErrorEmptyText.hide()
                        binding.pLoader.hide()

                        // Search visibility follows each state, so the view model can show or hide
                        // it at any time. GONE also removes the space it would take.
                        if (state.showSearch) {
                            binding.etSearch.visibility = View.VISIBLE
                            binding.divider.visibility = View.VISIBLE
                        } else {
                            binding.etSearch.visibility = View.GONE
                            binding.divider.visibility = View.GONE
                        }
                    }

                    is State.Failure -> {
                        showError(state.reason)
                    }

                    is State.CompactFailure -> {
                        // CompactFailure carries a reason that must be turned into a String first,
                        // unlike Failure.
                        showError(state.reason.asString())
                    }

                    else -> {}
                }
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // A false value is ignored, so only true closes the sheet.
            viewModel.closeEvents().collect { shouldClose ->
                if (shouldClose) dismiss()
            }
        }

        binding.btnCancel.text = uiCopiesProvider.getCopy(UiCopyKey.CANCEL)
        binding.tvClearAll.text = uiCopiesProvider.getCopy(UiCopyKey.CLEAR_ALL)
        binding.btnDone.text = uiCopiesProvider.getCopy(UiCopyKey.DONE)
        binding.tvSelectAll.text = uiCopiesProvider.getCopy(UiCopyKey.SELECT_ALL)
        // true selects every option and false clears them. The view model decides what that means.
        binding.tvSelectAll.setOnClickListener { viewModel.onSelectAll(true) }
        binding.tvClearAll.setOnClickListener { viewModel.onSelectAll(false) }
        binding.etSearch.hint = uiCopiesProvider.getCopy(UiCopyKey.TYPE_TO_SEARCH)
        binding.tvLabel.text = parcel.label
        // Called last. By now every collector has been launched and all views are set up, so
        // whatever init triggers reaches a ready screen.
        viewModel.init(parcel)
    }

    /**
     * Clears the adapter so that stale options do not come back when a later success state shows
     * the list again.
     */
    private fun showError(reason: String) {
        binding.recyclerOptions.hide()
        binding.tvErrorEmptyText.show()
        binding.pLoader.hide()
        binding.tvErrorEmptyText.text = reason
        adapter?.submitList(emptyList())
    }

    companion object
}
