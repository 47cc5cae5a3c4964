/*
 * Base for the app's activities. Callers must fill the lateinit collaborators and the dependencies
 * factory before onCreate. onCreate turns them into a ViewModelProvider, a built theme, a
 * force-update lifecycle observer and a themed status bar colour, then launches ActivityStartup.
 * Rx subscriptions collect in disposables, which are cleared on destroy. Permission results for
 * request code 43 go to the PermissionHelper's pending emitters, and each emitter gets one
 * PermissionResult and then completes.
 */
package app.ui

import android.content.pm.PackageManager
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import app.config.FlavourDataProviderType
import app.copies.UiCopiesOwner
import app.copies.UiCopiesProvider
import app.inject.InstanceProvider
import app.navigation.ActivityNavigationHandler
import app.permissions.PermissionHelper
import app.permissions.PermissionResult
import app.store.Store
import app.theme.ThemeBuilderProvider
import app.util.DialogUtils
import com.norrovan.base.ForceUpdateHandler
import com.norrovan.base.permissions.PermissionState
import com.shoptalk.eu.mobile.R
import io.reactivex.rxjava3.disposables.CompositeDisposable
import kotlinx.coroutines.launch

abstract class BaseActivity : AppCompatActivity(),
  UiCopiesOwner {
  lateinit var permissionHelper: PermissionHelper
  lateinit var flavourDataProviderType: FlavourDataProviderType
  lateinit var store: Store
  lateinit var activityNavigationHandler: ActivityNavigationHandler
  lateinit var themeBuilderProvider: ThemeBuilderProvider

  override lateinit var uiCopiesProvider: UiCopiesProvider

  protected var dependencies: ViewModelFactory? = null
  var viewModelFactories: Map<Class<*>, InstanceProvider<Class<out ViewModel>>>? = null
  var serviceFactories: Map<Class<*>, InstanceProvider<Any>>? = null
  private lateinit var forceUpdateHandler: ForceUpdateHandler
  protected open var viewModelProvider: ViewModelProvider? = null

  protected open val disposables = CompositeDisposable()

  /**
   * Returns a lazy delegate, so ActivityViewModelInitializer creates the view model on first
   * access, not at declaration.
   */
  fun <T : ViewModel> viewModelLazy(clazz: Class<T>) = lazy(ActivityViewModelInitializer(this, clazz))

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    permissionHelper =
      PermissionHelper(this)

    // requireNotNull throws IllegalArgumentException if dependencies was not set before onCreate.
    viewModelProvider = ViewModelProvider(this, requireNotNull(dependencies))

    setTheme(themeBuilderProvider.get().build())

    // Needs store, uiCopiesProvider and flavourDataProviderType already set; reading an unset
    // lateinit throws UninitializedPropertyAccessException.
    forceUpdateHandler = ForceUpdateHandler(this, store, uiCopiesProvider, flavourDataProviderType)
    lifecycle.addObserver(forceUpdateHandler)

    // Runs after setTheme, so the colour attribute is resolved against this activity once the
    // built theme is applied.
    window?.apply {
      this.statusBarColor =
        DialogUtils.resolveColor(
          this@BaseActivity,
          R.attr.eventStatusBarColor
        )
    }

      lifecycleScope.launch {
        ActivityStartup(this@BaseActivity)
      }
  }

  override fun onDestroy() {
    disposables.clear()

    super.onDestroy()
  }

  override fun onRequestPermissionsResult(
    requestCode: Int,
    permissions: Array<out String>,
    grantResults: IntArray
  ) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    val helper = permissionHelper
    if (requestCode == 43) {
      // rationale flags are read for all permissions before any pending request is answered
      val showRationale = BooleanArray(permissions.size)
      for (index in permissions.indices) {
        showRationale[index] = helper.activity.shouldShowRequestPermissionRationale(permissions[index])
      }
      for (index in permissions.indices) {
        val permission = permissions[index]
        val pending = helper.pendingResults[permission]
        val granted = grantResults[index] == PackageManager.PERMISSION_GRANTED
        val rationaleBefore = helper.rationaleStates[permission]
        helper.rationaleStates.remove(permission)
        // Worked case: a permission denied while both the current flag and the stored
        // rationaleStates flag are false is reported as DENIED_NOT_SHOWN. A denial with either
        // flag true gives DENIED, and a grant gives GRANTED whatever the flags.
        if (pending != null) {
          if (granted) {
            pending.onNext(PermissionResult(permission, PermissionState.GRANTED))
          } else if (!showRationale[index] && !rationaleBefore!!) {
            // denied without the system dialog being shown
            pending.onNext(PermissionResult(permission, PermissionState.DENIED_NOT_SHOWN))
          } else {
            pending.onNext(PermissionResult(permission, PermissionState.DENIED))
          }
          // Each pending emitter completes after its single result, so a subscriber sees one event
          // per permission.
          pending.onComplete()
        }
      }
      // Both maps are emptied after the pass, so entries for permissions absent from this result
      // are dropped without an event.
      helper.pendingResults.clear()
      helper.rationaleStates.clear()
    }
  }
}
