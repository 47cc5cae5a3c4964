package app.navigation

import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.ui.EmailDialogFragment
import com.shoptalk.eu.mobile.R

/** Opens the screen of a route in the activity. */
open class ActivityNavigationHandler {
  open fun navigate(activity: FragmentActivity, route: Route) {
    when (route.screen) {
      Screen.LOGIN -> Unit
      Screen.DASHBOARD -> Unit
      Screen.EDIT_EMAIL -> show(activity, EmailDialogFragment(), route.args)
      Screen.SCHEDULE_LISTING -> Unit
    }
  }

  /**
   * Shows [fragment] with [args]: a dialog over the current screen, or a screen in the container,
   * either as the new root ([root]) or on top of the current one, which is hidden until back.
   */
  fun show(activity: FragmentActivity, fragment: Fragment, args: android.os.Parcelable?, root: Boolean = false) {
    if (args != null) fragment.arguments = Bundle().apply { putParcelable(args.javaClass.name, args) }
    val manager = activity.supportFragmentManager
    if (fragment is DialogFragment) {
      fragment.show(manager, fragment.javaClass.name)
      return
    }
    if (root) manager.popBackStackImmediate(null, androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE)
    val current = manager.findFragmentById(R.id.container)
    manager.beginTransaction().apply {
      if (root) {
        replace(R.id.container, fragment, fragment.javaClass.name)
      } else {
        current?.let { hide(it) }
        add(R.id.container, fragment, fragment.javaClass.name)
        addToBackStack(fragment.javaClass.name)
      }
    }.commit()
  }
}
