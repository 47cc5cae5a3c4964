/*
 * A dialog that builds its layout in code: a title, one checkbox per filter option ticked from
 * that option's state, and an apply button. Its arguments come from the Bundle under FilterArgs'
 * class name and must be present, or the !! throws. On apply it collects the keys of the ticked
 * options in their original order and passes them to the FilterHost found by host name through
 * hostViewModel. Then it dismisses.
 */
package app.filter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.args.ScreenArgs
import app.bottomsheet.hostViewModel
import app.copies.UiCopyKey
import app.dimens.dp
import app.inject.Injector
import kotlinx.parcelize.Parcelize

/**
 * key is what gets returned, label is what the checkbox shows, and selected sets whether the box
 * starts ticked.
 */
@Parcelize
data class FilterOption(val key: String, val label: String, val selected: Boolean) : ScreenArgs

/** The filter's options; the chosen keys go to the view model named [host]. */
@Parcelize
data class FilterArgs(val options: List<FilterOption>, val host: String) : ScreenArgs

interface FilterHost {
    fun onFilterApplied(selected: List<String>)
}

/** Ticks the options, and applies them. */
class FilterFragment : DialogFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The Bundle key is FilterArgs' fully qualified class name.
        val args = requireArguments().getParcelable<FilterArgs>(FilterArgs::class.java.name)!!
        val copies = Injector.graph(requireContext()).uiCopiesProvider
        return LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            // 16.dp is rounded through the system density, so the padding is a whole number of
            // pixels.
            setPadding(16.dp, 16.dp, 16.dp, 16.dp)
            addView(TextView(context).apply { text = copies.getCopy(UiCopyKey.FILTERS); textSize = 18f })
            // boxes keeps the same order as options, which the apply step relies on when it
            // indexes boxes[i].
            val boxes = args.options.map { option -> CheckBox(context).apply { text = option.label; isChecked = option.selected } }
            boxes.forEach(::addView)
            addView(Button(context).apply {
                text = copies.getCopy(UiCopyKey.APPLY)
                setOnClickListener {
                    // Example: options a, b, c with boxes unticked, ticked, ticked give ["b",
                    // "c"]; nothing ticked gives an empty list.
                    hostViewModel<FilterHost>(args.host).onFilterApplied(args.options.filterIndexed { i, _ -> boxes[i].isChecked }.map { it.key })
                    dismiss()
                }
            })
        }
    }
}
