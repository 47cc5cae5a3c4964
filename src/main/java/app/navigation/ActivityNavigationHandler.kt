package app.navigation

import android.os.Bundle
import android.os.Parcelable
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import acceptreject.AcceptRejectTabletalkDetailsFragment
import app.acceptreject.AcceptRejectListingFragment
import app.ui.EmailDialogFragment
import com.shoptalk.eu.mobile.R

/** Opens the screen of a route in the activity. */
open class ActivityNavigationHandler {
  open fun navigate(activity: FragmentActivity, route: Route) {
    when (route.screen) {
      Screen.LOGIN -> Unit
      Screen.DASHBOARD -> Unit
      Screen.EDIT_EMAIL -> showDialog(activity, EmailDialogFragment(), route.args)
      Screen.SCHEDULE_LISTING -> Unit
      Screen.SCHEDULE_DETAILS -> Unit
      Screen.PROGRAM_TIMELINE -> Unit
      Screen.ALL_EVENTS -> Unit
      Screen.SPONSOR_DETAILS -> Unit
      Screen.MORE -> Unit
      Screen.PROFILE_PICTURE -> Unit
      Screen.PRODUCT_LIST -> Unit
      Screen.ACTIVITY_LIST -> Unit
      Screen.ACTIVITY_TIME_SLOTS -> Unit
      Screen.ACCEPT_REJECT -> show(activity, AcceptRejectListingFragment(), route.args)
      Screen.TABLETALK_DETAILS -> showDialog(activity, AcceptRejectTabletalkDetailsFragment(), route.args)
      Screen.SPEAKERS -> Unit
      Screen.SPEAKER_DETAILS -> Unit
      Screen.CONTACT_LIST -> Unit
      Screen.FEEDBACK_FORM -> Unit
      Screen.SAVED_VIEWS -> Unit
      Screen.CREATE_SAVED_VIEW -> Unit
      Screen.PLUGIN_SELECTION -> Unit
      Screen.REIMBURSEMENT -> Unit
      Screen.MEETING_SCHEDULING -> Unit
    }
  }

  /**
   * Shows [fragment] with [args] in the container, either as the new root ([root]) or on top of the
   * current screen, which is hidden until back.
   */
  fun show(activity: FragmentActivity, fragment: Fragment, args: Parcelable?, root: Boolean = false) {
    withArgs(fragment, args)
    val manager = activity.supportFragmentManager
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

  /** Shows [fragment] with [args] as a dialog over the current screen. */
  fun showDialog(activity: FragmentActivity, fragment: DialogFragment, args: Parcelable?) {
    withArgs(fragment, args).show(activity.supportFragmentManager, fragment.javaClass.name)
  }

  private fun <T : Fragment> withArgs(fragment: T, args: Parcelable?): T = fragment.apply {
    if (args != null) arguments = Bundle().apply { putParcelable(args.javaClass.name, args) }
  }
}
