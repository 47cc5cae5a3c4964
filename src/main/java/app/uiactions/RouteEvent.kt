package app.uiactions

import app.navigation.Route

/** A view model asks its screen to open [route]. */
data class RouteEvent(val route: Route) : FragmentActionEvent()
