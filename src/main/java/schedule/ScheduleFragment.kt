/*
 * Builds a scrolling vertical list of meetings in code, without a layout file. Each ScheduleItem
 * in the ScheduleListParcel argument becomes one platform two-line row, with its title above its
 * time. Both types are Parcelable so the list can travel in the fragment's arguments under the
 * parcel's class name.
 */
package schedule

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import kotlinx.parcelize.Parcelize
import android.os.Parcelable

@Parcelize
data class ScheduleItem(val title: String, val time: String) : Parcelable

/** Meetings to show in a [ScheduleFragment]. */
@Parcelize
data class ScheduleListParcel(val schedules: List<ScheduleItem>) : Parcelable

/** A plain list of meetings (title and time), read from its [ScheduleListParcel]. */
class ScheduleFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The arguments must hold the parcel under this class name; otherwise the !! throws when
        // the view is created.
        val parcel = requireArguments().getParcelable<ScheduleListParcel>(ScheduleListParcel::class.java.name)!!
        val list = LinearLayout(inflater.context).apply { orientation = LinearLayout.VERTICAL }
        parcel.schedules.forEach { schedule ->
            list.addView(inflater.inflate(android.R.layout.simple_list_item_2, list, false).apply {
                findViewById<TextView>(android.R.id.text1).text = schedule.title
                findViewById<TextView>(android.R.id.text2).text = schedule.time
            })
        }
        return ScrollView(inflater.context).apply { addView(list) }
    }
}
