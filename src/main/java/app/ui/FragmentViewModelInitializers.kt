package app.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import app.inject.Injector

private fun <T : ViewModel> BaseFragment.provided(owner: ViewModelStoreOwner, clazz: Class<T>): T =
    ViewModelProvider(owner, Injector.graph(requireContext()).viewModelFactory)[clazz]

/** The fragment-scoped view model of [clazz]. */
class FragmentViewModelInitializer<T : ViewModel>(private val fragment: BaseFragment, private val clazz: Class<T>) : () -> T {
    override fun invoke(): T = fragment.provided(fragment, clazz)
}

/** The activity-scoped view model of [clazz], shared by the activity's screens. */
class FragmentActivityViewModelInitializer<T : ViewModel>(private val fragment: BaseFragment, private val clazz: Class<T>) : () -> T {
    override fun invoke(): T = fragment.provided(fragment.requireActivity(), clazz)
}

/**
 * The fragment-scoped view model that [init] makes from an instance of [clazz] (a factory that
 * takes the screen's arguments).
 */
class ViewModelWithInitializer<F, T : ViewModel>(
    private val fragment: BaseFragment,
    private val clazz: Class<F>,
    private val modelClass: Class<T>,
    private val init: (F) -> T,
) : () -> T {
    override fun invoke(): T {
        val graph = Injector.graph(fragment.requireContext())
        val factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <V : ViewModel> create(modelClass: Class<V>): V = init(graph.viewModelFactory.instance(clazz)) as V
        }
        return ViewModelProvider(fragment, factory)[modelClass]
    }
}
