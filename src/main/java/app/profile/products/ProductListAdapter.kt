/*
 * Shows the edited products in a RecyclerView and turns row and bin taps into ProductItemEvent
 * values on the events stream. Each view holder subscribes to its click streams once, when it is
 * created, adding them to the CompositeDisposable passed in. The product is looked up from the
 * holder's binding position at click time, so a recycled holder reports the product it shows now.
 */
package app.profile.products

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.copies.UiCopiesProvider
import app.copies.UiCopyKey
import app.profile.Product
import com.jakewharton.rxbinding4.view.clicks
import com.jakewharton.rxrelay3.PublishRelay
import com.norrovan.base.views.DescriptionTextView
import com.shoptalk.eu.mobile.R
import diff.DiffCallback
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import java.util.concurrent.TimeUnit

sealed class ProductItemEvent {
    data class DeleteClicked(val item: Product) : ProductItemEvent()
    data class Clicked(val item: Product) : ProductItemEvent()
}

/** The products: name and description (with links); a tap opens one, the bin asks to delete it. */
class ProductListAdapter(
    private val disposables: CompositeDisposable,
    private val uiCopiesProvider: UiCopiesProvider,
    private val fragmentManager: FragmentManager,
    private val lifecycleScope: LifecycleCoroutineScope,
) : ListAdapter<Product, ProductListAdapter.ProductViewHolder>(DiffCallback<Product>()) {
    /**
     * Exposed only through events, so only the adapter can push into it.
     */
    private val relay = PublishRelay.create<ProductItemEvent>()
    val events: Observable<ProductItemEvent> = relay.hide()

    inner class ProductViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.tvProductName)
        val description: DescriptionTextView = view.findViewById(R.id.tvProductDescription)
        val delete: View = view.findViewById<View>(R.id.ivDeleteProduct).apply {
            contentDescription = uiCopiesProvider.getCopy(UiCopyKey.DELETE)
        }

        init {
            // These subscriptions are owned by the caller's CompositeDisposable; the adapter
            // itself never disposes them.
            disposables.add(clicksAt(view).subscribe { relay.accept(ProductItemEvent.Clicked(getItem(it))) })
            disposables.add(clicksAt(delete).subscribe { relay.accept(ProductItemEvent.DeleteClicked(getItem(it))) })
        }

        // Taps within 500 ms of an accepted one are dropped, so a double tap yields one event.
        // Clicks on a holder with no adapter position are filtered out before getItem is called.
        private fun clicksAt(view: View) = view.clicks().throttleFirst(500L, TimeUnit.MILLISECONDS)
            .map { bindingAdapterPosition }.filter { it != RecyclerView.NO_POSITION }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ProductViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_product, parent, false))

    /**
     * getItem reads the list last passed to submitList.
     */
    override fun onBindViewHolder(holder: ProductViewHolder, position: Int) {
        val product = getItem(position)
        holder.name.text = product.name
        holder.description.showDescription(product.description, lifecycleScope, fragmentManager)
    }
}
