package com.norrovan.core.classes

import com.squareup.moshi.JsonClass

/** The app config that the server serves. */
@JsonClass(generateAdapter = true)
data class AppConfig(val minimumVersion: Float)
