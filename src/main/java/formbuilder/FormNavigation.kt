package formbuilder

import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.events.ClickSubject
import io.reactivex.rxjava3.functions.Consumer

/** Navigation asked of the form an activity shows. */
sealed class FormNavigationEvent {
    object Back : FormNavigationEvent()
    /** The form asks to be sent; [send] runs when the screen finds it complete. */
    class Submit(val send: () -> Unit) : FormNavigationEvent()
}

/** An activity's form navigation events. */
class FormNavigation : ViewModel() {
    val events = ClickSubject<FormNavigationEvent>()

    fun emit(event: FormNavigationEvent) = events.accept(event)
}

fun formNavigation(activity: FragmentActivity) = ViewModelProvider(activity)[FormNavigation::class.java]

/**
 * Hands [activity]'s form navigation to [observer] while [owner] lives; the back key becomes
 * [FormNavigationEvent.Back] (the observer's own going back, and any while a fragment [owner] is
 * hidden, pass through to the next handler).
 */
fun observeFormNavigation(activity: FragmentActivity, owner: LifecycleOwner, observer: Consumer<FormNavigationEvent>) {
    val navigation = formNavigation(activity)
    val subscription = navigation.events.subscribe(observer)
    owner.lifecycle.addObserver(object : DefaultLifecycleObserver {
        override fun onDestroy(owner: LifecycleOwner) = subscription.dispose()
    })
    activity.onBackPressedDispatcher.addCallback(owner, object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            isEnabled = false
            if ((owner as? Fragment)?.isHidden == true) activity.onBackPressedDispatcher.onBackPressed() else navigation.emit(FormNavigationEvent.Back)
            isEnabled = true
        }
    })
}
