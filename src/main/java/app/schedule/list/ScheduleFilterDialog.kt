/*
 * Shows a multi-choice dialog of the listing's filters, with the already selected ones ticked.
 * Each tick only updates a local array, and Apply passes the ticked filters to the view model,
 * which reloads the listing.
 */
package app.schedule.list

import androidx.appcompat.app.AlertDialog
import app.copies.UiCopyKey

/** The listing's filters to tick; Apply hands the ticked ones to the view model. */
fun ScheduleListingFragment.showFilter(request: ScheduleFilterRequest) {
    // Holds one flag per filter in the order of request.filters, so the dialog's index i maps back
    // to request.filters[i]. Cancel drops the array and leaves the selection unchanged.
    val checked = request.filters.map { it in request.selected }.toBooleanArray()
    AlertDialog.Builder(requireContext())
        .setTitle(uiCopiesProvider.getCopy(UiCopyKey.FILTERS))
        .setMultiChoiceItems(request.filters.map { uiCopiesProvider.getCopy(it) }.toTypedArray(), checked) { _, i, on -> checked[i] = on }
        .setPositiveButton(uiCopiesProvider.getCopy(UiCopyKey.APPLY)) { _, _ ->
            viewModel.applyFilters(request.filters.filterIndexed { i, _ -> checked[i] }.toSet())
        }
        .setNegativeButton(uiCopiesProvider.getCopy(UiCopyKey.CANCEL), null)
        .show()
}
