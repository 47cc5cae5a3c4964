package app.profile.model

/** Keys of the profile screens' texts. */
enum class ProfileCopyKey {
    PRODUCT_MAX_INFO,
    PRODUCT_MIN_MAX_INFO,
    PRODUCT_MAX_COUNT_REACHED,
    DELETE_PRODUCT_CONFIRM_MSG,
    ADD_PRODUCT_MODAL_TITLE,
    PRODUCTS_SAVED,
}
