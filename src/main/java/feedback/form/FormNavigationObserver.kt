package feedback.form

import androidx.fragment.app.Fragment
import formbuilder.FormNavigationEvent
import io.reactivex.rxjava3.functions.Consumer
import formbuilder.FormNavigationHandler

/**
 * Answers the form navigation through [handler] while [fragment] is shown: back, or a submit once
 * the form is valid.
 */
class FormNavigationObserver(private val fragment: Fragment, private val handler: FormNavigationHandler) :
    Consumer<FormNavigationEvent> {
    override fun accept(event: FormNavigationEvent) {
        if (!fragment.isAdded || fragment.isHidden) return
        when (event) {
            FormNavigationEvent.Back -> handler.onNavigateBack()
            is FormNavigationEvent.Submit -> if (handler.validateForm()) event.send()
        }
    }
}
