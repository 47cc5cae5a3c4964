package com.norrovan.core.classes

import com.squareup.moshi.JsonClass

/** The signed-in registration, as the server answers the log-in. */
@JsonClass(generateAdapter = true)
data class RegData(
    val regKey: String,
    val lang: String? = null,
    val firstName: String? = null,
    val lastName: String? = null,
    val email: String? = null,
    val profileImageUrl: String? = null,
    val reviewRequired: Boolean = false,
    val eventName: String? = null,
    val currency: String? = null,
    val phone: String? = null,
)
