/*
 * Applies a visibility event from the view model to the login screen: the pair's first value
 * chooses plain or masked text and the matching eye icon, and the second is a cursor position
 * restored afterwards.
 */
package login

import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import androidx.appcompat.content.res.AppCompatResources
import com.shoptalk.eu.mobile.R

/**
 * Shows or hides the password of [LoginFragment] and puts the cursor back to the given position.
 */
class PasswordVisibilityHandler(private val fragment: LoginFragment) : (Pair<Boolean, Int>) -> Unit {
    override operator fun invoke(event: Pair<Boolean, Int>) {

        if (event.first) {
            fragment.binding.ivShowPwd.setImageDrawable(AppCompatResources.getDrawable(fragment.requireContext(), R.drawable.iv_pwd_shown))
            fragment.binding.etPass.transformationMethod = HideReturnsTransformationMethod.getInstance()
        } else {
            fragment.binding.ivShowPwd.setImageDrawable(AppCompatResources.getDrawable(fragment.requireContext(), R.drawable.iv_show_pwd_intent))
            fragment.binding.etPass.transformationMethod = PasswordTransformationMethod.getInstance()
        }
        // Restores the cursor once the transformation is swapped; the position must lie within the
        // text length, or setSelection throws.
        fragment.binding.etPass.setSelection(event.second)
    }

}
