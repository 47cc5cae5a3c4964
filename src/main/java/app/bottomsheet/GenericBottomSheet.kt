/*
 * Builds a bottom sheet in code, with a title row and one row per option, and reports the tapped
 * row's index to a view model of the parent fragment. That view model's class is named in the
 * args. The args travel in the fragment's arguments bundle under the args class's name:
 * newInstance puts them there and onCreateView reads them back.
 */
package app.bottomsheet

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.args.ScreenArgs
import app.dimens.dp
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import kotlinx.parcelize.Parcelize

/** A sheet of [options] under [title]; the choice goes to the view model named [host]. */
@Parcelize
data class GenericBottomSheetArgs(val title: String, val options: List<String>, val host: String) : ScreenArgs

/** The view model that receives a sheet's choice. */
interface BottomSheetHost {
    /**
     * index is the option's 0-based position in the args' options list.
     */
    fun onOptionSelected(index: Int)
}

/** The view model of class [name] of the screen that shows this sheet. */
@Suppress("UNCHECKED_CAST")
fun <T> Fragment.hostViewModel(name: String): T =
    ViewModelProvider(requireParentFragment())[Class.forName(name) as Class<ViewModel>] as T

class GenericBottomSheet : BottomSheetDialogFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Throws if the sheet was created without args, that is, not through newInstance.
        val args = requireArguments().getParcelable<GenericBottomSheetArgs>(GenericBottomSheetArgs::class.java.name)!!
        return LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(16.dp, 16.dp, 16.dp, 16.dp)
            addView(TextView(context).apply { text = args.title; textSize = 18f })
            args.options.forEachIndexed { index, option ->
                addView(TextView(context).apply {
                    text = option
                    setPadding(0, 12.dp, 0, 12.dp)
                    setOnClickListener {
                        // The host class must be a ViewModel that implements BottomSheetHost; the
                        // lookup returns the parent fragment's instance of it. The index is
                        // delivered before the sheet dismisses.
                        hostViewModel<BottomSheetHost>(args.host).onOptionSelected(index)
                        dismiss()
                    }
                })
            }
        }
    }

    companion object {
        /**
         * Stores the args under the key that onCreateView reads.
         */
        fun newInstance(args: GenericBottomSheetArgs) =
            GenericBottomSheet().apply { arguments = bundleOf(GenericBottomSheetArgs::class.java.name to args) }
    }
}
