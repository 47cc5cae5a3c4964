/*
 * Wraps the item_reimbursement_status, item_reimbursement_amount_details, item_payment_details and
 * item_receipt layouts in ViewBinding classes that find each child view by id once, while the
 * binding is built. A binding comes either from its companion inflate, which inflates the layout
 * and binds the view LayoutInflater returns, or from a view the caller already has. After that
 * every field is a fixed reference, so callers read the fields instead of searching the tree
 * again.
 */
package com.shoptalk.eu.mobile.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.shoptalk.eu.mobile.R

/** The views of item_reimbursement_status. */
class ItemReimbursementStatusBinding(private val root: View) : ViewBinding {
    /**
     * Initializers run in declaration order after root is stored. Each findViewById searches root
     * and all its descendants, so if an id repeats within the layout, the first match in the tree
     * is the one taken.
     */
    val ivStatus: ImageView = root.findViewById(R.id.ivStatus)
    val tvStatus: TextView = root.findViewById(R.id.tvStatus)
    val tvStatusDesc: TextView = root.findViewById(R.id.tvStatusDesc)
    val tvNote: TextView = root.findViewById(R.id.tvNote)

    override fun getRoot(): View = root

    companion object {
        /**
         * attach goes straight to LayoutInflater.inflate. With false, the layout's own root is
         * bound, and parent, when not null, only supplies its layout params.
         */
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attach: Boolean) =
            ItemReimbursementStatusBinding(inflater.inflate(R.layout.item_reimbursement_status, parent, attach))
    }
}

/** The views of item_reimbursement_amount_details. */
class ItemReimbursementAmountDetailsBinding(private val root: View) : ViewBinding {
    val tvAddReceipt: TextView = root.findViewById(R.id.tvAddReceipt)
    val tvReceiptTitle: TextView = root.findViewById(R.id.tvReceiptTitle)
    val tvMaxReceiptsAllowed: TextView = root.findViewById(R.id.tvMaxReceiptsAllowed)
    val tvNoReceipts: TextView = root.findViewById(R.id.tvNoReceipts)
    val clNoReceipts: View = root.findViewById(R.id.clNoReceipts)
    val clApprovedAmount: View = root.findViewById(R.id.clApprovedAmount)
    val tvApprovedAmount: TextView = root.findViewById(R.id.tvApprovedAmount)
    val tvApprovedAmountLabel: TextView = root.findViewById(R.id.tvApprovedAmountLabel)

    override fun getRoot(): View = root

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attach: Boolean) =
            ItemReimbursementAmountDetailsBinding(inflater.inflate(R.layout.item_reimbursement_amount_details, parent, attach))
    }
}

/** The views of item_payment_details. */
class ItemPaymentDetailsBinding(private val root: View) : ViewBinding {
    val tvPaymentTransferDetails: TextView = root.findViewById(R.id.tvPaymentTransferDetails)
    val tvSelectedPaymentMode: TextView = root.findViewById(R.id.tvSelectedPaymentMode)

    override fun getRoot(): View = root

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attach: Boolean) =
            ItemPaymentDetailsBinding(inflater.inflate(R.layout.item_payment_details, parent, attach))
    }
}

/** The views of item_receipt. */
class ItemReceiptBinding(private val root: View) : ViewBinding {
    /**
     * A receipt row runs ten lookups each time a binding is built, so keeping one binding per row
     * view and reading its fields avoids repeating those tree searches.
     */
    val clReceipt: View = root.findViewById(R.id.clReceipt)
    val cvReceiptImage: View = root.findViewById(R.id.cvReceiptImage)
    val ivReceiptImage: ImageView = root.findViewById(R.id.ivReceiptImage)
    val ivPdf: View = root.findViewById(R.id.ivPdf)
    val tvDateTime: TextView = root.findViewById(R.id.tvDateTime)
    val tvReceiptDesc: TextView = root.findViewById(R.id.tvReceiptDesc)
    val tvReceiptAmount: TextView = root.findViewById(R.id.tvReceiptAmount)
    val ivEditReceipt: View = root.findViewById(R.id.ivEditReceipt)
    val ivDeleteReceipt: View = root.findViewById(R.id.ivDeleteReceipt)
    val vBottomDivider: View = root.findViewById(R.id.vBottomDivider)

    override fun getRoot(): View = root

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attach: Boolean) =
            ItemReceiptBinding(inflater.inflate(R.layout.item_receipt, parent, attach))
    }
}
