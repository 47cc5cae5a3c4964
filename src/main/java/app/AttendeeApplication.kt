package app

import android.app.Application
import app.inject.AppGraph

/** The app's start: builds the object graph once, before any screen. */
class AttendeeApplication : Application() {
    lateinit var graph: AppGraph

    override fun onCreate() {
        super.onCreate()
        graph = AppGraph(this)
    }
}
