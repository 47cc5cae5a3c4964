package navigation

import android.os.Parcelable
import app.args.ScreenArgs
import kotlinx.parcelize.Parcelize

@Parcelize
data class ActivityRef(val id: Long, val name: String) : Parcelable

@Parcelize
data class ActivitySelection(val activity: ActivityRef) : Parcelable

/** Opens the time-slot selection of the selection's activity. */
@Parcelize
data class TimeSlotSelectArgs(val selection: ActivitySelection) : ScreenArgs
