package app.speaker.bindings

import androidx.appcompat.widget.AppCompatImageView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.viewpager.widget.ViewPager
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator

/** View binding of fragment_speaker_list_bottom_sheet. */
class SpeakerListBinding(
    @Suppress("UNUSED_PARAMETER") root: CoordinatorLayout,
    val diDotsIndicator: DotsIndicator,
    @Suppress("UNUSED_PARAMETER") ivBack: AppCompatImageView,
    val ivLeftIndication: AppCompatImageView,
    val ivRightIndication: AppCompatImageView,
    val vpSpeakerList: ViewPager,
    @Suppress("UNUSED_PARAMETER") mergeId: Int,
)
