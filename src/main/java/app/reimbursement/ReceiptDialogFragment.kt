/*
 * Adds or edits a receipt on top of the reimbursement details screen and shares that parent's
 * ReimbursementDetailsViewModel, so a save changes the request shown behind it. A picked file is
 * read fully into memory when it is picked and kept until save. Save hands the form values and the
 * file to saveReceipt, then waits on receiptSaved: the dialog closes on success or shows the
 * message. The arguments come from newInstance and hold a receipt's id, description and amount, or
 * an empty bundle for a new receipt.
 */
package app.reimbursement

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import app.extensions.setVisibleOrGone
import app.screen.ScreenController
import app.ui.BaseFragment
import com.shoptalk.eu.mobile.R
import kotlinx.coroutines.launch
import java.net.URLConnection

/** Adds a receipt to the request of its parent screen, or edits one: description, amount and file. */
class ReceiptDialogFragment : BaseFragment(R.layout.dialog_receipt) {
    override val controller: ScreenController? get() = null
    private var file: ReceiptFile? = null
    /**
     * A cancelled pick gives null and keeps any file picked earlier.
     */
    private val picker = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri ?: return@registerForActivityResult
        val resolver = requireContext().contentResolver
        val name = uri.lastPathSegment.orEmpty()
        // The type falls back from the resolver, to a guess from the name's extension, to a
        // generic binary type.
        val type = resolver.getType(uri) ?: URLConnection.guessContentTypeFromName(name) ?: "application/octet-stream"
        file = ReceiptFile(resolver.openInputStream(uri)!!.use { it.readBytes() }, type)
        requireView().findViewById<TextView>(R.id.tvReceiptFile).text = name
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to the parent fragment, which must be the details screen that holds this view
        // model.
        val viewModel = ViewModelProvider(requireParentFragment())[ReimbursementDetailsViewModel::class.java]
        val args = requireArguments()
        // A missing id reads as -1 and becomes null, which selects add mode for the title and the
        // save.
        val receiptId = args.getLong(ID, -1).takeIf { it >= 0 }
        val description = view.findViewById<EditText>(R.id.etReceiptDescription)
        val amount = view.findViewById<EditText>(R.id.etReceiptAmount)
        val error = view.findViewById<TextView>(R.id.tvReceiptError)
        view.findViewById<TextView>(R.id.tvReceiptDialogTitle).text =
            uiCopiesProvider.getCopy(if (receiptId == null) CopyKey.ADD_RECEIPT else CopyKey.EDIT_RECEIPT)
        description.hint = uiCopiesProvider.getCopy(CopyKey.RECEIPT_DESCRIPTION)
        amount.hint = uiCopiesProvider.getCopy(CopyKey.RECEIPT_AMOUNT)
        if (savedInstanceState == null && receiptId != null) {
            description.setText(args.getString(DESCRIPTION))
            // Two decimals in the root locale, e.g. 12.5 shows as 12.50 with a dot, whatever the
            // device language.
            amount.setText("%.2f".format(java.util.Locale.ROOT, args.getDouble(AMOUNT)))
        }
        view.findViewById<TextView>(R.id.btAttachReceipt).apply {
            text = uiCopiesProvider.getCopy(CopyKey.ATTACH_RECEIPT)
            setOnClickListener { picker.launch("*/*") }
        }
        view.findViewById<TextView>(R.id.btSaveReceipt).apply {
            text = uiCopiesProvider.getCopy(CopyKey.SAVE)
            setOnClickListener {
                // An amount that doesn't parse, such as "12,50" or an empty field, is passed as
                // null.
                viewModel.saveReceipt(receiptId, description.text.toString().trim(), amount.text.toString().toDoubleOrNull(), file)
            }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.receiptSaved.collect { message ->
                if (message == null) dismiss() else error.text = message
                error.setVisibleOrGone(message != null)
            }
        }
    }

    companion object {
        const val TAG = "receipt"
        private const val ID = "id"
        private const val DESCRIPTION = "description"
        private const val AMOUNT = "amount"

        fun newInstance(receipt: ReceiptData?) = ReceiptDialogFragment().apply {
            arguments = receipt?.let { bundleOf(ID to it.id, DESCRIPTION to it.description, AMOUNT to it.amount) } ?: Bundle()
        }
    }
}
