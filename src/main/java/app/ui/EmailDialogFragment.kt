/*
 * Shows a dialog for entering an email address. onViewCreated binds the inflated layout by hand,
 * reads EmailDialogArgs from the arguments, and wires the save button and text field to handler
 * objects that receive the binding and this fragment. Throttled save clicks go to SaveClickHandler
 * and text edits go to EmailTextChangeHandler, and both subscriptions are added to the inherited
 * disposables. A missing view or missing arguments stop setup with an exception, so the dialog is
 * never left half bound.
 */
package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import androidx.viewbinding.ViewBindings
import app.args.ScreenArgs
import app.copies.UiCopyKey
import app.databinding.WorkEmailDialogBinding
import app.navigation.EmailDialogArgs
import app.screen.ScreenController
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.android.material.textview.MaterialTextView
import com.jakewharton.rxbinding4.view.clicks
import com.jakewharton.rxbinding4.widget.textChanges
import com.norrovan.base.views.DescriptionTextView
import com.shoptalk.eu.mobile.R
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.kotlin.plusAssign
import java.util.concurrent.TimeUnit

class EmailDialogFragment : BaseDialogFragment() {

  override fun screenController(): ScreenController? {
    return null
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(R.layout.fragment_work_email_dialog, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // id of the view being looked up, reported if it is missing
    var missingId = R.id.btSave
    // Views are looked up in a fixed order, and missingId always names the view whose lookup is in
    // progress, so the exception at the end reports the first one not found. Example: if btSave
    // and etEmail exist but ilTextBox does not, the message names ilTextBox.
    val btSave = ViewBindings.findChildViewById<MaterialButton>(view, R.id.btSave)
    if (btSave != null) {
      missingId = R.id.etEmail
      val etEmail = ViewBindings.findChildViewById<TextInputEditText>(view, R.id.etEmail)
      if (etEmail != null) {
        missingId = R.id.ilTextBox
        val ilTextBox = ViewBindings.findChildViewById<TextInputLayout>(view, R.id.ilTextBox)
        if (ilTextBox != null) {
          missingId = R.id.ivClearEt
          val ivClearEt = ViewBindings.findChildViewById<AppCompatImageView>(view, R.id.ivClearEt)
          if (ivClearEt != null) {
            missingId = R.id.tvEmailError
            val tvEmailError = ViewBindings.findChildViewById<MaterialTextView>(view, R.id.tvEmailError)
            if (tvEmailError != null) {
              missingId = R.id.tvLabelEmail
              val tvLabelEmail = ViewBindings.findChildViewById<DescriptionTextView>(view, R.id.tvLabelEmail)
              if (tvLabelEmail != null) {
                missingId = R.id.viewDivider
                val viewDivider = ViewBindings.findChildViewById<View>(view, R.id.viewDivider)
                if (viewDivider != null) {
                  // Casting view to ConstraintLayout requires the layout's root to be one;
                  // otherwise a ClassCastException is thrown.
                  val binding = WorkEmailDialogBinding(
                    view as ConstraintLayout, btSave, etEmail, ilTextBox, ivClearEt,
                    tvEmailError, tvLabelEmail, viewDivider, 0
                  )

                  val argsName = EmailDialogArgs::class.java.name
                  val bundle = arguments
                  // The args are stored under the class name of EmailDialogArgs; if the key is
                  // absent or maps to null, setup fails with IllegalStateException.
                  val parcelable: ScreenArgs? = if (bundle != null && bundle.containsKey(argsName)) {
                    requireArguments().getParcelable(argsName)
                  } else {
                    null
                  }
                  if (parcelable == null) {
                    throw IllegalStateException(
                      "Parcel " + EmailDialogArgs::class.java.name + " not found in " +
                        EmailDialogFragment::class.java.name
                    )
                  }
                  // A ScreenArgs of another type stored under this key throws ClassCastException
                  // here.
                  val dialogArgs = parcelable as EmailDialogArgs

                  // throttleFirst passes the first click and drops any further clicks for the next
                  // 500 ms, so a quick double tap saves once.
                  disposables += btSave.clicks()
                    .throttleFirst(500, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(SaveClickHandler(binding, dialogArgs, this))

                  // RxBinding's textChanges emits the current text on subscribe, so the handler
                  // also sees the starting value.
                  disposables.add(
                    etEmail.textChanges().observeOn(AndroidSchedulers.mainThread())
                      .subscribe(EmailTextChangeHandler(binding, this))
                  )

                  tvLabelEmail.showDescription(dialogArgs.description, lifecycleScope, childFragmentManager)

                  btSave.text =
                    uiCopiesProvider.getCopy(UiCopyKey.SAVE)
                  // Returning here skips the missing-view exception that follows the nested
                  // lookups.
                  return
                }
              }
            }
          }
        }
      }
    }
    // Reached only when a lookup returned null; the resource name makes the message readable.
    val resourceName = view.resources.getResourceName(missingId)
    throw NullPointerException("Missing required view with ID: $resourceName")
  }

  companion object {
    const val DEFAULT_INT = 0
  }
}
