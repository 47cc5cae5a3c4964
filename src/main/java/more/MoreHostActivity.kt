/*
 * Shows the profile-picture options dialog and finishes the activity once any top-level fragment
 * of its manager detaches.
 */
package more

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.inject.Injector
import app.profile.ProfilePictureOptionsDialog
import app.ui.BaseActivity

/** Hosts the profile-picture options over the More screen; it closes with them. */
class MoreHostActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        Injector.inject(this)
        super.onCreate(savedInstanceState)
        supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentDetached(fm: FragmentManager, f: Fragment) {
                // A configuration change detaches the dialog only to restore it, so the activity
                // does not finish then.
                if (!isChangingConfigurations) finish()
            }
        }, false)
        // A restored state already brings the dialog back.
        if (savedInstanceState == null) {
            ProfilePictureOptionsDialog().showNow(supportFragmentManager, ProfilePictureOptionsDialog::class.java.name)
        }
    }
}
