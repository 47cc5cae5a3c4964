/*
 * Drives the options sheet from a parcel that describes the field. It keeps the chosen ids and the
 * search text, and each change ends in publish. publish filters labels by the query, groups them
 * under optional group labels, marks chosen rows and sets the Done flag. store writes the choice
 * back to the element in SelectionState.current and refreshes that element's view; it runs on
 * Done, or at once for a radio field, which also asks the sheet to close.
 */
package formselect

import androidx.lifecycle.ViewModel
import app.copies.UiCopiesProvider
import app.copies.UiCopyKey
import app.formbuilder.ui.FormCopyKey
import app.formbuilder.ui.OptionItem
import app.formbuilder.ui.SelectionType
import app.inject.AppGraph
import formfield.SingleSelectFormView
import formselect.SelectionOptionsContract.State
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

interface SelectionOptionsContract {
    sealed class State {
        object Idle : State()
        data class Success(val values: List<OptionItem>, val showSearch: Boolean, val query: String) : State()
        data class Failure(val reason: String) : State()
        data class CompactFailure(val reason: CopyReason) : State()
    }

    /**
     * Resolves its copy only when asString is called.
     */
    class CopyReason(private val copies: UiCopiesProvider, private val key: Any) {
        fun asString() = copies.getCopy(key)
    }
}

/**
 * The options sheet: the field's options (grouped, filtered by the search) and the choice, stored
 * into [SelectionState.current] on Done, or at once for a single choice.
 */
class SelectionOptionsViewModel(graph: AppGraph) : ViewModel() {
    private val copies = graph.uiCopiesProvider
    private val state = MutableStateFlow<State>(State.Idle)
    /**
     * The buffer of four lets tryEmit hand messages to collectors without suspending.
     */
    private val messages = MutableSharedFlow<String>(extraBufferCapacity = 4)
    private val doneEnabled = MutableStateFlow(false)
    private val close = MutableStateFlow(false)
    private lateinit var parcel: SelectionOptionsArgs
    private var chosen = emptySet<String>()
    private var query = ""

    fun state() = state
    fun messages() = messages
    fun doneEnabled() = doneEnabled
    fun closeEvents() = close

    fun init(parcel: SelectionOptionsArgs) {
        // Chosen ids come from the parcel only on the first init, so a repeated init keeps the
        // choice made so far.
        if (!::parcel.isInitialized) chosen = parcel.formField.selectedIds.toSet()
        this.parcel = parcel
        publish()
    }

    fun onSearchQueryChanged(text: String) {
        query = text.trim()
        publish()
    }

    fun onOptionClicked(position: Int) {
        // Group label rows and out-of-range positions are ignored; the position indexes the shown,
        // filtered list.
        val id = ((state.value as? State.Success)?.values?.getOrNull(position) as? OptionItem.Option ?: return).option.id
        when {
            parcel.formField.type == SelectionType.RADIO -> {
                chosen = setOf(id)
                store()
                close.value = true
            }
            id in chosen -> chosen = chosen - id
            // Adding an option is refused, with a message, when it would pass the field's maximum;
            // removing one is never refused.
            !fits(chosen.size + 1) -> return
            else -> chosen = chosen + id
        }
        publish()
    }

    fun onSelectAll(all: Boolean) {
        val options = parcel.formField.options
        // Selecting all is refused when it would exceed the maximum, for example 8 options with a
        // maximum of 5. Clearing is always allowed while select-all is enabled.
        if (!parcel.selectAllEnabled || all && !fits(options.size)) return
        chosen = if (all) options.map { it.id }.toSet() else emptySet()
        publish()
    }

    fun onDoneClicked() = store()

    /** Whether [count] options may be chosen; if not, says so. */
    private fun fits(count: Int): Boolean {
        val max = parcel.formField.maxCount ?: return true
        return (count <= max).also { if (!it) messages.tryEmit(copies.getCopy(FormCopyKey.SELECTION_MAX_REACHED, max)) }
    }

    private fun store() {
        val element = SelectionState.current ?: return
        element.selectionData().selectedOptions = parcel.formField.options.filter { it.id in chosen }
        when (val view = element.view) {
            is MultiSelectFormView -> view.updateSelectedOptions(view.isRequiredAndEditable())
            is SingleSelectFormView -> view.valueText.text = element.selectionData().selectedOption?.label
        }
        element.view?.notifyFormChanged()
    }

    private fun publish() {
        val field = parcel.formField
        // Done is enabled only when the choice differs from what the field held on opening; the
        // two are compared as sets, so order does not count.
        doneEnabled.value = chosen != field.selectedIds.toSet()
        val shown = field.options.filter { it.label.contains(query, ignoreCase = true) }
        state.value = when {
            // A field with no options at all gives the compact failure, while options that only
            // miss the query give the full no-result state. showSearch counts all options, so six
            // show the search field and five do not.
            field.options.isEmpty() -> State.CompactFailure(SelectionOptionsContract.CopyReason(copies, UiCopyKey.NO_RESULT_FOUND))
            shown.isEmpty() -> State.Failure(copies.getCopy(UiCopyKey.NO_RESULT_FOUND))
            else -> State.Success(shown.groupBy { it.group }.flatMap { (group, options) ->
                listOfNotNull(group?.let { OptionItem.Label(it) }) + options.map { OptionItem.Option(it, it.id in chosen, field.type) }
            }, field.options.size > SEARCH_FROM, query)
        }
    }

    private companion object {
        /** Fields with more options than this get the search field. */
        const val SEARCH_FROM = 5
    }
}
