package app.ui

import android.content.Context
import androidx.annotation.LayoutRes
import androidx.fragment.app.DialogFragment
import app.inject.Injector

/**
 * Takes a screen's dependencies from the app's graph when it attaches. A DialogFragment, so a screen
 * shows in a container or, through show(), as a dialog.
 */
abstract class InjectingFragment(@LayoutRes layoutId: Int) : DialogFragment(layoutId) {
    override fun onAttach(context: Context) {
        injectDependencies(context)
        super.onAttach(context)
    }

    fun injectDependencies(context: Context = requireContext()) = Injector.inject(this, context)
}
