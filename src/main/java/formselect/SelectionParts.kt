/*
 * Carries a selection field between the form and the options sheet. ActivityFlow reads the element
 * stored in SelectionState and packs its options, chosen ids, type and limit into parcelable args.
 * It then navigates to the options screen, and the sheet later writes back to the same stored
 * element. For that reason, SelectionState.current must be set before gotoSelection runs. The
 * remaining classes serve the list and chip UI: chip colors, case-insensitive label ordering,
 * option diffing and row taps.
 */
package formselect

import android.content.Context
import android.content.ContextWrapper
import android.os.Parcelable
import androidx.annotation.ColorRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DiffUtil
import app.formbuilder.ui.MultiSelectElement
import app.formbuilder.ui.Option
import app.formbuilder.ui.OptionItem
import app.formbuilder.ui.SelectionType
import app.inject.Injector
import app.navigation.Route
import app.navigation.Screen
import app.ui.ChipGroupModel
import kotlinx.parcelize.Parcelize

/**
 * A single shared slot, so setting a new element replaces the one that a sheet already open would
 * write to.
 */
object SelectionState {
    var current: MultiSelectElement? = null
}

/** The field an options sheet opens for: its options, the chosen ones and how they are chosen. */
@Parcelize
data class SelectionField(val options: List<Option>, val selectedIds: List<String>, val type: SelectionType, val maxCount: Int?) : Parcelable {
    fun selectionType() = type
}

@Parcelize
data class SelectionOptionsArgs(val formField: SelectionField, val selectAllEnabled: Boolean, val label: String) : app.args.ScreenArgs

object ActivityFlow {
    fun gotoSelection(context: Context) {
        val element = SelectionState.current ?: return
        val definition = element.attributes()
        val data = element.selectionData()
        val field = SelectionField(data.options, data.selectedOptions.map { it.id }, element.selectionType, definition.maxCount)
        // Unwraps ContextWrapper layers until it reaches a FragmentActivity; first throws
        // NoSuchElementException if none is found.
        val activity = generateSequence(context) { (it as? ContextWrapper)?.baseContext }.filterIsInstance<FragmentActivity>().first()
        Injector.graph(context).activityNavigationHandler.navigate(activity,
            Route(Screen.SELECT_OPTIONS, SelectionOptionsArgs(field, definition.selectAll, definition.label.orEmpty())))
    }
}

class ChipItem(@ColorRes val textColor: Int, @ColorRes val backgroundColor: Int, @ColorRes val strokeColor: Int, val id: String, val label: String) :
    ChipGroupModel.Chip {
    override fun text() = label
    override fun textColor() = textColor
    override fun strokeColor() = strokeColor
    override fun backgroundColor() = backgroundColor
}

class OptionComparator : Comparator<Option> {
    override fun compare(a: Option, b: Option) = a.label.compareTo(b.label, ignoreCase = true)
}

class OptionDiffCallback : DiffUtil.ItemCallback<OptionItem>() {
    /**
     * Option rows match by option id, while label rows or mixed pairs match only when they are
     * equal.
     */
    override fun areItemsTheSame(old: OptionItem, new: OptionItem) =
        if (old is OptionItem.Option && new is OptionItem.Option) old.option.id == new.option.id else old == new

    override fun areContentsTheSame(old: OptionItem, new: OptionItem) = old == new
}

/** A tap on the option row at a position, handed to the sheet's view model. */
class OptionClickAction(private val fragment: Fragment) : (Int) -> Unit {
    /**
     * The provider returns the instance already held for this fragment and class, and creates one
     * only on the first lookup.
     */
    override fun invoke(position: Int) =
        ViewModelProvider(fragment, Injector.graph(fragment.requireContext()).viewModelFactory)[SelectionOptionsViewModel::class.java]
            .onOptionClicked(position)
}
