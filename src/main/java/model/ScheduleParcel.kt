package model

import app.args.ScreenArgs
import kotlinx.parcelize.Parcelize

/** Opens the reimbursement host for the program [cId]. */
@Parcelize
data class ScheduleParcel(val cId: Long) : ScreenArgs
