/*
 * Shows one reimbursement request as a list: a status card, an amounts card, one row per receipt
 * and a payment details row. The list is rebuilt from the request every time the request changes.
 * ReimbursementDetailsViewModel loads the request by id and replaces it with the server's answer
 * after each receipt save or delete, so the list follows without a separate reload. Adapter events
 * are mapped back to receipts by position and open the receipt dialog, a delete confirmation or a
 * viewer. ReceiptViewerFragment shows an image receipt and closes through the host's view model.
 */
package app.reimbursement

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.copies.UiCopyKey
import app.dialogs.DialogStyles
import app.extensions.setVisibleOrGone
import app.extensions.showConfirmationDialog
import app.extensions.showMessageDialog
import app.inject.AppGraph
import app.screen.ScreenController
import app.ui.BaseFragment
import app.util.DialogUtils
import com.norrovan.base.ErrorView
import com.shoptalk.eu.mobile.R
import imageloader.ImageLoader
import imageloader.ImageLoader.ImageLoaderConfig
import io.reactivex.rxjava3.kotlin.plusAssign
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import navigation.FragmentStackController
import reimbursement.ReimbursementHostViewModel
import java.io.IOException

enum class ReimbursementStatus(@DrawableRes val icon: Int, @ColorRes val color: Int) {
    DRAFT(R.drawable.ic_reimbursement_status_draft, R.color.reimbursement_status_draft),
    SUBMITTED(R.drawable.ic_reimbursement_status_submitted, R.color.reimbursement_status_submitted),
    APPROVED(R.drawable.ic_reimbursement_status_approved, R.color.reimbursement_status_approved),
    REJECTED(R.drawable.ic_reimbursement_status_rejected, R.color.reimbursement_status_rejected);

    /**
     * The text key is built from the constant's name, e.g. APPROVED gives
     * REIMBURSEMENT_STATUS_APPROVED.
     */
    val copyKey get() = "REIMBURSEMENT_STATUS_$name"
}

data class ReceiptData(val id: Long, val date: String, val description: String, val amount: Double, val mimeType: String?, val imageUrl: String?)

data class ReimbursementRequest(
    val id: Long,
    val title: String,
    val status: ReimbursementStatus,
    val note: String?,
    val currency: String,
    val totalAmount: Double,
    val approvedAmount: Double?,
    val maxReceipts: Int,
    val paymentMode: String?,
    val paymentDetails: String?,
    val receipts: List<ReceiptData>,
) {
    /**
     * Only drafts can change. Otherwise add is hidden and tapping a receipt views it instead of
     * editing it.
     */
    val editable get() = status == ReimbursementStatus.DRAFT
}

/** A file picked for a receipt: its bytes and MIME type. */
class ReceiptFile(val bytes: ByteArray, val mimeType: String)

/**
 * Holds the request shown by the details screen and its receipt dialog. Every successful call
 * replaces request with the copy the server returns.
 */
class ReimbursementDetailsViewModel(private val graph: AppGraph) : ViewModel() {
    val request = MutableStateFlow<ReimbursementRequest?>(null)
    val error = MutableStateFlow<String?>(null)
    /** The end of a receipt's save: null when saved, else the server's message. */
    val receiptSaved = MutableSharedFlow<String?>(extraBufferCapacity = 1)
    /**
     * Failures of receipt deletes, which the fragment shows in a message dialog.
     */
    val actionError = MutableSharedFlow<String>(extraBufferCapacity = 1)
    /**
     * The request id stored by load and used in the receipt URLs, so load must run before any save
     * or delete.
     */
    private var id = 0L

    fun load(id: Long) {
        this.id = id
        // Clearing the error first lets the progress show again during a retry, because it shows
        // only while request and error are both null.
        error.value = null
        viewModelScope.launch {
            try {
                request.value = graph.api.get<ReimbursementRequest>("reimbursements/$id")
            } catch (e: IOException) {
                error.value = e.message.orEmpty()
            }
        }
    }

