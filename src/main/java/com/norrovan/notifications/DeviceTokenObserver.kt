package com.norrovan.notifications

import app.network.ApiClient
import java.io.IOException
import logging.Logger

/** Registers the device's push token with the event server for the signed-in registration. */
class DeviceTokenObserver(private val api: ApiClient) {
    suspend operator fun invoke(token: String) {
        try {
            api.send<Map<String, Any?>>("POST", "notifications/devices", mapOf("token" to token))
        } catch (e: IOException) {
            Logger.instance.log("DeviceTokenObserver", "device not registered: ${e.message}")
        }
    }
}
