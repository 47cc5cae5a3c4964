/*
 * Renders a reimbursement screen as a RecyclerView list with four row kinds: status, amount
 * details, payment details and receipt. Taps on these rows become ReimbursementEvent values.
 * ListAdapter diffs each submitted ReimbursementItem list with ReimbursementDiffCallback.
 * getItemViewType takes the code from the item, onCreateViewHolder maps that code to a holder, and
 * onBindViewHolder passes the item to that holder's bind, which casts it to the matching subtype.
 * Holders that react to taps subscribe their click streams once, in init, and push every event,
 * tagged with the tapped row's adapter position, into one shared publisher exposed as events.
 */
package app.reimbursement

import android.content.res.ColorStateList
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.copies.UiCopiesProvider
import app.events.ClickObservable
import app.events.ClickSubject
import app.extensions.hide
import app.extensions.show
import com.jakewharton.rxbinding4.view.clicks
import com.shoptalk.eu.mobile.R
import com.shoptalk.eu.mobile.databinding.ItemPaymentDetailsBinding
import com.shoptalk.eu.mobile.databinding.ItemReceiptBinding
import com.shoptalk.eu.mobile.databinding.ItemReimbursementAmountDetailsBinding
import com.shoptalk.eu.mobile.databinding.ItemReimbursementStatusBinding
import imageloader.ImageLoader
import imageloader.ImageLoader.ImageLoaderConfig
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt

/**
 * Every click subscription made by a holder is added to disposables, which the caller passes in.
 * Nothing here removes one when a holder is recycled, so they stay alive until the caller clears
 * or disposes that container.
 */
