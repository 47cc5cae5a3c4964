/*
 * Defines each participant connection state together with its status label copy, colour resource,
 * optional icon and a display-order number; null text or icon means the state has no label or
 * icon.
 */
package participants

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import com.shoptalk.eu.mobile.R
import com.squareup.moshi.JsonClass
import copies.CopyText
import strings.StatusStrings

@JsonClass(generateAdapter = false)
enum class ConnectionStatus(
    val text: CopyText?,
    @get:ColorRes val color: Int,
    @get:DrawableRes val icon: Int?,
    val displayOrder: Int
) {
    PENDING(StatusStrings.STATUS_PENDING, R.color.red_180, R.drawable.ic_pending, 1),
    REQUEST_SENT(StatusStrings.STATUS_SENT, R.color.orange_160, R.drawable.ic_sent_status, 2),
    /**
     * Has no label or icon: the participant adapter shows only its invite icon for this state.
     */
    NOT_CONNECTED(null, R.color.blue_950, null, 3),
    REJECTED(StatusStrings.STATUS_DECLINED, R.color.grey_chat_error, null, 4),
    ALREADY_CONNECTED(null, R.color.green_120, null, 5)
}
