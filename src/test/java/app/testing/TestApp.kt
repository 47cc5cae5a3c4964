package app.testing

import androidx.test.core.app.ApplicationProvider
import app.AttendeeApplication
import app.MainActivity
import app.inject.AppGraph
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import server.EventServer

/** The app under test: the stand-in server on a free loopback port, and the app pointed at it. */
class TestApp {
  val server: EventServer = EventServer().start()

  init {
    System.setProperty("event.server.url", server.baseUrl)
  }

  val graph: AppGraph get() = ApplicationProvider.getApplicationContext<AttendeeApplication>().graph

  /** Starts the launcher activity as the system does and waits until its first screen shows. */
  fun launch(
    shown: (MainActivity) -> Boolean = { it.supportFragmentManager.fragments.isNotEmpty() },
  ): ActivityController<MainActivity> {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    waitUntil { controller.get().supportFragmentManager.fragments.isNotEmpty() && shown(controller.get()) }
    return controller
  }

  fun stop() = server.stop()
}

/** Runs the main looper until [condition] holds, while the app's network calls go on. */
fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
  val end = System.currentTimeMillis() + timeoutMs
  while (true) {
    ShadowLooper.idleMainLooper()
    if (condition()) return
    check(System.currentTimeMillis() < end) { "Condition not met in $timeoutMs ms" }
    Thread.sleep(10)
  }
}
