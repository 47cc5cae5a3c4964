/*
 * Builds the add-or-edit product modal from ProductArgs and writes its result only into
 * ProfileRepository's edited list, not to the server. The position picks between replacing an
 * entry and appending one. The product's id is carried over, so an edit keeps the id it came with.
 */
package app.profile.products

import android.app.Dialog
import android.os.Bundle
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.args.ScreenArgs
import app.copies.UiCopyKey
import app.inject.Injector
import app.profile.Product
import app.profile.model.ProfileCopyKey
import com.shoptalk.eu.mobile.R
import kotlinx.parcelize.Parcelize

/** The product modal's arguments: the product at [position] of the edited list, or none for a new one. */
@Parcelize
data class ProductArgs(val position: Int?, val product: Product?) : ScreenArgs

/** The product modal: a name (required) and a description; saving puts the product into the edited list. */
class ProductDialogFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val graph = Injector.graph(requireContext())
        val copies = graph.uiCopiesProvider
        // The args are read under the class's full name as key, so the opener must have stored
        // them under that key; the !! requires them.
        val args = requireArguments().getParcelable<ProductArgs>(ProductArgs::class.java.name)!!
        val view = layoutInflater.inflate(R.layout.dialog_product, null)
        val name = view.findViewById<EditText>(R.id.etProductName)
        val description = view.findViewById<EditText>(R.id.etProductDescription)
        name.hint = copies.getCopy(UiCopyKey.ENTER_NAME)
        description.hint = copies.getCopy(UiCopyKey.DESCRIPTION)
        // Prefill only on first creation; after a restore the fields already hold what the user
        // typed.
        if (savedInstanceState == null) {
            name.setText(args.product?.name)
            description.setText(args.product?.description)
        }
        val dialog = AlertDialog.Builder(requireContext())
            .setTitle(copies.getCopy(ProfileCopyKey.ADD_PRODUCT_MODAL_TITLE))
            .setView(view)
            .setPositiveButton(copies.getCopy(UiCopyKey.SAVE), null)
            .setNegativeButton(copies.getCopy(UiCopyKey.CANCEL), null)
            .create()
        dialog.setOnShowListener {
            // The positive button's listener is replaced only once the dialog is shown, so a blank
            // name leaves the dialog open instead of closing it.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                if (name.text.isBlank()) {
                    name.error = copies.getCopy(UiCopyKey.REQUIRED)
                } else {
                    // Name and description are trimmed, and a description that is empty after
                    // trimming is stored as null, e.g. "  " becomes null.
                    val product = Product(args.product?.id, name.text.toString().trim(), description.text.toString().trim().ifEmpty { null })
                    graph.profileRepository.putProduct(args.position, product)
                    dismiss()
                }
            }
        }
        return dialog
    }
}
