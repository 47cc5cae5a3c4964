/*
 * Draws the contact list view model's uiState. Content shows the list; Empty and Error show an
 * ErrorView added to the root, and its retry calls the view model. The optional args come from the
 * arguments bundle under the args class's name. Without them, the repository loads the user's own
 * share. Each row shows a contact's name and their notes, one per line.
 */
package app.contactlist

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.contactlist.ContactListViewModel.ContactItem
import app.contactlist.ContactListViewModel.UiState
import app.copies.UiCopyKey
import app.screen.ScreenController
import app.ui.BaseFragment
import com.norrovan.base.ErrorView
import com.shoptalk.eu.mobile.R
import diff.DiffCallback
import kotlinx.coroutines.launch

/** The contact list: contacts with their notes, or the empty or error state with retry. */
class ContactListFragment : BaseFragment(R.layout.fragment_contact_list) {
    /**
     * Args may be absent, and the view model then loads the user's own share.
     */
    private val viewModel by viewModelLazyWithInit(ContactListViewModel.Factory::class.java) {
        it.create(arguments?.getParcelable(ContactListArgs::class.java.name))
    }

    override val controller: ScreenController? get() = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val adapter = ContactAdapter()
        val list = view.findViewById<RecyclerView>(R.id.rvContacts).also { it.adapter = adapter }
        // The root view must be a ViewGroup; a new error view is added on each view creation.
        val stateView = ErrorView(requireContext()).also { (view as ViewGroup).addView(it) }
        val retry = uiCopiesProvider.getCopy(UiCopyKey.RETRY)
        viewLifecycleOwner.lifecycleScope.launch {
            // uiState starts as null, so both views stay hidden and no branch runs until the first
            // load ends.
            viewModel.uiState.collect { state ->
                list.isVisible = state is UiState.Content
                stateView.isVisible = state is UiState.Empty || state is UiState.Error
                when (state) {
                    is UiState.Content -> adapter.submitList(state.items)
                    is UiState.Empty -> stateView.showError(uiCopiesProvider.getCopy(UiCopyKey.NO_RESULT_FOUND), retry, viewModel::retry)
                    is UiState.Error -> stateView.showError(state.message, retry, viewModel::retry)
                }
            }
        }
    }

    /**
     * Each row's notes are joined with line breaks into one text view.
     */
    private class ContactAdapter : ListAdapter<ContactItem, RecyclerView.ViewHolder>(DiffCallback()) {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_contact, parent, false)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            holder.itemView.findViewById<TextView>(R.id.tvContactName).text = getItem(position).name
            holder.itemView.findViewById<TextView>(R.id.tvContactNotes).text = getItem(position).notes.joinToString("\n")
        }
    }
}
