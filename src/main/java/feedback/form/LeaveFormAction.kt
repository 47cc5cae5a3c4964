package feedback.form

import app.ui.BaseFragment

/** Confirmed leaving of a changed form: [target] closes, and the form's changes go with it. */
class LeaveFormAction(@Suppress("UNUSED_PARAMETER") fragment: FeedbackFormFragment, private val target: BaseFragment) : () -> Unit {
    override fun invoke() = target.closeScreen()
}
