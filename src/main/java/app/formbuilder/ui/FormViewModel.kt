/*
 * Drives a form screen from coroutines in the given scope: load fetches the form and emits
 * Loading, then either Loaded, with each element built by its type, or Error on an IOException.
 * submit sends answers for the stored request and emits a Message. All states go through one
 * shared flow that replays the latest state to new collectors.
 */
package app.formbuilder.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import java.io.IOException

/** Loads a form from the server and submits its answers; [state] tells the screen what to show. */
class FormViewModel(private val provider: FormUiDataProvider, private val scope: CoroutineScope) {
    sealed class FormState {
        class Loaded(val recyclerViewFormDataState: List<BaseFormElement<*>>, val title: String?, val description: String?) : FormState()
        object Loading : FormState()
        object Error : FormState()
        /** A text for the attendee; [submitted] when the server took the answers. */
        class Message(val text: String, val submitted: Boolean) : FormState()
    }

    /**
     * The 8 extra slots let emit return at once while collectors lag; once they are full, emit
     * suspends.
     */
    private val states = MutableSharedFlow<FormState>(replay = 1, extraBufferCapacity = 8)
    val state: SharedFlow<FormState> = states
    private var request: FormRequest? = null

    fun load(request: FormRequest) {
        this.request = request
        scope.launch {
            states.emit(FormState.Loading)
            states.emit(
                try {
                    val form = provider.form(request)
                    FormState.Loaded(form.elements.map { it.type.create(it) }, form.title, form.description)
                } catch (e: IOException) {
                    FormState.Error
                }
            )
        }
    }

    fun submit(answers: Map<String, Any?>) {
        // Until load has stored a request, submit returns without emitting anything.
        val request = request ?: return
        scope.launch {
            states.emit(
                try {
                    FormState.Message(provider.submit(request, answers).message, true)
                } catch (e: IOException) {
                    // A failure with no message becomes an empty text, with submitted false.
                    FormState.Message(e.message.orEmpty(), false)
                }
            )
        }
    }
}
