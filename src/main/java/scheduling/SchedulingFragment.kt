/*
 * Renders the scheduling screen in Compose from SchedulingViewModel's state. It shows the meeting
 * card if there is one, an error text if there is one, then one cell per video option. Copies and
 * theme attribute colours reach the composables through composition locals. Taps go back to the
 * view model, whose answer replaces the state and recomposes the column.
 */
package scheduling

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import app.scheduling.ui.MeetingCard
import app.scheduling.ui.VideoCell
import app.screen.ScreenController
import app.ui.BaseFragment
import app.util.DialogUtils
import common.LocalAttributeColor
import common.LocalLocalizer
import common.Localizer

/** Meeting scheduling: the scheduled meeting's card and the video options to choose from. */
class SchedulingFragment : BaseFragment() {
    override val controller: ScreenController? get() = null

    val viewModel by viewModelLazy(SchedulingViewModel::class.java)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ComposeView(requireContext()).apply {
            setContent {
                // collectAsState recomposes the content each time the view model publishes a new
                // State.
                val state by viewModel.state.collectAsState()
                CompositionLocalProvider(
                    LocalLocalizer provides Localizer { uiCopiesProvider.getCopy(it) },
                    LocalAttributeColor provides { Color(DialogUtils.resolveColor(context, it)) },
                ) {
                    Column(Modifier.verticalScroll(rememberScrollState())) {
                        state.topBar?.let { MeetingCard(it, viewModel::onDeleteClicked) }
                        state.error?.let { Text(it) }
                        state.cells.forEach { cell -> VideoCell(cell) { viewModel.onVideoClicked(cell) } }
                    }
                }
            }
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A load starts each time the view is created, for example again when the fragment returns
        // from the back stack with a new view.
        viewModel.load()
    }
}
