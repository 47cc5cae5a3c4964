package feedback.form

import androidx.fragment.app.Fragment
import io.reactivex.rxjava3.core.Observable

/** The feedback form's error line. */
interface FeedbackFormView {
    fun showErrorSnackbar(
        fragment: Fragment,
        visibility: Observable<Boolean>,
        text: CharSequence,
        actionText: String,
        action: (() -> Unit)?,
    )
}
