/*
 * Shows the login screen and connects its fields and buttons to LoginViewModel in both directions.
 * User input goes out as RxBinding streams, either straight to the view model or to small observer
 * classes that take this fragment. The view model's error, loading, password-visibility and
 * logged-in state come back through LiveData observers tied to the view lifecycle. Rx
 * subscriptions are gathered in disposables and cleared in onDestroyView. On login it opens the
 * dashboard and then any deep link route passed in the arguments.
 */
package login

import android.graphics.Paint
import android.os.Bundle
import android.view.View
import appdata.ApplicationDataProvider
import app.ui.BaseFragment
import com.jakewharton.rxbinding4.view.clicks
import com.jakewharton.rxbinding4.widget.textChanges
import com.norrovan.login.databinding.FragmentLoginBinding
import com.shoptalk.eu.mobile.R
import deeplink.DeeplinkForwardAction
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.kotlin.addTo
import trackcapture.TrackCaptureToolbarConfig
import trackcapture.logEvent
import app.copies.UiCopyKey
import app.viewbinding.viewBinding
import app.extensions.hide
import app.navigation.Route
import app.navigation.Screen
import app.screen.ScreenController
import java.util.concurrent.TimeUnit
import javax.inject.Inject

class LoginFragment : BaseFragment(R.layout.fragment_login, 4) {

    private val viewModel: LoginViewModel by viewModelLazy(LoginViewModel::class.java)
    val binding: FragmentLoginBinding by viewBinding(FragmentLoginBinding::bind)
    /**
     * In case this [LoginFragment] is dispalyed by the deep link resolver
     */
    var deeplinkForward: DeeplinkForwardAction? = null

    /**
     * Supplies the build info text written to tvBuildInfo at the end of onViewCreated.
     */
    @Inject
    lateinit var applicationDataProviderType: ApplicationDataProvider

    /**
     * Returns null, so this screen supplies no toolbar config.
     */
    override fun provideToolbarConfig(): TrackCaptureToolbarConfig? {
        return null
    }

    override fun observeViewModel() {}

    override val controller: ScreenController? get() = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        logEvent("Name")

        // arguments is null when none were passed, and the key is checked first, so
        // deeplinkForward stays null unless a forward action was given.
        arguments?.let {
            // The deep link action to forward to, if one was passed in
            if (it.containsKey("extra_deeplink_forward_action")) {
                deeplinkForward = it.getParcelable("extra_deeplink_forward_action")
            }
        }

        // Both text fields feed observers on the main thread; the subscriptions sit in
        // disposables so they end with the view.
        binding.etUname.textChanges()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(UsernameTextObserver(this))
                .addTo(disposables)
        binding.etPass.textChanges()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(PasswordTextObserver(this))
                .addTo(disposables)

        // These LiveData observers use viewLifecycleOwner, so they are removed with the view and
        // need no entry in disposables.
        viewModel.errorMessage.observe(viewLifecycleOwner, ErrorMessageObserver(this))

        viewModel.loading.observe(viewLifecycleOwner, LoadingObserver(this))

        viewModel.passwordVisibility.observe(viewLifecycleOwner, PasswordVisibilityHandler(this))

        viewModel.loggedIn.observe(viewLifecycleOwner) {
            val activity = requireActivity()
            activitiesRouteHandler.navigate(activity, Route(Screen.DASHBOARD))
            // Runs queued fragment transactions at once, so any transaction started by the
            // dashboard navigation has run before the deep link route is opened after it.
            activity.supportFragmentManager.executePendingTransactions()
            deeplinkForward?.let { activitiesRouteHandler.navigate(activity, it.route) }
        }

        // ORs the underline flag into the existing flags, so flags already set stay on.
        binding.tvForgetPwd.paintFlags = binding.tvForgetPwd.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        /**
         * On each login click, hides the error and logs in with the trimmed user name and password.
         */
        binding.relativeLayout2.clicks()
                .debounce(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .map { binding.clError.hide() }
                .map { LoginRequest.Credentials("${binding.etUname.text}".trim(), "${binding.etPass.text}".trim()) }
                .subscribe { viewModel.login(it) }
                .addTo(disposables)

        // Each eye-icon click sends the password field's current cursor position to the view
        // model, which answers through passwordVisibility so the handler can put the cursor back
        // there.
        viewModel.onShowPasswordClicked(
                binding.ivShowPwd.clicks()
                        .map { binding.etPass.selectionStart })

        // Debounce emits only after 500 ms with no further click, so a burst of taps gives one
        // action, half a second late; the emission then arrives off the main thread, hence
        // observeOn before touching views.
        binding.tvForgetPwd.clicks()
                .debounce(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ForgotPasswordClickHandler(this))
                .addTo(disposables)

        // Clearing the text also emits a textChanges event, which UsernameTextObserver receives
        // like typed input.
        binding.ivClearUname.clicks()
                .debounce(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { binding.etUname.setText(null) }
                .addTo(disposables)

        binding.ivClearPass.clicks()
                .debounce(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { binding.etPass.setText(null) }
                .addTo(disposables)

        binding.tvBuildInfo.text = applicationDataProviderType.getBuildInfo()

        // Text and contents for the login fragment

        binding.btLogin.text = uiCopiesProvider.getCopy(UiCopyKey.LOGIN)
        // Labels and hints are read from uiCopiesProvider by key rather than taken from the
        // layout.
        binding.etUname.hint = uiCopiesProvider.getCopy(UiCopyKey.LOGIN_EMAIL_HINT)
        binding.tvForgetPwd.text = uiCopiesProvider.getCopy(UiCopyKey.FORGOT_PASSWORD_TITLE)
        binding.tvEmail.text = uiCopiesProvider.getCopy(UiCopyKey.USERNAME)
        binding.tvPassword.text = uiCopiesProvider.getCopy(UiCopyKey.PASSWORD)
    }

    /**
     * Clears the subscriptions before the view goes away, so a pending debounced click cannot
     * reach a destroyed view; clear() rather than dispose() leaves the container usable for the
     * next onViewCreated.
     */
    override fun onDestroyView() {
        disposables.clear()
        super.onDestroyView()
    }

    companion object
}
