package more

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes

/** What the More screen shows of the registration. */
data class ProfileState(
    val name: String,
    val email: String?,
    val photoUrl: String?,
    val regActions: List<MoreRegAction>,
    val isPendingApproval: Boolean,
)

/** A registration action row; [type] says what a tap opens, [info] is the tooltip text. */
data class MoreRegAction(
    val type: String,
    @DrawableRes val icon: Int,
    val title: String,
    @ColorRes val titleColor: Int,
    @ColorRes val backgroundColor: Int,
    val isSupported: Boolean,
    val notSupportedText: String?,
    val info: String?,
) {
    val showInfo: Boolean get() = info != null
}

sealed class MoreRegActionEvent {
    abstract val position: Int

    data class Click(override val position: Int) : MoreRegActionEvent()
    data class Info(override val position: Int) : MoreRegActionEvent()
}
