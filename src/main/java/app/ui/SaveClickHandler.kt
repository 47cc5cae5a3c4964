package app.ui

import android.util.Log
import androidx.lifecycle.lifecycleScope
import app.databinding.WorkEmailDialogBinding
import app.extensions.show
import app.inject.Injector
import app.navigation.EmailDialogArgs
import io.reactivex.rxjava3.functions.Consumer
import kotlinx.coroutines.launch
import java.io.IOException

/** Saves a valid address through the server, reloads the profile that the More screen shows and closes the dialog; a wrong or empty one shows the error. */
class SaveClickHandler(
    private val binding: WorkEmailDialogBinding,
    private val args: EmailDialogArgs,
    private val fragment: EmailDialogFragment,
) : Consumer<Unit> {
    override fun accept(unit: Unit) {
        val email = binding.etEmail.text.toString().trim()
        val valid = EmailTextChangeHandler.isValidEmail(email)
        EmailTextChangeHandler.showError(binding, fragment, !valid)
        if (!valid) return
        val graph = Injector.graph(fragment.requireContext())
        fragment.lifecycleScope.launch {
            try {
                graph.api.send<Map<String, Any?>>("PUT", "profile/email", mapOf("email" to email))
                graph.profileRepository.loadProfile()
                fragment.dismiss()
            } catch (e: IOException) {
                Log.w("SaveClickHandler", "E-mail not saved", e)
                binding.tvEmailError.text = e.message
                binding.tvEmailError.show()
            }
        }
    }
}
