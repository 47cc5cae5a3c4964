/*
 * Lists a program's reimbursement requests. The view model keeps the fetched list and an error in
 * two state flows, and the fragment renders them together while its view lives. A load resets
 * both, which shows the progress view, then fills one of them. A row tap pushes the request's
 * details onto the stack that holds this fragment.
 */
package overview

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.copies.UiCopyKey
import app.extensions.setVisibleOrGone
import app.inject.AppGraph
import app.reimbursement.ReimbursementDetailsFragment
import app.reimbursement.ReimbursementRequest
import app.reimbursement.inflater
import app.screen.ScreenController
import app.ui.BaseFragment
import com.norrovan.base.ErrorView
import com.shoptalk.eu.mobile.R
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import navigation.FragmentStackController
import java.io.IOException

class ReimbursementListViewModel(private val graph: AppGraph) : ViewModel() {
    /**
     * null means not loaded yet or reloading, unlike an empty list.
     */
    val requests = MutableStateFlow<List<ReimbursementRequest>?>(null)
    val error = MutableStateFlow<String?>(null)

    fun load(cId: Long) {
        error.value = null
        requests.value = null
        viewModelScope.launch {
            try {
                requests.value = graph.api.get<List<ReimbursementRequest>>("reimbursements?cId=$cId")
            } catch (e: IOException) {
                error.value = e.message.orEmpty()
            }
        }
    }
}

/** The signed-in user's reimbursement requests of a program; a tap opens a request's details. */
class ReimbursementListFragment : BaseFragment(R.layout.fragment_reimbursement_list) {
    override val controller: ScreenController? get() = null
    private val viewModel by viewModelLazy(ReimbursementListViewModel::class.java)
    private val adapter = RequestAdapter()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Set by newInstance; getLong gives 0 if the argument is absent.
        val cId = requireArguments().getLong(C_ID)
        view.findViewById<RecyclerView>(R.id.rvReimbursement).let {
            it.layoutManager = LinearLayoutManager(context)
            it.adapter = adapter
        }
        val state = view.findViewById<ViewGroup>(R.id.flReimbursementState)
        viewLifecycleOwner.lifecycleScope.launch {
            // State flows always hold a value, so this renders at once: both null shows progress,
            // an error adds the error view, and the list shows the requests or nothing.
            viewModel.requests.combine(viewModel.error) { requests, error -> requests to error }.collect { (requests, error) ->
                view.findViewById<View>(R.id.pReimbursement).setVisibleOrGone(requests == null && error == null)
                adapter.requests = requests.orEmpty()
                // The whole list is replaced, so every row rebinds.
                adapter.notifyDataSetChanged()
                // Cleared on every emission so at most one error view is shown.
                state.removeAllViews()
                if (error != null) {
                    state.addView(ErrorView(requireContext()).apply {
                        showError(error, uiCopiesProvider.getCopy(UiCopyKey.RETRY)) { viewModel.load(cId) }
                    })
                }
            }
        }
        // Runs on every view creation, so a rebuilt view fetches the list again.
        viewModel.load(cId)
    }

    private inner class RequestAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var requests: List<ReimbursementRequest> = emptyList()

        override fun getItemCount() = requests.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
            parent.inflater.inflate(android.R.layout.simple_list_item_2, parent, false)
        ) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val request = requests[position]
            holder.itemView.findViewById<TextView>(android.R.id.text1).text = request.title
            holder.itemView.findViewById<TextView>(android.R.id.text2).text =
                "${uiCopiesProvider.getCopy(request.status.copyKey)} · ${request.currency} ${"%.2f".format(request.totalAmount)}"
            holder.itemView.setOnClickListener {
                // of() finds the controller registered for this fragment's parent manager; it
                // throws if none was initialized there.
                FragmentStackController.of(this@ReimbursementListFragment).pushFragment(ReimbursementDetailsFragment.newInstance(request.id))
            }
        }
    }

    companion object {
        private const val C_ID = "cId"

        fun newInstance(cId: Long) = ReimbursementListFragment().apply { arguments = bundleOf(C_ID to cId) }
    }
}
