/*
 * Holds the create/rename form's views: name and description fields with counters, labels and
 * validation errors, the shared switch, and the close and save buttons.
 */
package app.savedviews.databinding

import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.viewbinding.ViewBinding
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textview.MaterialTextView

/** The create/rename saved-view form (fragment_create_saved_view_post); made by CreateSavedViewBinder. */
class FragmentCreateSavedViewPostBinding(
    private val root: NestedScrollView,
    val etCreateSavedView: TextInputEditText,
    val etCreateSavedViewDescription: TextInputEditText,
    val smSharedSavedView: SwitchMaterial,
    val tvCreateSavedViewDescriptionLabel: TextView,
    val tvCreateSavedViewDescriptionRequired: TextView,
    val tvCreateSavedViewNameLabel: TextView,
    val tvCreateSavedViewPostClose: MaterialTextView,
    val tvCreateSavedViewPostTitle: MaterialTextView,
    val tvDescriptionViewCount: TextView,
    val tvNameSavedViewCount: TextView,
    val tvSaveCreateSavedView: MaterialTextView,
    val tvSavedListDescValidationError: TextView,
    val tvSavedListNameValidationError: TextView,
    val tvSharedSavedViewLabel: TextView,
) : ViewBinding {
    /**
     * The root is the NestedScrollView that wraps the whole form.
     */
    override fun getRoot() = root
}
