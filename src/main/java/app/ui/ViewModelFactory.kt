package app.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.inject.AppGraph

/**
 * Makes the view models: the class registered for the requested one in the graph's
 * viewModelFactories (or the requested class itself), through its (AppGraph) or no-argument
 * constructor; also the factories of view models that take arguments.
 */
class ViewModelFactory(private val graph: AppGraph) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        instance(graph.viewModelFactories[modelClass]?.get() ?: modelClass) as T

    /** An instance of [type] through its (AppGraph) or no-argument constructor. */
    fun <T> instance(type: Class<T>): T {
        val withGraph = type.constructors.firstOrNull { it.parameterTypes.contentEquals(arrayOf(AppGraph::class.java)) }
        @Suppress("UNCHECKED_CAST")
        return (withGraph?.newInstance(graph) ?: type.getConstructor().newInstance()) as T
    }
}
