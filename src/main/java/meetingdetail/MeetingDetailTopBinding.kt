package meetingdetail

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewbinding.ViewBinding
import com.google.android.material.textview.MaterialTextView

/** The views of the details' meeting header: who it is with, and the suggested questions. */
class MeetingDetailTopBinding(
    private val root: ConstraintLayout,
    val tvQuestions: MaterialTextView,
    val tvQuestionsHeader: MaterialTextView,
    val tvQuestionsLabel: MaterialTextView,
) : ViewBinding {
    override fun getRoot(): View = root
}
