package app.profile.model

import app.args.ScreenArgs
import kotlinx.parcelize.Parcelize

/** Opens the product list with the registration's limits and the save button's text. */
@Parcelize
data class ProductListParcel(val maxProducts: Int, val minProducts: Int, val saveButtonText: String) : ScreenArgs
