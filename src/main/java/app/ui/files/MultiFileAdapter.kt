/*
 * A RecyclerView list adapter that shows chosen files as cards plus one add-PDF tile, inflating
 * each row by hand and checking that its child views exist. Each item's own view type picks one of
 * two holders. Each holder subscribes to throttled click streams when it is created and pushes
 * FileClick events into one shared relay, which outside code reads through clicks. Those
 * subscriptions go into the CompositeDisposable passed in, so the caller owns their lifetime and
 * must clear it.
 */
package app.ui.files

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.ListAdapter
import com.google.android.material.card.MaterialCardView
import com.google.android.material.textview.MaterialTextView
import kotlin.math.roundToInt
import com.shoptalk.eu.mobile.R
import app.events.ClickSubject
import java.util.concurrent.TimeUnit
import databinding.ItemMultiFileAddPdfBinding
import app.views.ViewVisibility
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import app.events.ClickObservable
import bindings.ItemMultiFileBinding
import com.jakewharton.rxbinding4.view.clicks
import androidx.viewbinding.ViewBindings
import app.dimens.DimensionUtil
import io.reactivex.rxjava3.kotlin.plusAssign

/**
 * No subscription is disposed here: every holder created adds its subscriptions to disposables, so
 * the set grows with the number of holders until the caller clears it.
 */
