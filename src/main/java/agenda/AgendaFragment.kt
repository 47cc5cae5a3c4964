/*
 * Shows the agenda with two adapters, the day strip and the session cards, both fed from
 * AgendaViewModel's state. Day taps and card clicks are sent back to the view model. Note requests
 * from the view model open a note dialog whose text goes back through saveNote. start is called
 * after the collectors are in place.
 */
package agenda

import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import app.screen.ScreenController
import app.ui.BaseFragment
import com.shoptalk.eu.mobile.R
import kotlinx.coroutines.launch
import schedule.showNoteDialog

/** The event agenda: the day strip over the chosen day's session cards. */
class AgendaFragment : BaseFragment(R.layout.fragment_agenda) {
    override val controller: ScreenController? get() = null

    private val viewModel by viewModelLazy(AgendaViewModel::class.java)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val days = AgendaDayAdapter()
        val cards = AgendaAdapter(disposables, childFragmentManager, uiCopiesProvider)
        view.findViewById<RecyclerView>(R.id.rvAgendaDays).adapter = days
        view.findViewById<RecyclerView>(R.id.rvAgenda).adapter = cards
        // The position indexes the day list last published, which the view model relies on.
        disposables.add(days.positionStream.subscribe(viewModel::onDaySelected))
        disposables.add(cards.clickRelay.subscribe(viewModel::onClick))
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.state.collect {
                // Both lists come from the same state, so the selected day and the cards shown
                // always match.
                days.submitList(it.days)
                cards.submitList(it.cards)
            }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.noteRequests.collect { request ->
                showNoteDialog(requireContext(), uiCopiesProvider, request.note) { viewModel.saveNote(request, it) }
            }
        }
        // start is not guarded, so each new view loads the agenda again.
        viewModel.start()
    }
}
