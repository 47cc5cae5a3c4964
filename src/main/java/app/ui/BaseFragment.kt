/*
 * Base for the app's fragments. onViewCreated builds a ViewModelProvider from the dependencies
 * factory, which must be set by then, and the status bar colour is applied again whenever the
 * fragment is shown after being hidden. Lazy helpers create fragment-scoped, activity-scoped or
 * init-built view models on first access. Subscriptions in disposables last only as long as the
 * view, and hiddenStateRelay emits each hidden-state change. When a controller is present, each
 * resume launches BaseFragmentBlock on the IO dispatcher.
 */
package app.ui

import android.os.Bundle
import android.view.View
import androidx.annotation.LayoutRes
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import app.copies.UiCopiesOwner
import app.copies.PlatformConstantCopyProvider
import app.copies.UiCopiesProvider
import app.events.ClickSubject
import app.inject.InstanceProvider
import app.navigation.ActivityNavigationHandler
import app.navigation.PermissionDelegate
import app.screen.ScreenController
import app.store.Store
import app.theme.ThemeBuilderProvider
import app.util.DialogUtils
import com.shoptalk.eu.mobile.R
import io.reactivex.rxjava3.disposables.CompositeDisposable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import trackcapture.TrackCaptureToolbarConfig
import screen.ScreenViewModel

abstract class BaseFragment(@LayoutRes layoutId: Int = 0) : InjectingFragment(layoutId),
  UiCopiesOwner {
  lateinit var store: Store
  protected var permissionDelegate: PermissionDelegate? = null
  protected open var activityNavigationHandler: ActivityNavigationHandler? = null

  override lateinit var uiCopiesProvider: UiCopiesProvider
  protected var dependencies: ViewModelFactory? = null
  protected var viewModelFactories: Map<Class<*>, InstanceProvider<Class<out ViewModel>>>? = null
  protected var serviceFactories: Map<Class<*>, InstanceProvider<Any>>? = null
  protected var viewModelProvider: ViewModelProvider? = null
  open var lifecycleOwnerProvider: ViewModelProvider? = null
  var themeBuilderProvider: ThemeBuilderProvider? = null
  lateinit var platformConstantCopyProvider: PlatformConstantCopyProvider

  /**
   * Subclasses return null to skip the work that onResume launches.
   */
  protected abstract val controller: ScreenController?

  val disposables = CompositeDisposable()
  /**
   * Receives true when the fragment becomes hidden and false when it is shown again.
   */
  protected val hiddenStateRelay = ClickSubject<Boolean>()

  fun <T : ViewModel> activityViewModel(clazz: Class<T>) =
    lazy(FragmentActivityViewModelInitializer(this, clazz))

  /**
   * Reified T supplies T::class.java, so init can build the view model from the F instance; init
   * is noinline because it is stored in the initializer.
   */
  inline fun <F, reified T : ViewModel> viewModelLazyWithInit(clazz: Class<F>, noinline init: (F) -> T) =
    lazy(ViewModelWithInitializer(this, clazz, T::class.java, init))

  fun <T : ViewModel> viewModelLazy(clazz: Class<T>) =
    lazy(FragmentViewModelInitializer(this, clazz))

  /** For screens that also name a screen kind. */
  constructor(@LayoutRes layoutId: Int, @Suppress("UNUSED_PARAMETER") screenKind: Int) : this(layoutId)

  /** The view model that drives this screen, if it names one. */
  open fun getScreenViewModel(): ScreenViewModel? = null

  /**
   * Throws NullPointerException if activityNavigationHandler was never set.
   */
  val activitiesRouteHandler: ActivityNavigationHandler get() = activityNavigationHandler!!

  open fun provideToolbarConfig(): TrackCaptureToolbarConfig? = null

  open fun observeViewModel() {}

  /** Leaves this screen: a dialog is dismissed, a screen in the container is popped. */
  fun closeScreen() {
    if (showsDialog) dismiss() else parentFragmentManager.popBackStack()
  }

  protected open fun updateStatusBarColor() {
    activity?.window?.apply {
      this.statusBarColor =
        DialogUtils.resolveColor(
          requireContext(),
          R.attr.eventStatusBarColor
        )
    }
  }

  override fun onDestroyView() {
    super.onDestroyView()
    // clear, unlike dispose, leaves the CompositeDisposable usable, so subscriptions end with the
    // view and new ones can be added when the view is recreated.
    disposables.clear()
  }

  override fun onHiddenChanged(hidden: Boolean) {
    super.onHiddenChanged(hidden)
    hiddenStateRelay.accept(hidden)
    if (!hidden) {
      updateStatusBarColor()
    }
  }

  override fun onResume() {
    super.onResume()

    // Runs on every resume, so BaseFragmentBlock may run several times over the fragment's life.
    controller?.let { navController ->
      lifecycleScope.launch(Dispatchers.IO) {
        BaseFragmentBlock(navController)
      }
    }
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    // requireNotNull throws IllegalArgumentException when dependencies is still null at this
    // point.
    viewModelProvider = ViewModelProvider(this, requireNotNull(dependencies))

    updateStatusBarColor()
  }
}