    fun saveReceipt(receiptId: Long?, description: String, amount: Double?, file: ReceiptFile?) {
        viewModelScope.launch {
            try {
                val body = mutableMapOf<String, Any?>("description" to description, "amount" to amount)
                if (file != null) {
                    // The file is uploaded first, and the returned URL and the type go into the
                    // body, e.g. image/png is uploaded with extension png.
                    body["imageUrl"] = withContext(Dispatchers.IO) { graph.api.upload(file.bytes, file.mimeType, file.mimeType.substringAfter('/')) }
                    body["mimeType"] = file.mimeType
                }
                // Without receiptId a receipt is created; otherwise the receipt with that id is
                // replaced. Either answer is the whole request.
                request.value = if (receiptId == null) graph.api.send("POST", "reimbursements/$id/receipts", body)
                else graph.api.send("PUT", "reimbursements/$id/receipts/$receiptId", body)
                receiptSaved.emit(null)
            } catch (e: IOException) {
                receiptSaved.emit(e.message.orEmpty())
            }
        }
    }

    fun deleteReceipt(receiptId: Long) {
        viewModelScope.launch {
            try {
                request.value = graph.api.send("DELETE", "reimbursements/$id/receipts/$receiptId", null)
            } catch (e: IOException) {
                actionError.emit(e.message.orEmpty())
            }
        }
    }
}

