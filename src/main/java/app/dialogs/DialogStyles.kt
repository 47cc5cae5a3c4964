/*
 * Maps each dialog button role to the colour resource of its text. Several roles share a colour.
 * ACCEPT, POSITIVE, PRIMARY, HIGHLIGHT and WARNING_SCROLL_CLICK_RIGHT use blue_530. REJECT,
 * NEGATIVE and DESTRUCTIVE use red_error. The other three use grey_dialog_text.
 */
package app.dialogs

import androidx.annotation.ColorRes
import com.shoptalk.eu.mobile.R

/** How a dialog button looks: the colour of its text. */
enum class DialogStyles(@ColorRes val textColor: Int) {
    ACCEPT(R.color.blue_530),
    POSITIVE(R.color.blue_530),
    PRIMARY(R.color.blue_530),
    HIGHLIGHT(R.color.blue_530),
    REJECT(R.color.red_error),
    NEGATIVE(R.color.red_error),
    DESTRUCTIVE(R.color.red_error),
    NEUTRAL(R.color.grey_dialog_text),
    SECONDARY(R.color.grey_dialog_text),
    WARNING_SCROLL(R.color.grey_dialog_text),
    /**
     * Unlike WARNING_SCROLL, this role takes the blue text colour.
     */
    WARNING_SCROLL_CLICK_RIGHT(R.color.blue_530),
}
