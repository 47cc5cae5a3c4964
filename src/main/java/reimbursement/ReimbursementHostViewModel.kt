package reimbursement

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.inject.AppGraph
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import model.ScheduleParcel
import schedule.ScheduleItem
import schedule.ScheduleListParcel
import texts.ReimbursementCopy
import java.io.IOException

class ReimbursementHostContract {
    sealed class State {
        object Loading : State()
        data class Success(val future: Future) : State()
        data class Error(val text: CharSequence) : State()
    }
}

/** What the host shows once loaded: the meetings still to be held, or the program's requests. */
sealed class Future {
    data class Parcel(val schedules: ScheduleListParcel) : Future()
    object Requests : Future()
}

/** A program's reimbursement: the meetings still to be held before it opens. */
data class ReimbursementProgram(val cId: Long, val schedules: List<ScheduleItem>)

class ReimbursementHostViewModel(private val graph: AppGraph) : ViewModel() {
    val state = MutableStateFlow<ReimbursementHostContract.State>(ReimbursementHostContract.State.Loading)
    val title = MutableStateFlow(ReimbursementCopy.MY_REIMBURSEMENT_TITLE)
    /** Pops the host's top screen: true with the forward animations, false with the back ones. */
    val animateBack = MutableSharedFlow<Boolean>(extraBufferCapacity = 1)

    fun load(parcel: ScheduleParcel) {
        state.value = ReimbursementHostContract.State.Loading
        viewModelScope.launch {
            state.value = try {
                val program = graph.api.get<ReimbursementProgram>("reimbursements/programs/${parcel.cId}")
                val future = if (program.schedules.isEmpty()) Future.Requests else Future.Parcel(ScheduleListParcel(program.schedules))
                title.value = if (future is Future.Parcel) ReimbursementCopy.REIMBURSEMENT_MEETINGS_TITLE else ReimbursementCopy.MY_REIMBURSEMENT_TITLE
                ReimbursementHostContract.State.Success(future)
            } catch (e: IOException) {
                ReimbursementHostContract.State.Error(e.message.orEmpty())
            }
        }
    }

    /** Pops the top screen, keeping the forward animations for the screens pushed later. */
    fun back() {
        animateBack.tryEmit(true)
    }
}
