/*
 * Drives the product list screen. Its state combines a load flag with ProfileRepository.products.
 * One-off actions such as navigation, messages, errors and loading go out on a relay that the
 * fragment observes. The modal and deletes change the repository list directly, so Success or
 * Empty follows without extra emits. start() must run before the state can leave Loading.
 */
package app.profile.products

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.copies.UiCopyKey
import app.inject.AppGraph
import app.navigation.Route
import app.navigation.Screen
import app.profile.Product
import app.profile.model.ProductListParcel
import app.profile.model.ProfileCopyKey
import app.uiactions.FragmentActionEvent
import app.uiactions.RouteEvent
import com.jakewharton.rxrelay3.PublishRelay
import io.reactivex.rxjava3.core.Observable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import java.io.IOException

/** What the product list asks of its view model. */
interface ProductListViewModel {
    fun actionUiEvents(): Observable<FragmentActionEvent>
    fun uiState(): Flow<ProductListViewModelImpl.UiState>
    fun start()
    fun onAddProductClicked()
    fun onProductClicked(item: Product)
    fun onDeleteConfirmed(item: Product)
    fun onSaveClicked(parcel: ProductListParcel)
}

/**
 * The registration's products, edited here (added and changed in the product modal, deleted) and
 * sent to the server on save.
 */
class ProductListViewModelImpl(private val graph: AppGraph, private val parcel: ProductListParcel) : ViewModel(), ProductListViewModel {
    sealed class UiState {
        object Loading : UiState()
        data class Success(val products: List<Product>) : UiState()
        object Empty : UiState()
        data class Error(val message: String) : UiState()
    }

    /** Makes the view model for a list opened with its parcel. */
    class Factory(private val graph: AppGraph) {
        fun create(parcel: ProductListParcel) = ProductListViewModelImpl(graph, parcel)
    }

    private val repository = graph.profileRepository
    private val copies = graph.uiCopiesProvider
    private val actions = PublishRelay.create<FragmentActionEvent>()

    /** Loading or Error until the list is loaded, then null: the list decides. */
    private val loadState = MutableStateFlow<UiState?>(UiState.Loading)

    override fun actionUiEvents(): Observable<FragmentActionEvent> = actions.hide()

    /**
     * While the load state is set it wins. Once it is null the list decides, e.g. null with []
     * gives Empty, and null with two products gives Success with those two.
     */
    override fun uiState(): Flow<UiState> = combine(loadState, repository.products) { load, products ->
        load ?: if (products.isEmpty()) UiState.Empty else UiState.Success(products)
    }

    override fun start() {
        // Reset first, so a retry after an Error shows Loading again.
        loadState.value = UiState.Loading
        viewModelScope.launch {
            loadState.value = try {
                repository.loadProducts()
                // Null hands the state over to the products flow, which loadProducts has just
                // filled.
                null
            } catch (e: IOException) {
                UiState.Error(e.message.orEmpty())
            }
        }
    }

    override fun onAddProductClicked() {
        // With maxProducts 5 and five products, the modal is not opened and the limit message is
        // shown instead.
        if (repository.products.value.size >= parcel.maxProducts) {
            actions.accept(FragmentActionEvent.Message(copies.getCopy(ProfileCopyKey.PRODUCT_MAX_COUNT_REACHED, parcel.maxProducts)))
        } else {
            // No position and no product, so the modal appends a new product.
            actions.accept(RouteEvent(Route(Screen.PRODUCT, ProductArgs(null, null))))
        }
    }

    override fun onProductClicked(item: Product) {
        // The position is found by identity, as removeProduct does, so of two products with equal
        // fields the tapped instance is the one replaced.
        actions.accept(RouteEvent(Route(Screen.PRODUCT, ProductArgs(repository.products.value.indexOfFirst { it === item }, item))))
    }

    override fun onDeleteConfirmed(item: Product) = repository.removeProduct(item)

    override fun onSaveClicked(parcel: ProductListParcel) {
        // Checks the parcel passed in, not the constructor's. With minProducts 1 and an empty list
        // it sends the min/max error and nothing goes to the server.
        if (repository.products.value.size < parcel.minProducts) {
            actions.accept(FragmentActionEvent.Error(copies.getCopy(ProfileCopyKey.PRODUCT_MIN_MAX_INFO, parcel.minProducts, parcel.maxProducts)))
            return
        }
        viewModelScope.launch {
            actions.accept(FragmentActionEvent.Loading(true))
            try {
                // saveProducts replaces the local list with the server's answer, which then flows
                // through uiState.
                repository.saveProducts()
                actions.accept(FragmentActionEvent.Loading(false))
                actions.accept(FragmentActionEvent.Message(copies.getCopy(ProfileCopyKey.PRODUCTS_SAVED)))
            } catch (e: IOException) {
                actions.accept(FragmentActionEvent.Error(e.message.orEmpty(), copies.getCopy(UiCopyKey.OK)))
            }
        }
    }
}
