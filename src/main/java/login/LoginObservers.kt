package login

import androidx.lifecycle.Observer
import app.extensions.setVisibleOrGone
import app.extensions.show
import app.inject.Injector
import app.util.DialogUtils
import io.reactivex.rxjava3.functions.Consumer

/** Shows the user name's clear icon while there is text to clear. */
class UsernameTextObserver(private val fragment: LoginFragment) : Consumer<CharSequence> {
    override fun accept(text: CharSequence) = fragment.binding.ivClearUname.setVisibleOrGone(text.isNotEmpty())
}

/** Shows the password's clear icon while there is text to clear. */
class PasswordTextObserver(private val fragment: LoginFragment) : Consumer<CharSequence> {
    override fun accept(text: CharSequence) = fragment.binding.ivClearPass.setVisibleOrGone(text.isNotEmpty())
}

/** Shows the message in the error container. */
class ErrorMessageObserver(private val fragment: LoginFragment) : Observer<String> {
    override fun onChanged(value: String) {
        fragment.binding.tvError.text = value
        fragment.binding.clError.show()
    }
}

/** While logging in, the login button shows the progress instead of its text. */
class LoadingObserver(private val fragment: LoginFragment) : Observer<Boolean> {
    override fun onChanged(value: Boolean) {
        fragment.binding.pbLogin.setVisibleOrGone(value)
        fragment.binding.btLogin.setVisibleOrGone(!value)
    }
}

/** Opens the server's password reset page. */
class ForgotPasswordClickHandler(private val fragment: LoginFragment) : Consumer<Unit> {
    override fun accept(click: Unit) {
        val baseUrl = Injector.graph(fragment.requireContext()).flavourDataProvider.baseUrl()
        DialogUtils.openUrl(fragment.requireContext(), fragment.childFragmentManager, baseUrl + "password/reset")
    }
}
