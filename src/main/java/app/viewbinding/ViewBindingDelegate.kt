package app.viewbinding

import android.view.View
import androidx.fragment.app.Fragment
import kotlin.properties.ReadOnlyProperty

/** The binding of a fragment's current view, bound on each read. */
fun <T> Fragment.viewBinding(bind: (View) -> T): ReadOnlyProperty<Fragment, T> =
  ReadOnlyProperty { fragment, _ -> bind(fragment.requireView()) }

fun <T> Fragment.viewBindings(bind: (View) -> T) = viewBinding(bind)

@JvmName("viewBindingOf")
fun <T> viewBinding(fragment: Fragment, bind: (View) -> T) = fragment.viewBinding(bind)
