/*
 * Wraps an already inflated attendee-info view, looking up its photo, name and company views once
 * in bind; a missing id fails there, since the properties are non-null.
 */
package infoviews

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.shoptalk.eu.mobile.R

/** A participant's photo, name and company (layout_attendee_info). */
class AttendeeInfoBinding private constructor(val root: View) {
    val ivAttendeePhoto: ImageView = root.findViewById(R.id.ivAttendeePhoto)
    val tvAttendeeName: TextView = root.findViewById(R.id.tvAttendeeName)
    val tvAttendeeCompany: TextView = root.findViewById(R.id.tvAttendeeCompany)

    companion object {
        fun bind(view: View) = AttendeeInfoBinding(view)
    }
}
