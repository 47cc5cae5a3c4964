package databinding

import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.RecyclerView
import app.speaker.bindings.SpeakerInfoBinding
import com.google.android.material.textview.MaterialTextView
import com.norrovan.base.shimmer.PradarshanLoadingView
import com.norrovan.base.views.DescriptionTextView

/** View binding of fragment_speaker_details. */
@Suppress("UNUSED_PARAMETER")
class FragmentSpeakerDetailsBinding(
    root: ConstraintLayout,
    val gData: Group,
    val ilSpeakerInfo: SpeakerInfoBinding,
    val ivBack: AppCompatImageView,
    val ivFav: AppCompatImageView,
    val ivNotes: AppCompatImageView,
    val pLoadingView: PradarshanLoadingView,
    val rlSpeakerDetailStateContainer: LinearLayout,
    val rvSessionContainer: RecyclerView,
    toolbar: Toolbar,
    topGreenView: View,
    val tvDesc: DescriptionTextView,
    tvEventAgendaDetailScreenTitle: MaterialTextView,
    val tvSessionName: MaterialTextView,
    vBottomGradient: View,
)
