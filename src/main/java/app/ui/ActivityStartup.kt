package app.ui

import android.util.Log
import app.inject.Injector
import app.navigation.Route
import app.navigation.Screen
import com.norrovan.core.classes.AppConfig
import com.norrovan.navigation.NotificationType
import deeplink.DeeplinkForwardAction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.config.UpdateConfigs
import java.io.IOException

/**
 * What the activity starts with: the app config (handed to the force-update check) and the copies,
 * then, in an activity that is not closing and shows nothing yet, the first screen: log-in without a
 * stored registration, else the dashboard; when a tapped notification started the activity, the screen
 * its type names follows (after log-in, if needed).
 */
@Suppress("FunctionName")
suspend fun ActivityStartup(activity: BaseActivity) {
    val graph = Injector.graph(activity)
    try {
        val config = withContext(Dispatchers.IO) {
            graph.uiCopiesProvider.load()
            graph.api.call<AppConfig>("GET", "config", null, AppConfig::class.java)
        }
        UpdateConfigs.publish(config)
    } catch (e: IOException) {
        Log.w("ActivityStartup", "Start-up data not loaded", e)
    }
    if (!activity.isFinishing && activity.supportFragmentManager.fragments.isEmpty()) {
        val screen = if (graph.appDataStore.regData() == null) Screen.LOGIN else Screen.DASHBOARD
        val tapped = NotificationType.route(activity.intent)
        val forward = tapped?.takeIf { screen == Screen.LOGIN }?.let { DeeplinkForwardAction(it.screen, it.args) }
        activity.activityNavigationHandler.navigate(activity, Route(screen, forward))
        if (screen == Screen.DASHBOARD) {
            tapped?.let { activity.activityNavigationHandler.navigate(activity, it) }
        }
    }
}
