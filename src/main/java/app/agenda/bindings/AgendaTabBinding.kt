package app.agenda.bindings

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.textview.MaterialTextView

/** View binding of item_event_agenda_detail_tab. */
class AgendaTabBinding(
    val root: ConstraintLayout,
    @Suppress("UNUSED_PARAMETER") layout: ConstraintLayout,
    val tvTabTitle: MaterialTextView,
    val vBottomSelector: View,
    @Suppress("UNUSED_PARAMETER") mergeId: Int,
)
