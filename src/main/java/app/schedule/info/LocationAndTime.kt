package app.schedule.info

import android.view.View
import androidx.viewbinding.ViewBinding
import app.extensions.hide
import app.extensions.show
import app.schedule.ScheduleStatus
import com.google.android.material.textview.MaterialTextView
import com.shoptalk.eu.mobile.R

/** The views of include_location_and_time. */
class LocationAndTimeBinding(private val rootView: View) : ViewBinding {
    val tvLocation: MaterialTextView = rootView.findViewById(R.id.tvLocation)
    val tvTime: MaterialTextView = rootView.findViewById(R.id.tvTime)

    override fun getRoot(): View = rootView
}

/** The time (with the day when no status tells it) and the location, which goes when there is none. */
fun LocationAndTimeBinding.bindLocationAndTime(location: String?, time: String?, date: String?, status: ScheduleStatus?) {
    tvTime.text = if (status == null && date != null) "$date, $time" else time
    tvLocation.text = location
    if (location.isNullOrEmpty()) tvLocation.hide() else tvLocation.show()
}
