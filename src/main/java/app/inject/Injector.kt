package app.inject

import android.content.Context
import app.AttendeeApplication
import java.lang.reflect.Field
import javax.inject.Inject

/**
 * Fills a screen's dependencies from the graph: every @Inject field by its type, and the base
 * classes' dependency fields (store, uiCopiesProvider, dependencies, ...) by their names.
 */
object Injector {
    fun graph(context: Context): AppGraph = (context.applicationContext as AttendeeApplication).graph

    fun inject(target: Any, context: Context = target as Context) {
        val graph = graph(context)
        var type: Class<*>? = target.javaClass
        while (type != null && type != Any::class.java) {
            for (field in type.declaredFields) {
                val value = if (field.isAnnotationPresent(Inject::class.java)) graph.service(field.type)
                else graph.named[field.name]?.takeIf { field.type.isInstance(it) } ?: continue
                set(field, target, value)
            }
            type = type.superclass
        }
    }

    private fun set(field: Field, target: Any, value: Any) {
        field.isAccessible = true
        field.set(target, value)
    }
}