class ReimbursementAdapter(
  private val uiCopiesProvider: UiCopiesProvider,
  private val disposables: CompositeDisposable
) : ListAdapter<ReimbursementItem, ReimbursementAdapter.BaseViewHolder>(ReimbursementDiffCallback()) {

  /**
   * A single publisher is shared by all holders, and only the three holders that handle taps
   * receive it, so all row events arrive in one stream.
   */
  private val eventPublisher = ClickSubject<ReimbursementEvent>()
  /**
   * Read side for observers, which receive AddReceipt, EditReceipt, DeleteReceipt, ViewReceipt and
   * PaymentDetailsClicked, each carrying the row position.
   */
  val events = ClickObservable(eventPublisher)

  /**
   * The returned code must be one of 101 to 104, because onCreateViewHolder throws for any other
   * value.
   */
  override fun getItemViewType(position: Int): Int {
    return getItem(position).viewType()
  }

  override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
    holder.bind(getItem(position))
  }

  /**
   * For example, an item whose viewType() returns 104 gets a ReceiptViewHolder. The holder's bind
   * then casts to the item subtype it expects, so the code an item reports must agree with its
   * subtype.
   */
  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
    return when (viewType) {
      101 -> StatusViewHolder(
        ItemReimbursementStatusBinding.inflate(parent.inflater, parent, false)
      )

      103 -> ReimbursementAmountViewHolder(
        ItemReimbursementAmountDetailsBinding.inflate(parent.inflater, parent, false),
        eventPublisher
      )

      102 -> PaymentDetailsViewHolder(
        ItemPaymentDetailsBinding.inflate(parent.inflater, parent, false),
        eventPublisher
      )

      104 -> ReceiptViewHolder(
        ItemReceiptBinding.inflate(parent.inflater, parent, false),
        eventPublisher
      )

      else -> throw IllegalStateException("Unknown view tye $viewType")
    }
  }

  abstract class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun bind(item: ReimbursementItem)
  }

  inner class ReimbursementAmountViewHolder(
    private val binding: ItemReimbursementAmountDetailsBinding,
    private val callback: ClickSubject<ReimbursementEvent>
  ) : BaseViewHolder(binding.root) {

    /**
     * throttleFirst passes the first tap and drops any further taps in the next 500 ms, which
     * keeps a double tap from publishing twice.
     */
    init {
      binding.tvAddReceipt.clicks()
        .throttleFirst(500L, TimeUnit.MILLISECONDS)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(
          CallbackObserver(
            {
              // The position is read at tap time rather than at bind time, so it follows moves in
              // the list. NO_POSITION means the holder is no longer tied to a row, and the tap is
              // dropped.
              if (adapterPosition != RecyclerView.NO_POSITION) callback.accept(
                ReimbursementEvent.AddReceipt(
                  adapterPosition
                )
              )
            },
            RowEventErrors.errorConsumer
          )
        ).disposedBy(disposables)
    }

    override fun bind(item: ReimbursementItem) = with(binding) {
      // Holders for type 103 only accept ReimbursementItem.AmountDetails; any other item makes this cast
      // throw ClassCastException.
      val data = item as ReimbursementItem.AmountDetails

      val addReceiptText = data.addReceiptText
      tvReceiptTitle.setText(data.title)
      // A null description hides the max-receipts line. A non-null one is shown as given, even
      // when it is empty.
      data.description?.let { desc ->
        tvMaxReceiptsAllowed.run {
          text = desc
          show()
        }
      } ?: tvMaxReceiptsAllowed.hide()

      addReceiptText?.let {
        tvAddReceipt.run {
          text = addReceiptText
          show()
        }
      } ?: tvAddReceipt.hide()

      // With no receipts, a placeholder copy replaces the amount block. Only one of clNoReceipts
      // and clApprovedAmount is visible after bind.
      if (data.hasNoReceipts) {
        tvNoReceipts.text = uiCopiesProvider.get(CopyKey.REIMBURSEMENT_RECEIPT_NOT_EXIST)
        clNoReceipts.show()
        clApprovedAmount.hide()
      } else {
        val convertedAmount = data.convertedAmount
        // show only if converted amount exists.
        if (convertedAmount != null) {
          // A converted amount switches the amount to green text on a green tint. Otherwise the
          // plain amountText is shown in grey on a blue tint. Both branches set every property, so
          // a recycled row never keeps the other styling.
          val convertedColor =
            ResourcesCompat.getColor(clApprovedAmount.resources, R.color.green_170, null)
          tvApprovedAmount.text = data.convertedAmountText
          tvApprovedAmount.setTextColor(convertedColor)
          clApprovedAmount.backgroundTintList = ColorStateList.valueOf(
            ResourcesCompat.getColor(
              clApprovedAmount.resources,
              R.color.green_230,
              null
            )
          )
        } else {
          val defaultColor = ResourcesCompat.getColor(clApprovedAmount.resources, R.color.grey_22, null)
          tvApprovedAmount.text = data.amountText
          tvApprovedAmount.setTextColor(defaultColor)
          clApprovedAmount.backgroundTintList = ColorStateList.valueOf(
            ResourcesCompat.getColor(
              clApprovedAmount.resources,
              R.color.blue_740,
              null
            )
          )
        }

        // For example, currency "EUR", convertedAmount 12.5 and amount 15 give a green "EUR 12.50
        // / " followed by "EUR 15.00". Without a converted amount, only "EUR 15.00" is shown.
        tvApprovedAmountLabel.text = spannableFrom {
          if (convertedAmount != null) {
            color(ContextCompat.getColor(tvApprovedAmount.context, R.color.green_170)) {
              append("${data.currency} ${"%.2f".format(convertedAmount)} / ")
            }
          }
          append("${data.currency} ${"%.2f".format(data.amount)}")
        }
        clNoReceipts.hide()
        clApprovedAmount.show()
      }

      // This runs after the addReceiptText check, so hideAddReceipt decides the final visibility
      // of tvAddReceipt. A disabled link is dimmed to 40% opacity and marked not clickable.
      tvAddReceipt.apply {
        if (data.hideAddReceipt) hide() else show()
        if (data.isAddReceiptDisabled) {
          isClickable = false
          alpha = 0.4f
        } else {
          isClickable = true
          alpha = 1f
        }
      }

      // The with block would otherwise end with the View returned by apply; Unit makes it match
      // bind's return type.
      Unit
    }
  }

  inner class ReceiptViewHolder(
    private val binding: ItemReceiptBinding,
    private val callback: ClickSubject<ReimbursementEvent>
  ) : BaseViewHolder(binding.root) {

    /**
     * Four tap targets publish events: the whole row and the edit icon both publish EditReceipt,
     * the delete icon publishes DeleteReceipt and the image card publishes ViewReceipt. Each uses
     * the same 500 ms throttle and position check.
     */
    init {
      binding.root.clicks()
        .throttleFirst(500L, TimeUnit.MILLISECONDS)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(
          CallbackObserver({
            if (adapterPosition != RecyclerView.NO_POSITION) callback.accept(
              ReimbursementEvent.EditReceipt(adapterPosition)
            )
          }, RowEventErrors.errorConsumer)
        )
        .disposedBy(disposables)

      binding.ivEditReceipt.clicks()
        .throttleFirst(500L, TimeUnit.MILLISECONDS)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(CallbackObserver({
          if (adapterPosition != RecyclerView.NO_POSITION) callback.accept(
            ReimbursementEvent.EditReceipt(adapterPosition)
          )
        }, RowEventErrors.errorConsumer))
        .disposedBy(disposables)

      binding.ivDeleteReceipt.clicks()
        .throttleFirst(500L, TimeUnit.MILLISECONDS)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(CallbackObserver({
          if (adapterPosition != RecyclerView.NO_POSITION) callback.accept(
            ReimbursementEvent.DeleteReceipt(adapterPosition)
          )
        }, RowEventErrors.errorConsumer))
        .disposedBy(disposables)

      binding.cvReceiptImage.clicks().throttleFirst(500L, TimeUnit.MILLISECONDS)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(CallbackObserver({
          if (adapterPosition != RecyclerView.NO_POSITION) callback.accept(
            ReimbursementEvent.ViewReceipt(adapterPosition)
          )
        }, RowEventErrors.errorConsumer))
        .disposedBy(disposables)
    }

    override fun bind(item: ReimbursementItem) {
      // Holders for type 104 only accept ReimbursementItem.Receipt; any other item makes this cast
      // throw.
      val data = (item as ReimbursementItem.Receipt)
      with(binding) {
        tvDateTime.text = data.title
        tvReceiptDesc.text = data.label
        tvReceiptAmount.text = uiCopiesProvider.get(
          CopyKey.AMOUNT, "${data.currency} ${"%.2f".format(data.amount)}"
        )
        // Any mimeType other than the four listed changes neither view, so both keep the
        // visibility an earlier bind left on this recycled holder.
        when (data.mimeType) {
          "application/pdf" -> {
            ivReceiptImage.hide()
            ivPdf.show()
          }

          "image/jpeg",
          "image/png",
          "image/svg+xml" -> ivReceiptImage.apply {
            ImageLoader.loadImage(ImageLoaderConfig(
              context = context,
              url = data.imageUrl,
              imageView = this,
              isCircular = false,
            ))
            show()
            ivPdf.hide()
          }
        }

        (clReceipt.layoutParams as ConstraintLayout.LayoutParams).also { params ->
          if (data.isCompact) {
            ivEditReceipt.hide()
            ivDeleteReceipt.hide()
            vBottomDivider.show()
            clReceipt.setBackgroundResource(ResourcesCompat.ID_NULL)
            // dp values are converted to pixels and rounded, because setMargins takes whole
            // pixels.
            params.setMargins(8f.dpToPx.roundToInt(), 0, 8f.dpToPx.roundToInt(), 0)
          } else {
            ivEditReceipt.show()
            ivDeleteReceipt.show()
            vBottomDivider.hide()
            clReceipt.setBackgroundResource(R.drawable.bg_reimbursement_receipt)
            params.setMargins(
              16f.dpToPx.roundToInt(), 0, 16f.dpToPx.roundToInt(), 8f.dpToPx.roundToInt()
            )
          }
          // Assigning the params back makes the view lay out again with the new margins, instead
          // of only changing the object in place.
          clReceipt.layoutParams = params
        }
      }
    }
  }

  inner class StatusViewHolder(private val binding: ItemReimbursementStatusBinding) :
    BaseViewHolder(binding.root) {
    /**
     * This is the only holder with no click handling, so it gets no publisher. The status image
     * comes from a resource id, not a URL.
     */
    override fun bind(item: ReimbursementItem) = with(binding) {
      val data = item as ReimbursementItem.Status

      ImageLoader.loadImage(
        ImageLoaderConfig(
          context = ivStatus.context,
          imageResId = data.imageResId,
          imageView = ivStatus,
          isCircular = false,
        )
      )

      tvStatus.text = data.title
      // titleColor is used as a color resource id and resolved against this view's context.
      tvStatus.setTextColor(ContextCompat.getColor(tvStatus.context, data.titleColor))

      tvStatusDesc.apply {
        data.description?.run {
          text = this
          show()
        } ?: hide()
      }

      tvNote.apply {
        // An empty note is hidden just like a null one, whereas the description above is hidden
        // only when it is null.
        data.note?.takeIf { it.isNotEmpty() }?.run {
          text = this@run
          show()
        } ?: hide()
      }

      Unit
    }
  }

  inner class PaymentDetailsViewHolder(
    private val binding: ItemPaymentDetailsBinding,
    private val callback: ClickSubject<ReimbursementEvent>
  ) : BaseViewHolder(binding.root) {

    /**
     * A tap anywhere on the payment row publishes PaymentDetailsClicked, with the same throttle
     * and position check as the other rows.
     */
    init {
      binding.root.clicks()
        .throttleFirst(500L, TimeUnit.MILLISECONDS)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(CallbackObserver({
          if (adapterPosition != RecyclerView.NO_POSITION) callback.accept(
            ReimbursementEvent.PaymentDetailsClicked(position = adapterPosition)
          )
        }, RowEventErrors.errorConsumer)).disposedBy(disposables)
    }

    override fun bind(item: ReimbursementItem) = with(binding) {
      val data = item as ReimbursementItem.PaymentDetails

      tvPaymentTransferDetails.run {
        text = data.paymentTransferDetails
      }

      // The selected mode is inserted into the SELECTED_MODE copy. A null mode hides the line, so
      // a recycled row never shows an earlier row's value.
      data.selectedPaymentMode?.also {
        tvSelectedPaymentMode.apply {
          text = uiCopiesProvider.get(CopyKey.SELECTED_MODE, it)
          show()
        }
      } ?: tvSelectedPaymentMode.hide()

      Unit
    }
  }
}
