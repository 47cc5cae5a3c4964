/*
 * Turns an already inflated date-and-time picker layout into a FragmentDateTimePickerBinding by
 * looking up each required child by ID in a fixed order. The nested checks stop at the first
 * missing child, and the variable holding the current ID lets the thrown error name exactly that
 * child.
 */
package app.formbuilder.ui

import android.view.View
import android.widget.DatePicker
import android.widget.TextView
import android.widget.TimePicker
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewbinding.ViewBindings
import com.shoptalk.eu.mobile.R
import databinding.FragmentDateTimePickerBinding

object DateTimePickerBinder {

    /**
     * Exposed as a function value so it can be handed to the viewBinding delegate in
     * DateTimePickerFragment, which calls it with the fragment's root view.
     */
    val BINDER: (View) -> FragmentDateTimePickerBinding = ::bind

    /**
     * Binds an inflated fragment_date_time_picker view. Every child view is required;
     * the first missing one is reported by its resource name.
     */
    private fun bind(view: View): FragmentDateTimePickerBinding {
        // id always holds the ID about to be looked up, so a failed lookup still names that view;
        // for example, if date_picker and nextsubmit exist but picker_container does not, the
        // message names picker_container.
        var id = R.id.date_picker
        val datePicker = ViewBindings.findChildViewById<DatePicker>(view, R.id.date_picker)
        if (datePicker != null) {
            id = R.id.nextsubmit
            // nextsubmit and picker_container are only checked for presence and are not passed to
            // the binding.
            if (ViewBindings.findChildViewById<ConstraintLayout>(view, R.id.nextsubmit) != null) {
                id = R.id.picker_container
                if (ViewBindings.findChildViewById<ConstraintLayout>(view, R.id.picker_container) != null) {
                    id = R.id.timepicker
                    val timePicker = ViewBindings.findChildViewById<TimePicker>(view, R.id.timepicker)
                    if (timePicker != null) {
                        id = R.id.tvCancel
                        val tvCancel = ViewBindings.findChildViewById<TextView>(view, R.id.tvCancel)
                        if (tvCancel != null) {
                            id = R.id.tvDate
                            val tvDate = ViewBindings.findChildViewById<TextView>(view, R.id.tvDate)
                            if (tvDate != null) {
                                id = R.id.tvNext
                                val tvNext = ViewBindings.findChildViewById<TextView>(view, R.id.tvNext)
                                if (tvNext != null) {
                                    id = R.id.tvSubmit
                                    val tvSubmit = ViewBindings.findChildViewById<TextView>(view, R.id.tvSubmit)
                                    if (tvSubmit != null) {
                                        // The root itself is cast to ConstraintLayout, so a root
                                        // of another type fails with ClassCastException instead of
                                        // the missing-view error.
                                        return FragmentDateTimePickerBinding(
                                            view as ConstraintLayout, datePicker, timePicker, tvCancel, tvDate, tvNext,
                                            tvSubmit
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        val resourceName = view.resources.getResourceName(id)
        throw NullPointerException("Missing required view with ID: $resourceName")
    }
}
