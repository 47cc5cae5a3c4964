/*
 * Reacts to each text change of the e-mail field by showing or hiding the clear icon and the
 * invalid-address error. The companion's check and its error display are shared with the save
 * handler, so typing and saving judge addresses the same way.
 */
package app.ui

import android.util.Patterns
import app.copies.UiCopyKey
import app.databinding.WorkEmailDialogBinding
import app.extensions.hide
import app.extensions.show
import io.reactivex.rxjava3.functions.Consumer

/** Checks the address as it is typed: the error shows for a wrong one, the clear icon for any text. */
class EmailTextChangeHandler(
    private val binding: WorkEmailDialogBinding,
    private val fragment: EmailDialogFragment,
) : Consumer<CharSequence> {
    init {
        binding.ivClearEt.setOnClickListener { binding.etEmail.text = null }
    }

    override fun accept(text: CharSequence) {
        if (text.isEmpty()) binding.ivClearEt.hide() else binding.ivClearEt.show()
        // An empty field shows no error; only non-empty text that fails the platform's e-mail
        // pattern does.
        showError(binding, fragment, text.isNotEmpty() && !isValidEmail(text))
    }

    companion object {
        /**
         * matches() needs the whole text to fit the pattern, not just a part of it.
         */
        fun isValidEmail(text: CharSequence) = Patterns.EMAIL_ADDRESS.matcher(text).matches()

        fun showError(binding: WorkEmailDialogBinding, fragment: EmailDialogFragment, shown: Boolean) {
            if (shown) {
                binding.tvEmailError.text = fragment.uiCopiesProvider.getCopy(UiCopyKey.INVALID_EMAIL)
                binding.tvEmailError.show()
            } else {
                binding.tvEmailError.hide()
            }
        }
    }
}
