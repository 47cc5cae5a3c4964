/*
 * Fetches what the feedback is about, once per screen, and publishes it as a replayed host state;
 * it also owns the form builder's data provider. start remembers its args to avoid reloading and
 * clears them when the fetch fails, so a later start can retry.
 */
package feedback.form

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.formbuilder.ui.FormRequest
import app.formbuilder.ui.FormUiDataProvider
import app.inject.AppGraph
import com.norrovan.feedback.ui.host.FeedbackFormArgs
import com.norrovan.feedback.ui.host.FeedbackHost
import com.norrovan.feedback.ui.host.FeedbackHostState
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import java.io.IOException

/** The feedback screen: the header of what the feedback is about, and the form's data source. */
class FeedbackFormViewModel(private val graph: AppGraph) : ViewModel() {
    val uiDataProvider = FormUiDataProvider(graph.api, graph.appDataStore)
    /**
     * replay = 1 hands the last state to collectors that subscribe after it was emitted.
     */
    private val state = MutableSharedFlow<FeedbackHostState>(replay = 1)
    val hostState: SharedFlow<FeedbackHostState> = state
    private var args: FeedbackFormArgs? = null

    /** Loads the host of [args] once. */
    fun start(args: FeedbackFormArgs) {
        if (this.args != null) return
        this.args = args
        viewModelScope.launch {
            try {
                // The form is requested at the host path plus /form; for example, path feedback/42
                // gives feedback/42/form.
                state.emit(graph.api.get<FeedbackHost>(args.path).toState(FormRequest("${args.path}/form")))
            } catch (e: IOException) {
                this@FeedbackFormViewModel.args = null
            }
        }
    }
}
