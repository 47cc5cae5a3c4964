/*
 * Maps each Screen of a Route to a fragment and opens it in the activity's container in one of
 * three ways: pushed, as a new root that clears the back stack, or as a dialog. PROFILE_PICTURE
 * starts MoreHostActivity instead. withArgs normally puts the arguments under their class name.
 * Login, saved views and plugin selection put them under their own keys and pass null, so withArgs
 * adds nothing. Each fragment's tag and back-stack name is its class name.
 */
package app.navigation

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.core.os.bundleOf
import app.contactlist.ContactListFragment
import app.dashboard.DashboardArgs
import app.dashboard.DashboardFragment
import app.speaker.details.SpeakerDetailsFragment
import app.event.SpeakerListFragment
import app.profile.products.ProductDialogFragment
import app.profile.products.ProductListFragment
import app.acceptreject.AcceptRejectListingFragment
import app.ui.EmailDialogFragment
import app.form.chips.ChipsFragment
import formselect.SelectionOptionsFragment
import events.AllEventsFragment
import sponsor.SponsorDetailsFragment
import agenda.AgendaFragment
import app.schedule.list.ScheduleListingFragment
import scheduledata.ListingArgs
import schedule.ScheduleDetailsFragment
import com.shoptalk.eu.mobile.R
import login.LoginFragment
import more.MoreFragment
import more.MoreHostActivity
import profile.ProfileArgs
import feedback.form.FeedbackFormFragment
import reimbursement.ReimbursementHostFragment
import scheduling.SchedulingFragment
import app.activitylist.ActivityListFragment
import activity.selection.AssociatedProgramTimeSlotSelectorFragment
import app.savedviews.CreateSavedViewFragment
import app.savedviews.SavedViewsFragment
import com.norrovan.plugins.PluginSelectionFragment
import com.norrovan.plugins.PluginSelectionParcel

/** Opens the screen of a route in the activity. */
open class ActivityNavigationHandler {
    /**
     * This is open, so a subclass can change where routes lead.
     */
    open fun navigate(activity: FragmentActivity, route: Route) {
        when (route.screen) {
            // Login becomes the root; the route's args go under extra_deeplink_forward_action.
            Screen.LOGIN -> show(activity, LoginFragment().apply { arguments = Bundle().apply { putParcelable("extra_deeplink_forward_action", route.args) } }, null, root = true)
            // Falls back to a default DashboardArgs, so the dashboard always has arguments.
            Screen.DASHBOARD -> show(activity, DashboardFragment(), route.args ?: DashboardArgs(), root = true)
            Screen.EDIT_EMAIL -> showDialog(activity, EmailDialogFragment(), route.args)
            Screen.SCHEDULE_LISTING -> show(activity, ScheduleListingFragment(), route.args ?: ListingArgs())
            Screen.SCHEDULE_DETAILS -> show(activity, ScheduleDetailsFragment(), route.args)
            Screen.ALL_EVENTS -> show(activity, AllEventsFragment(), route.args)
            Screen.SPONSOR_DETAILS -> showDialog(activity, SponsorDetailsFragment(), route.args)
            // Falls back to ProfileArgs when the route has none.
            Screen.MORE -> show(activity, MoreFragment(), route.args ?: ProfileArgs)
            // Starts a new activity; route.args are not passed on.
            Screen.PROFILE_PICTURE -> activity.startActivity(Intent(activity, MoreHostActivity::class.java))
            Screen.PRODUCT_LIST -> show(activity, ProductListFragment(), route.args)
            Screen.PRODUCT -> showDialog(activity, ProductDialogFragment(), route.args)
            Screen.AGENDA -> show(activity, AgendaFragment(), route.args)
            Screen.SELECT_OPTIONS -> showDialog(activity, SelectionOptionsFragment(), route.args)
            Screen.CHIPS -> showDialog(activity, ChipsFragment(), route.args)
            Screen.ACTIVITY_LIST -> show(activity, ActivityListFragment(), route.args)
            Screen.ACTIVITY_TIME_SLOTS -> show(activity, AssociatedProgramTimeSlotSelectorFragment(), route.args)
            Screen.ACCEPT_REJECT -> show(activity, AcceptRejectListingFragment(), route.args)
            Screen.SPEAKERS -> show(activity, SpeakerListFragment(), route.args)
            Screen.SPEAKER_DETAILS -> show(activity, SpeakerDetailsFragment(), route.args)
            Screen.CONTACT_LIST -> show(activity, ContactListFragment(), route.args)
            Screen.FEEDBACK_FORM -> show(activity, FeedbackFormFragment(), route.args)
            // Saved views read their parcel under the key parcel, not under the class name; a null
            // args still puts that key, holding null.
            Screen.SAVED_VIEWS -> show(activity, SavedViewsFragment().apply { arguments = bundleOf("parcel" to route.args) }, null)
            Screen.CREATE_SAVED_VIEW -> show(activity, CreateSavedViewFragment().apply { arguments = bundleOf("parcel" to route.args) }, null)
            // The cast throws when args is null or is not a PluginSelectionParcel.
            Screen.PLUGIN_SELECTION -> show(activity, PluginSelectionFragment.newInstance(route.args as PluginSelectionParcel), null)
            Screen.REIMBURSEMENT -> show(activity, ReimbursementHostFragment(), route.args)
            Screen.MEETING_SCHEDULING -> show(activity, SchedulingFragment(), route.args)
        }
    }

    /**
     * Shows [fragment] with [args] in the container, either as the new root ([root]) or on top of the
     * current screen, which is hidden until back.
     */
    fun show(activity: FragmentActivity, fragment: Fragment, args: Parcelable?, root: Boolean = false) {
        // Arguments are set before the transaction, so the fragment sees them from its first
        // callback.
        withArgs(fragment, args)
        val manager = activity.supportFragmentManager
        // For a root, the whole back stack is popped synchronously first, so back cannot return to
        // earlier screens.
        if (root) manager.popBackStackImmediate(null, androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE)
        // This is read after the pop, so it is the fragment now shown, which a push then hides.
        val current = manager.findFragmentById(R.id.container)
        manager.beginTransaction().apply {
            if (root) {
                // Root transactions are not added to the back stack.
                replace(R.id.container, fragment, fragment.javaClass.name)
            } else {
                // Hiding keeps the lower screen's view and state, and popping this entry undoes
                // both the add and the hide.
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
        // With null args the fragment keeps any arguments it already had. Otherwise its arguments
        // are replaced by a single entry keyed by the runtime class name, e.g. a DashboardArgs
        // under its fully qualified class name.
        if (args != null) arguments = Bundle().apply { putParcelable(args.javaClass.name, args) }
    }
}
