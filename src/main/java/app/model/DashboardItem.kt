/*
 * Dashboard cards as a closed set; viewType gives the adapter's view type, 1 for a program card
 * and 2 for the action card.
 */
package app.model

import app.program.ProgramActionItem
import model.TimelineItem

/** A dashboard card: a program (type 1) or an action card (type 2). */
sealed class DashboardItem {
    abstract fun viewType(): Int

    data class ProgramCard(
        val backgroundResId: Int,
        val name: CharSequence,
        val location: String?,
        val date: String?,
        val drawableId: Int,
        val headerImageUrl: String?,
        val actions: List<ProgramActionItem>,
        val timelineActions: List<TimelineItem>,
        val finished: Boolean,
    ) : DashboardItem() {
        override fun viewType() = 1
    }

    /**
     * A single shared instance that carries no data.
     */
    object ActionCard : DashboardItem() {
        override fun viewType() = 2
    }
}
