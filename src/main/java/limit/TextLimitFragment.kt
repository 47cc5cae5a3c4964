package limit

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment

/** Shows a text's limit in [Binding.tvLimit], hidden until the screen is resumed. */
class TextLimitFragment : Fragment() {
    val binding by lazy { Binding(AppCompatTextView(requireContext()).apply { visibility = View.GONE }) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View = binding.tvLimit

    class Binding(@JvmField val tvLimit: AppCompatTextView)
}
