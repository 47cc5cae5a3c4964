package app.profile.products

import app.profile.model.ProductListParcel
import io.reactivex.rxjava3.functions.Consumer

/** Deletes the product of a confirmed delete from the edited list. */
internal class ProductDeleteHandler(
    private val fragment: ProductListFragment,
    private val event: ProductItemEvent.DeleteClicked,
) : () -> Unit {
    override fun invoke() = fragment.viewModel.onDeleteConfirmed(event.item)
}

/** Sends the edited list to the server. */
class ProductSaveClickHandler(
    private val parcel: ProductListParcel,
    private val viewModel: ProductListViewModel,
) : Consumer<Unit> {
    override fun accept(click: Unit) = viewModel.onSaveClicked(parcel)
}

/** Loads the list again after an error. */
internal class ProductListRetryHandler(private val fragment: ProductListFragment) : () -> Unit {
    override fun invoke() = fragment.viewModel.start()
}
