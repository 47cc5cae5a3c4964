package app.profile

import android.os.Parcelable
import app.datastore.AppDataStore
import app.network.ApiClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.parcelize.Parcelize

/** The signed-in registration's profile as the server answers it. */
data class Profile(
    val firstName: String? = null,
    val lastName: String? = null,
    val email: String? = null,
    val profileImageUrl: String? = null,
    val reviewRequired: Boolean = false,
    val regActions: List<RegAction> = emptyList(),
    val productLimits: ProductLimits? = null,
)

/** A registration action of the More screen; [icon] names a drawable. */
data class RegAction(
    val type: String,
    val icon: String,
    val title: String,
    val supported: Boolean = true,
    val notSupportedText: String? = null,
    val info: String? = null,
)

data class ProductLimits(val min: Int, val max: Int)

@Parcelize
data class Product(val id: Long? = null, val name: String, val description: String? = null) : Parcelable

internal data class Products(val items: List<Product>)

/**
 * The profile and the products being edited, shared by the More, photo and product screens; changes
 * go to the server, and the photo also to the stored registration.
 */
class ProfileRepository(private val api: ApiClient, private val store: AppDataStore) {
    val profile = MutableStateFlow<Profile?>(null)

    /** The product list as edited on this device; the server has it after saveProducts(). */
    val products = MutableStateFlow<List<Product>>(emptyList())

    suspend fun loadProfile() {
        profile.value = api.get<Profile>("profile")
    }

    fun photoUrl(): String? = profile.value.let { if (it != null) it.profileImageUrl else store.regData()?.profileImageUrl }

    /** Sets the uploaded picture at [url] as the profile photo, or removes the photo for null. */
    suspend fun setPhoto(url: String?) {
        val answer = if (url == null) api.send<Profile>("DELETE", "profile/photo", null)
        else api.send<Profile>("PUT", "profile/photo", mapOf("url" to url))
        profile.value = answer
        store.regData()?.let { store.saveRegData(it.copy(profileImageUrl = answer.profileImageUrl)) }
    }

    suspend fun loadProducts() {
        products.value = api.get<Products>("profile/products").items
    }

    suspend fun saveProducts() {
        products.value = api.send<Products>("PUT", "profile/products", mapOf("items" to products.value)).items
    }

    /** Puts [product] at [position] of the edited list, or adds it for null. */
    fun putProduct(position: Int?, product: Product) {
        products.value = products.value.toMutableList().apply { if (position == null) add(product) else set(position, product) }
    }

    fun removeProduct(product: Product) {
        products.value = products.value.filterNot { it === product }
    }

    fun clear() {
        profile.value = null
        products.value = emptyList()
    }
}
