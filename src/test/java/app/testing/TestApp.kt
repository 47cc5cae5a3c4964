package app.testing

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.view.WindowManagerGlobal
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.test.core.app.ApplicationProvider
import app.AttendeeApplication
import app.MainActivity
import app.inject.AppGraph
import app.navigation.ActivityNavigationHandler
import app.navigation.Route
import com.norrovan.core.classes.RegData
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import server.EventServer

/** The app under test: the stand-in server on a free loopback port, and the app pointed at it. */
class TestApp {
    val server: EventServer = EventServer().start()

    init {
        System.setProperty("event.server.url", server.baseUrl)
    }

    val graph: AppGraph get() = ApplicationProvider.getApplicationContext<AttendeeApplication>().graph

    fun signIn(regKey: String = "reg-anna") = graph.appDataStore.saveRegData(RegData(regKey = regKey, lang = "en"))

    /** Starts the launcher activity as the system does and waits until its first screen shows. */
    fun launch(
        shown: (MainActivity) -> Boolean = { it.supportFragmentManager.fragments.isNotEmpty() },
    ): ActivityController<MainActivity> {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitUntil { controller.get().supportFragmentManager.fragments.isNotEmpty() && shown(controller.get()) }
        return controller
    }

    /** Records every route the app asks for from now on, then handles it as usual. */
    fun recordRoutes(): List<Route> {
        val routes = mutableListOf<Route>()
        AppGraph::class.java.getDeclaredField("activityNavigationHandler").apply { isAccessible = true }
            .set(graph, object : ActivityNavigationHandler() {
                override fun navigate(activity: FragmentActivity, route: Route) {
                    routes += route
                    super.navigate(activity, route)
                }
            })
        return routes
    }

    /** Stops the server, then lets the calls that it cut short end within this test, not in the next one's set-up. */
    fun stop() {
        server.stop()
        waitUntil { graph.api.client.dispatcher.runningCallsCount() == 0 }
        Thread.sleep(50)
        ShadowLooper.idleMainLooper()
    }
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

fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

/** [view] and every view under it. */
fun views(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

/** All texts under [view]. */
fun texts(view: View) = views(view).filterIsInstance<TextView>().map { it.text.toString() }

/** The shown view under [view] whose text is [text]. */
fun viewWithText(view: View, text: String): View? = when {
    view.visibility != View.VISIBLE -> null
    view is TextView && view.text.toString() == text -> view
    view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { viewWithText(view.getChildAt(it), text) }
    else -> null
}

/** The root views of every window: the activity's, dialogs', popups'. */
fun windows(): List<View> = WindowManagerGlobal.getInstance().windowViews

/** A tap after the app's click throttles (500 ms) have passed. */
fun tap(view: View) {
    Thread.sleep(550)
    view.performClick()
}

/** A finger's tap at the middle of [view]'s place in its window: it reaches whatever is drawn there. */
fun touch(view: View) {
    Thread.sleep(550)
    val at = IntArray(2).also(view::getLocationInWindow)
    val x = at[0] + view.width / 2f
    val y = at[1] + view.height / 2f
    val time = SystemClock.uptimeMillis()
    view.rootView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
    view.rootView.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
    ShadowLooper.idleMainLooper()
}

fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

/** The field of the note dialog that a tap on [icon] opens. */
fun noteField(icon: View): EditText {
    tap(icon)
    waitUntil { dialogShown() }
    return views(dialog().window!!.decorView).filterIsInstance<EditText>().single()
}

fun dialogShown() = ShadowDialog.getLatestDialog()?.isShowing == true

/** What a swipe down does: the layout shows its spinner and calls its refresh listener. */
fun SwipeRefreshLayout.pull() {
    isRefreshing = true
    (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(this) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
}
