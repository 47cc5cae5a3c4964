/*
 * Models the rows of a reimbursement details list as a sealed item type. Each kind reports a fixed
 * view type, which DiffUtil uses to match rows, and equality decides whether a row changed. Tap
 * events carry the row's adapter position. The rest are small helpers: a consumer that sends
 * thrown exceptions to an error consumer, a logging error consumer, disposal and inflater
 * shortcuts, span builders and a dp-to-pixel conversion.
 */
package app.reimbursement

import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.text.inSpans
import androidx.recyclerview.widget.DiffUtil
import app.dimens.DimensionUtil
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer

/** The rows of a reimbursement request's details; each kind has its view type. */
sealed class ReimbursementItem {
    /**
     * Each subclass returns its own constant, from 101 to 104. The diff callback below uses this
     * value as the item's identity.
     */
    abstract fun viewType(): Int

    data class Status(
        @DrawableRes val imageResId: Int,
        val title: String,
        @ColorRes val titleColor: Int,
        val description: CharSequence?,
        val note: String?,
    ) : ReimbursementItem() {
        override fun viewType() = 101
    }

    data class PaymentDetails(val paymentTransferDetails: String?, val selectedPaymentMode: String?) : ReimbursementItem() {
        override fun viewType() = 102
    }

    /** The receipts' header: totals and the add button. */
    data class AmountDetails(
        val title: String,
        val description: String?,
        val addReceiptText: String?,
        val hasNoReceipts: Boolean,
        val convertedAmount: Double?,
        val convertedAmountText: String,
        val amountText: String,
        val currency: String,
        val amount: Double,
        val hideAddReceipt: Boolean,
        val isAddReceiptDisabled: Boolean,
    ) : ReimbursementItem() {
        override fun viewType() = 103
    }

    /** One receipt. */
    data class Receipt(
        val title: String,
        val label: String,
        val currency: String,
        val amount: Double,
        val mimeType: String?,
        val imageUrl: String?,
        val isCompact: Boolean,
    ) : ReimbursementItem() {
        override fun viewType() = 104
    }
}

/**
 * Identity is the kind alone, so two Receipt items always count as the same row. Data-class
 * equality then decides whether that row rebinds. For example, a Receipt whose amount goes from
 * 10.0 to 12.5 is the same item with different contents.
 */
class ReimbursementDiffCallback : DiffUtil.ItemCallback<ReimbursementItem>() {
    override fun areItemsTheSame(oldItem: ReimbursementItem, newItem: ReimbursementItem) =
        oldItem.viewType() == newItem.viewType()

    override fun areContentsTheSame(oldItem: ReimbursementItem, newItem: ReimbursementItem) = oldItem == newItem
}

/** A row's tap, by the row's adapter position. */
sealed class ReimbursementEvent {
    /**
     * Read it against the list the position was taken from.
     */
    abstract val position: Int

    data class AddReceipt(override val position: Int) : ReimbursementEvent()
    data class EditReceipt(override val position: Int) : ReimbursementEvent()
    data class DeleteReceipt(override val position: Int) : ReimbursementEvent()
    data class ViewReceipt(override val position: Int) : ReimbursementEvent()
    data class PaymentDetailsClicked(override val position: Int) : ReimbursementEvent()
}

enum class CopyKey {
    REIMBURSEMENT_RECEIPT_NOT_EXIST, AMOUNT, SELECTED_MODE, RECEIPTS, MAX_RECEIPTS_ALLOWED, ADD_RECEIPT, APPROVED_AMOUNT,
    TOTAL_AMOUNT, DELETE_RECEIPT_CONFIRMATION, EDIT_RECEIPT, RECEIPT_DESCRIPTION, RECEIPT_AMOUNT, ATTACH_RECEIPT, SAVE, DELETE, CANCEL,
}

/** Hands each item to [onNext]; what it throws goes to [onError]. */
class CallbackObserver(private val onNext: (Unit) -> Unit, private val onError: Consumer<Throwable>) : Consumer<Unit> {
    override fun accept(value: Unit) {
        try {
            onNext(value)
        } catch (e: Exception) {
            // Only Exception subclasses reach onError. An Error thrown by onNext propagates out of
            // accept.
            onError.accept(e)
        }
    }
}

object RowEventErrors {
    /**
     * Logs the failure under the tag "Reimbursement" and does not rethrow it.
     */
    val errorConsumer = Consumer<Throwable> { Log.e("Reimbursement", "Row event failed", it) }
}

/**
 * The composite disposes the receiver along with itself. RxJava disposes it at once if the
 * composite is already disposed.
 */
fun Disposable.disposedBy(disposables: CompositeDisposable) {
    disposables.add(this)
}

val ViewGroup.inflater: LayoutInflater get() = LayoutInflater.from(context)

/**
 * Runs the block on a fresh builder and returns that builder as the text.
 */
fun spannableFrom(block: SpannableStringBuilder.() -> Unit): CharSequence = SpannableStringBuilder().apply(block)

/**
 * Only text appended inside the block gets the colour span.
 */
fun SpannableStringBuilder.color(@ColorInt color: Int, block: SpannableStringBuilder.() -> Unit) =
    inSpans(ForegroundColorSpan(color), builderAction = block)


val Float.dpToPx: Float get() = DimensionUtil.dpToPx(this)
