/*
 * Holds the speaker-info layout's views, which bind looks up by id inside the given view.
 */
package app.speaker.bindings

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.shoptalk.eu.mobile.R

/** View binding of layout_speaker_info: photo, name, designation, company and link. */
class SpeakerInfoBinding(
    val root: View,
    val ivSpeakerImage: ImageView,
    val tvSpeakerName: TextView,
    val tvDesignation: TextView,
    val tvCompany: TextView,
    val tvSocialMediaUrl: TextView,
) {
    companion object {
        /**
         * If an id is missing, findViewById returns null and the non-null constructor parameter
         * throws at construction.
         */
        @JvmStatic
        fun bind(view: View) = SpeakerInfoBinding(
            view,
            view.findViewById(R.id.ivSpeakerImage),
            view.findViewById(R.id.tvSpeakerName),
            view.findViewById(R.id.tvDesignation),
            view.findViewById(R.id.tvCompany),
            view.findViewById(R.id.tvSocialMediaUrl),
        )
    }
}
