/*
 * Shows a tabletalk's candidates in a plain RecyclerView. A tap on a selectable row asks the
 * parent fragment's TabletalkDetailsViewModel to add that person, then closes this screen. The
 * view model comes from ViewModelProvider on requireParentFragment, so the candidates loaded here
 * and the participant added both end up in the parent's state. The fragment must therefore be a
 * child of the fragment that owns that view model.
 */
package acceptreject

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.screen.ScreenController
import app.ui.BaseFragment
import kotlinx.coroutines.launch
import participants.ListItem
import participants.ParticipantAdapter

/** The candidates of a tabletalk by organisation; tapping a person adds them to the tabletalk. */
class AddParticipantFragment : BaseFragment() {
    override val controller: ScreenController? get() = null

    private val host by lazy { ViewModelProvider(requireParentFragment())[TabletalkDetailsViewModel::class.java] }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        RecyclerView(requireContext()).apply { layoutManager = LinearLayoutManager(context) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val adapter = ParticipantAdapter(uiCopiesProvider, disposables)
        (view as RecyclerView).adapter = adapter
        // Positions that isSelectableAt rejects are dropped before the cast to
        // ListItem.ParticipantItem below.
        disposables.add(adapter.clicks.filter { adapter.isSelectableAt(it) }.subscribe {
            host.addParticipant(adapter.currentItems[it] as ListItem.ParticipantItem)
            dismiss()
        })
        // The list follows the candidates state for as long as the view lives, and loadCandidates
        // then fills it from the server.
        viewLifecycleOwner.lifecycleScope.launch { host.candidates.collect(adapter::submitList) }
        host.loadCandidates()
    }
}
