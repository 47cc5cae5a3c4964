/*
 * Edits a chip-group form field's chips on a separate screen. ChipGroupChangeHandler stores the
 * element in the global ChipPickerHolder and builds ChipsArgs from it. It then finds the hosting
 * FragmentActivity by unwrapping the view's context and navigates to Screen.CHIPS.
 * ChipsViewModelImpl reads the element from that holder when it is constructed, so the handler
 * must run first. The view model checks new chips against a working copy, reports results through
 * shared flows, and on confirm writes the list back and refreshes the field's view.
 */
package app.form.chips

import android.content.ContextWrapper
import android.text.InputFilter
import android.text.Spanned
import android.util.Patterns
import androidx.annotation.ColorRes
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import app.args.ScreenArgs
import app.copies.UiCopiesProvider
import app.copies.UiCopyKey
import app.formbuilder.ui.FormCopyKey
import app.formbuilder.ui.FormElementData
import app.inject.AppGraph
import app.inject.Injector
import app.navigation.Route
import app.navigation.Screen
import app.ui.ChipGroupModel
import com.norrovan.profile.edit.data.FieldType
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.parcelize.Parcelize

object ChipPickerHolder {
    /**
     * A single global slot: each handler call replaces it, and nothing here clears it.
     */
    var current: FormElementData? = null
}

@Parcelize
data class ChipsArgs(val fieldType: FieldType, val chips: List<String>, val isEditable: Boolean, val allowSpaces: Boolean) : ScreenArgs

/**
 * The colours are resource ids; item is an optional payload that the chip interface doesn't read.
 */
data class ChipData(@ColorRes val textColor: Int, @ColorRes val backgroundColor: Int, @ColorRes val borderColor: Int, val displayText: String, val item: Any?) :
    ChipGroupModel.Chip {
    override fun text() = displayText
    override fun textColor() = textColor
    override fun strokeColor() = borderColor
    override fun backgroundColor() = backgroundColor
}

class ChipGroupChangeHandler(private val element: FormElementData, private val view: ChipGroupFormView) : () -> Unit {
    override fun invoke() {
        ChipPickerHolder.current = element
        val definition = element.attributes()
        // The definition's type name must match a FieldType constant, or valueOf throws
        // IllegalArgumentException.
        val args = ChipsArgs(FieldType.valueOf(definition.type.name), element.getChipsState().selectedItems, view.isRequiredAndEditable(), definition.allowSpaces)
        // Walks the ContextWrapper chain from the view's context; first() throws
        // NoSuchElementException if none of them is a FragmentActivity.
        val activity = generateSequence(view.context) { (it as? ContextWrapper)?.baseContext }.filterIsInstance<FragmentActivity>().first()
        Injector.graph(activity).activityNavigationHandler.navigate(activity, Route(Screen.CHIPS, args))
    }
}

/** A space (typed, or ending a keyboard suggestion) marks the text as a finished chip. */
internal class ChipInputFilter(@Suppress("UNUSED_PARAMETER") fragment: ChipsFragment) : InputFilter {
    /**
     * Set once a space arrives; nothing in this class resets it.
     */
    var userPressedSuggestionButton = false

    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        // Only the range being inserted is checked, so a space already in the text doesn't set the
        // flag.
        if (' ' in source.subSequence(start, end)) userPressedSuggestionButton = true
        // Returning null accepts the input unchanged.
        return null
    }
}

/** The chip editor: the chips being edited, the checks of a new chip, and the result. */
abstract class ChipsViewModel : ViewModel() {
    /**
     * Each flow has no replay, so emissions made while nothing collects are lost; the buffer only
     * covers a slow collector.
     */
    val chipsToAdd = MutableSharedFlow<Pair<String, Int>>(extraBufferCapacity = 8)
    val errors = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val close = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    abstract fun start()
    abstract fun submitChip(chip: String)
    abstract fun onChipRemoved(chip: String)
    abstract fun confirm()
}

class ChipsViewModelImpl(private val args: ChipsArgs, private val copies: UiCopiesProvider) : ChipsViewModel() {
    /**
     * A working copy: the incoming list stays as it is until confirm writes the result back.
     */
    private val chips = args.chips.toMutableList()
    /**
     * Read once at construction, so a later handler call doesn't change which element this editor
     * updates.
     */
    private val element = ChipPickerHolder.current

    override fun start() {}

    /**
     * Checks run in order: empty, email format (only for EMAIL_LIST), duplicate, then the maximum.
     * Example: with max 3 and chips [a, b, c], submitting " d " trims to "d" and fails on the
     * maximum. With [a, b], it is added and emits ("d", 2).
     */
    override fun submitChip(chip: String) {
        val text = chip.trim()
        // With no element, or no maxCount, there is no limit.
        val max = element?.getChipsState()?.maxCount
        when {
            text.isEmpty() -> errors.tryEmit(copies.getCopy(UiCopyKey.REQUIRED))
            args.fieldType == FieldType.EMAIL_LIST && !Patterns.EMAIL_ADDRESS.matcher(text).matches() -> errors.tryEmit(copies.getCopy(UiCopyKey.INVALID_EMAIL))
            // Exact, case-sensitive match against the trimmed text.
            text in chips -> errors.tryEmit(copies.getCopy(FormCopyKey.CHIP_ALREADY_ADDED, text))
            max != null && chips.size >= max -> errors.tryEmit(copies.getCopy(FormCopyKey.SELECTION_MAX_REACHED, max))
            else -> {
                chips += text
                chipsToAdd.tryEmit(text to chips.lastIndex)
            }
        }
    }

    override fun onChipRemoved(chip: String) {
        // Removes the first equal chip; no event is emitted.
        chips.remove(chip)
    }

    override fun confirm() {
        // With no element, nothing is written, but the close event is still emitted.
        element?.getChipsState()?.selectedItems = chips.toList()
        (element?.view as? ChipGroupFormView)?.run {
            updateChips(isRequiredAndEditable())
            notifyFormChanged()
        }
        close.tryEmit(Unit)
    }

    class Factory(private val graph: AppGraph) {
        /**
         * The view model gets its copies from the app graph's uiCopiesProvider.
         */
        fun create(args: ChipsArgs): ChipsViewModel = ChipsViewModelImpl(args, graph.uiCopiesProvider)
    }
}
