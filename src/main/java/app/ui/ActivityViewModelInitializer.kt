package app.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.inject.Injector

/** The activity-scoped view model of [clazz], made by the graph's factory. */
class ActivityViewModelInitializer<T : ViewModel>(
    private val activity: BaseActivity,
    private val clazz: Class<T>,
) : () -> T {
    override fun invoke(): T = ViewModelProvider(activity, Injector.graph(activity).viewModelFactory)[clazz]
}
