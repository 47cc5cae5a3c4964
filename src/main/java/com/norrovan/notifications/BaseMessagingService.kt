package com.norrovan.notifications

import app.inject.Injector
import com.google.firebase.messaging.FirebaseMessagingService

/** A messaging service whose @Inject fields are filled from the app's graph when it is created. */
abstract class BaseMessagingService : FirebaseMessagingService() {
    override fun onCreate() {
        super.onCreate()
        Injector.inject(this, this)
    }
}