class MultiFileAdapter(
    private val disposables: CompositeDisposable
) : ListAdapter<FileItem, MultiFileAdapter.BaseFileViewHolder>(
    FileItemDiffCallback()
) {

    /**
     * All holders write into this one relay, and only the wrapped clicks stream is public.
     */
    private val clickRelay = ClickSubject<FileClick>()
    val clicks = ClickObservable(clickRelay)

    /**
     * The item decides its own type, and only 101 and 102 are mapped, so any other value makes
     * onCreateViewHolder throw IllegalArgumentException.
     */
    override fun getItemViewType(position: Int): Int {
        return getItem(position).viewType()
    }

    /**
     * Rows are inflated with attachToRoot false because RecyclerView attaches them itself. Any
     * missing child view throws NullPointerException naming the resource before a binding is
     * built.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseFileViewHolder {
        return when (viewType) {
            102 -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_multi_file_type, parent, false)
                val clFile = ViewBindings.findChildViewById<ConstraintLayout>(view, R.id.clFile)
                    ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.clFile))
                val cvFile = ViewBindings.findChildViewById<MaterialCardView>(view, R.id.cvFile)
                    ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.cvFile))
                val ivClose = ViewBindings.findChildViewById<ImageView>(view, R.id.ivClose)
                    ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.ivClose))
                val ivFile = ViewBindings.findChildViewById<AppCompatImageView>(view, R.id.ivFile)
                    ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.ivFile))
                val tvFileName = ViewBindings.findChildViewById<MaterialTextView>(view, R.id.tvFileName)
                    ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.tvFileName))
                // The layout root must be a ConstraintLayout, or this cast throws
                // ClassCastException.
                val binding = ItemMultiFileBinding(view as ConstraintLayout, clFile, cvFile, ivClose, ivFile, tvFileName)
                FileViewHolder(binding)
            }
            101 -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_multi_file_add_pdf, parent, false)
                val clFile = ViewBindings.findChildViewById<ConstraintLayout>(view, R.id.clFile)
                    ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.clFile))
                // In this layout cvFile is a ConstraintLayout, not the MaterialCardView used by
                // the 102 layout.
                val cvFile = ViewBindings.findChildViewById<ConstraintLayout>(view, R.id.cvFile)
                    ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.cvFile))
                val ivClose = ViewBindings.findChildViewById<ImageView>(view, R.id.ivClose)
                    ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.ivClose))
                val ivImage = ViewBindings.findChildViewById<ImageView>(view, R.id.ivImage)
                    ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.ivImage))
                val binding = ItemMultiFileAddPdfBinding(view as ConstraintLayout, clFile, cvFile, ivClose, ivImage)
                AddPdfViewHolder(binding)
            }
            else -> throw IllegalArgumentException("No mapping view holder found for view type = $viewType")
        }
    }

    /**
     * Each holder casts the item to its own subclass, so an item's view type and its kind must
     * agree.
     */
    override fun onBindViewHolder(holder: BaseFileViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    inner class FileViewHolder(
        private val binding: ItemMultiFileBinding
    ) : BaseFileViewHolder(binding.root) {

        /**
         * throttleFirst passes the first tap and ignores further taps for 500 ms. A remove event
         * carries the adapter position at the time of the click.
         */
        init {
            // Clicks on a holder that is no longer bound to a position are dropped
            disposables += binding.ivClose.clicks()
                .throttleFirst(500L, TimeUnit.MILLISECONDS)
                .filter { bindingAdapterPosition != RecyclerView.NO_POSITION }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { clickRelay.accept(FileClick.Remove(bindingAdapterPosition)) }

            // A tap on the card emits Open with the current position, using the same throttle and
            // unbound-position filter.
            disposables += binding.cvFile.clicks()
                .throttleFirst(500L, TimeUnit.MILLISECONDS)
                .filter { bindingAdapterPosition != RecyclerView.NO_POSITION }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { clickRelay.accept(FileClick.Open(bindingAdapterPosition)) }
        }

        /**
         * The cast throws ClassCastException if this is not a File item. A null name shows as
         * empty text.
         */
        override fun bind(item: FileItem) {
            item as FileItem.File

            val fileName = item.name.orEmpty()
            binding.tvFileName.text = fileName

            // Margins are set on every bind because holders are reused. setMargins takes left,
            // top, right, bottom, so a closable item gets 14 dp top and 12 dp right, and any other
            // item gets 8 dp for both.
            val params = binding.clFile.layoutParams as ConstraintLayout.LayoutParams
            if (item.closable) {
                ViewVisibility.show(binding.ivClose)
                params.setMargins(0, DimensionUtil.dpToPx(14.0F).roundToInt(), DimensionUtil.dpToPx(12.0F).roundToInt(), 0)
            } else {
                ViewVisibility.hide(binding.ivClose)
                params.setMargins(0, DimensionUtil.dpToPx(8.0F).roundToInt(), DimensionUtil.dpToPx(8.0F).roundToInt(), 0)
            }
            // Assigning the params again is what applies the changed margins to the view.
            binding.clFile.layoutParams = params

            // PDF is checked before isImage. A type that matches neither only logs an error and
            // leaves ivFile's earlier drawable in place.
            val isPdf =  item.type == FileType.PDF
            when {
                isPdf -> binding.ivFile.setImageResource(R.drawable.ic_pdf_picture)
                item.type.isImage() -> binding.ivFile.setImageResource(R.drawable.ic_picture)
                else -> Log.e("MultiFileAdapter", "Unknown content type")
            }
        }
    }

    inner class AddPdfViewHolder(
        private val binding: ItemMultiFileAddPdfBinding
    ) : BaseFileViewHolder(binding.root) {

        /**
         * AddPdf carries no position, but clicks from an unbound holder are still filtered out.
         */
        init {
            disposables += binding.root.clicks()
                .throttleFirst(500L, TimeUnit.MILLISECONDS)
                .filter { bindingAdapterPosition != RecyclerView.NO_POSITION }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { clickRelay.accept(FileClick.AddPdf) }
        }

        /**
         * Every bind sets all four properties, so a reused tile never keeps an earlier disabled
         * state. When disabled, the image shows at half alpha and the root stops being clickable.
         */
        override fun bind(item: FileItem) {
            item as FileItem.AddPdf

            binding.ivImage.alpha = if(item.disabled) 0.5F else 1.0F
            binding.cvFile.isEnabled = !item.disabled
            binding.root.isFocusable = !item.disabled
            binding.root.isClickable = !item.disabled
        }
    }

    /**
     * Being inner gives both subclasses access to clickRelay and disposables. The abstract bind
     * lets onBindViewHolder bind any row without knowing its kind.
     */
    abstract inner class BaseFileViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        abstract fun bind(item: FileItem)
    }
}
