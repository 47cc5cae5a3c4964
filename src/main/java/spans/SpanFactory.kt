package spans

import com.norrovan.base.views.DescriptionTextView

/** Makes the tappable span of a form label's info link; a tap goes to the label's action [INFO]. */
class SpanFactory {
    fun create(): Any = DescriptionTextView.ActionSpan(INFO)

    companion object {
        const val INFO = "info"
    }
}
