/*
 * Turns the inflated root of the create-saved-view screen into its binding object by looking up
 * each child view by id, in a fixed order. A single id variable is updated before every lookup, so
 * it always holds the id being looked up when one fails. The lookups run inside a labelled run
 * block: a null result leaves the block, and the code after it turns the remembered id into a
 * resource name for the exception. If every lookup succeeds, invoke returns the binding from
 * inside the block, and that code is never reached. CreateSavedViewFragment passes this object to
 * viewBinding as its factory.
 */
package app.savedviews

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.NestedScrollView
import androidx.viewbinding.ViewBindings
import app.savedviews.databinding.FragmentCreateSavedViewPostBinding
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.android.material.textview.MaterialTextView
import com.shoptalk.eu.mobile.R

/**
 * Builds the binding for fragment_create_saved_view_post by id lookup. Every id below must exist
 * under the root, or invoke throws NullPointerException naming the missing one.
 */
internal object CreateSavedViewBinder : (View) -> FragmentCreateSavedViewPostBinding {
    /**
     * Runs each time the binding is built from a root view, and it either returns a complete
     * binding or throws, never a partly filled one.
     */
    override fun invoke(view: View): FragmentCreateSavedViewPostBinding {
        // Id of the view being looked up; reported if it is missing
        var id = R.id.etCreateSavedView
        // return@bind exits only this lambda, while the plain return further down exits invoke
        // itself, which run allows because it is inline.
        run bind@{
            val etCreateSavedView =
                ViewBindings.findChildViewById<TextInputEditText>(view, id) ?: return@bind
            // Set before the lookup so that a failure names this view: if the name field is found
            // but the description field is not, id still equals R.id.etCreateSavedViewDescription
            // when the throw runs.
            id = R.id.etCreateSavedViewDescription
            val etCreateSavedViewDescription =
                ViewBindings.findChildViewById<TextInputEditText>(view, id) ?: return@bind
            id = R.id.ilCreateSavedView
            // The input layouts, toolbar and name-required label are only checked to exist. They
            // are not passed to the binding.
            ViewBindings.findChildViewById<TextInputLayout>(view, id) ?: return@bind
            id = R.id.ilCreateSavedViewDescription
            ViewBindings.findChildViewById<TextInputLayout>(view, id) ?: return@bind
            // When several ids are missing, only the first in this order is reported, because the
            // first null ends the block.
            id = R.id.smSharedSavedView
            val smSharedSavedView =
                ViewBindings.findChildViewById<SwitchMaterial>(view, id) ?: return@bind
            id = R.id.toolbarSavedViewCreatePost
            ViewBindings.findChildViewById<Toolbar>(view, id) ?: return@bind
            id = R.id.tvCreateSavedViewDescriptionLabel
            val tvCreateSavedViewDescriptionLabel =
                ViewBindings.findChildViewById<TextView>(view, id) ?: return@bind
            id = R.id.tvCreateSavedViewDescriptionRequired
            val tvCreateSavedViewDescriptionRequired =
                ViewBindings.findChildViewById<TextView>(view, id) ?: return@bind
            id = R.id.tvCreateSavedViewNameLabel
            val tvCreateSavedViewNameLabel =
                ViewBindings.findChildViewById<TextView>(view, id) ?: return@bind
            id = R.id.tvCreateSavedViewNameRequired
            ViewBindings.findChildViewById<TextView>(view, id) ?: return@bind
            id = R.id.tvCreateSavedViewPostClose
            val tvCreateSavedViewPostClose =
                ViewBindings.findChildViewById<MaterialTextView>(view, id) ?: return@bind
            id = R.id.tvCreateSavedViewPostTitle
            val tvCreateSavedViewPostTitle =
                ViewBindings.findChildViewById<MaterialTextView>(view, id) ?: return@bind
            id = R.id.tvDescriptionViewCount
            val tvDescriptionViewCount =
                ViewBindings.findChildViewById<TextView>(view, id) ?: return@bind
            id = R.id.tvNameSavedViewCount
            val tvNameSavedViewCount =
                ViewBindings.findChildViewById<TextView>(view, id) ?: return@bind
            id = R.id.tvSaveCreateSavedView
            val tvSaveCreateSavedView =
                ViewBindings.findChildViewById<MaterialTextView>(view, id) ?: return@bind
            id = R.id.tvSavedListDescValidationError
            val tvSavedListDescValidationError =
                ViewBindings.findChildViewById<TextView>(view, id) ?: return@bind
            id = R.id.tvSavedListNameValidationError
            val tvSavedListNameValidationError =
                ViewBindings.findChildViewById<TextView>(view, id) ?: return@bind
            id = R.id.tvSharedSavedViewLabel
            // This is the last of eighteen lookups, and the binding receives the root plus
            // fourteen of the views.
            val tvSharedSavedViewLabel =
                ViewBindings.findChildViewById<TextView>(view, id) ?: return@bind
            // The root must be a NestedScrollView, or the cast throws ClassCastException.
            // Arguments must keep the binding constructor's order.
            return FragmentCreateSavedViewPostBinding(
                view as NestedScrollView,
                etCreateSavedView,
                etCreateSavedViewDescription,
                smSharedSavedView,
                tvCreateSavedViewDescriptionLabel,
                tvCreateSavedViewDescriptionRequired,
                tvCreateSavedViewNameLabel,
                tvCreateSavedViewPostClose,
                tvCreateSavedViewPostTitle,
                tvDescriptionViewCount,
                tvNameSavedViewCount,
                tvSaveCreateSavedView,
                tvSavedListDescValidationError,
                tvSavedListNameValidationError,
                tvSharedSavedViewLabel
            )
        }
        // Reached only through return@bind, after a lookup returned null.
        val resourceName = view.resources.getResourceName(id)
        // getResourceName gives the id in package:type/entry form, so the message carries the full
        // name of the missing id rather than its number.
        throw NullPointerException("Missing required view with ID: $resourceName")
    }
}
