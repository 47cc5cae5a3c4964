package deeplink

import android.os.Parcelable
import app.navigation.Route
import app.navigation.Screen
import kotlinx.parcelize.Parcelize

/** A screen that a deep link (e.g. a tapped notification) leads to, opened once the user has logged in. */
@Parcelize
data class DeeplinkForwardAction(val screen: Screen, val args: Parcelable? = null) : Parcelable {
    val route: Route get() = Route(screen, args)
}