/** A reimbursement request: its status, receipts with their totals, and payment details. */
class ReimbursementDetailsFragment : BaseFragment(R.layout.fragment_reimbursement_list) {
    override val controller: ScreenController? get() = null
    private val viewModel by viewModelLazy(ReimbursementDetailsViewModel::class.java)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val adapter = ReimbursementAdapter(uiCopiesProvider, disposables)
        view.findViewById<RecyclerView>(R.id.rvReimbursement).let {
            it.layoutManager = LinearLayoutManager(context)
            it.adapter = adapter
        }
        disposables += adapter.events.subscribe { event -> onEvent(event) }
        val state = view.findViewById<ViewGroup>(R.id.flReimbursementState)
        viewLifecycleOwner.lifecycleScope.launch {
            // Request and error are combined, so the progress, the list and the error view are set
            // together when either one changes.
            viewModel.request.combine(viewModel.error) { request, error -> request to error }.collect { (request, error) ->
                view.findViewById<View>(R.id.pReimbursement).setVisibleOrGone(request == null && error == null)
                request?.let { adapter.submitList(items(it)) }
                // The error view is rebuilt on every emission and stays removed once error is null
                // again.
                state.removeAllViews()
                if (error != null) {
                    state.addView(ErrorView(requireContext()).apply {
                        // Retry reloads with the id from the arguments.
                        showError(error, uiCopiesProvider.getCopy(UiCopyKey.RETRY)) { viewModel.load(requireArguments().getLong(ID)) }
                    })
                }
            }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.actionError.collect { showMessageDialog(requireContext(), childFragmentManager, it) }
        }
        // Load only when nothing is loaded yet, e.g. not after a rotation, when the view model
        // still holds the request.
        if (viewModel.request.value == null) viewModel.load(requireArguments().getLong(ID))
    }

    private fun items(request: ReimbursementRequest): List<ReimbursementItem> {
        val status = request.status
        // The row order is fixed: Status at 0, AmountDetails at 1, receipts from 2, payment
        // details last, and onEvent relies on it. The status description key is the status key
        // plus _DESCRIPTION, and an empty text becomes null. Adding is disabled once the receipts
        // reach the limit, e.g. 3 receipts with maxReceipts 3.
        return listOf(
            ReimbursementItem.Status(
                status.icon, uiCopiesProvider.getCopy(status.copyKey), status.color,
                uiCopiesProvider.getCopy("${status.copyKey}_DESCRIPTION").ifEmpty { null }, request.note,
            ),
            ReimbursementItem.AmountDetails(
                title = uiCopiesProvider.getCopy(CopyKey.RECEIPTS),
                description = uiCopiesProvider.getCopy(CopyKey.MAX_RECEIPTS_ALLOWED, request.maxReceipts),
                addReceiptText = uiCopiesProvider.getCopy(CopyKey.ADD_RECEIPT),
                hasNoReceipts = request.receipts.isEmpty(),
                convertedAmount = request.approvedAmount,
                convertedAmountText = uiCopiesProvider.getCopy(CopyKey.APPROVED_AMOUNT),
                amountText = uiCopiesProvider.getCopy(CopyKey.TOTAL_AMOUNT),
                currency = request.currency,
                amount = request.totalAmount,
                hideAddReceipt = !request.editable,
                isAddReceiptDisabled = request.receipts.size >= request.maxReceipts,
            ),
        ) + request.receipts.map {
            // Every receipt row gets the read-only flag of a request that is not a draft.
            ReimbursementItem.Receipt(it.date, it.description, request.currency, it.amount, it.mimeType, it.imageUrl, !request.editable)
        } + ReimbursementItem.PaymentDetails(request.paymentDetails, request.paymentMode)
    }

    private fun onEvent(event: ReimbursementEvent) {
        // Events that arrive before a request has loaded are ignored.
        val request = viewModel.request.value ?: return
        // Receipts start at adapter position 2, e.g. position 3 maps to receipts[1]; the positions
        // of the other rows give null.
        val receipt = request.receipts.getOrNull(event.position - 2)
        when (event) {
            is ReimbursementEvent.AddReceipt -> ReceiptDialogFragment.newInstance(null).show(childFragmentManager, ReceiptDialogFragment.TAG)
            is ReimbursementEvent.EditReceipt -> if (request.editable) {
                // Drafts open the dialog filled from this receipt; other statuses only view it.
                ReceiptDialogFragment.newInstance(receipt!!).show(childFragmentManager, ReceiptDialogFragment.TAG)
            } else {
                view(receipt!!)
            }
            is ReimbursementEvent.DeleteReceipt -> showConfirmationDialog(
                requireContext(), uiCopiesProvider.getCopy(CopyKey.DELETE_RECEIPT_CONFIRMATION, receipt!!.description),
                uiCopiesProvider.getCopy(CopyKey.DELETE), uiCopiesProvider.getCopy(CopyKey.CANCEL),
                DialogStyles.PRIMARY, DialogStyles.SECONDARY,
            ) { viewModel.deleteReceipt(receipt.id) }
            is ReimbursementEvent.ViewReceipt -> view(receipt!!)
            is ReimbursementEvent.PaymentDetailsClicked -> Unit
        }
    }

    private fun view(receipt: ReceiptData) {
        // A receipt without an imageUrl does nothing.
        val url = receipt.imageUrl ?: return
        // PDFs open as a URL; any other type is pushed as an image viewer onto the host's fragment
        // stack.
        if (receipt.mimeType == "application/pdf") {
            DialogUtils.openUrl(requireContext(), childFragmentManager, url)
        } else {
            FragmentStackController.of(this).pushFragment(ReceiptViewerFragment().apply { arguments = bundleOf(URL to url) })
        }
    }

    companion object {
        private const val ID = "id"
        /**
         * Also the argument key that ReceiptViewerFragment reads.
         */
        const val URL = "url"

        fun newInstance(id: Long) = ReimbursementDetailsFragment().apply { arguments = bundleOf(ID to id) }
    }
}

/** A receipt's image over the host's stack; a tap closes it. */
class ReceiptViewerFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ImageView(inflater.context).apply {
            setBackgroundResource(R.color.white)
            ImageLoader.loadImage(ImageLoaderConfig(context, url = requireArguments().getString(ReimbursementDetailsFragment.URL), imageView = this))
            setOnClickListener {
                // Closing goes through the parent's host view model, not through this fragment.
                ViewModelProvider(requireParentFragment())[ReimbursementHostViewModel::class.java].back()
            }
        }
}
