package app.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.inject.AppGraph

/**
 * Makes the view models: the class registered for the requested one in the graph's
 * viewModelFactories (or the requested class itself), through its (AppGraph) or no-argument
 * constructor.
 */
class ViewModelFactory(private val graph: AppGraph) : ViewModelProvider.Factory {
  @Suppress("UNCHECKED_CAST")
  override fun <T : ViewModel> create(modelClass: Class<T>): T {
    val type = graph.viewModelFactories[modelClass]?.get() ?: modelClass
    val withGraph = type.constructors.firstOrNull { it.parameterTypes.contentEquals(arrayOf(AppGraph::class.java)) }
    return (withGraph?.newInstance(graph) ?: type.getConstructor().newInstance()) as T
  }
}
