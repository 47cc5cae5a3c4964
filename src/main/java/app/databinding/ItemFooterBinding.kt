package app.databinding

import android.view.View
import androidx.viewbinding.ViewBinding

/** Binding of item_footer: the row whose colour goes on [container]; built by hand as FooterAdapter does. */
class ItemFooterBinding(private val rootView: View, val container: View, @Suppress("UNUSED_PARAMETER") flags: Int) : ViewBinding {
    override fun getRoot(): View = rootView
}
