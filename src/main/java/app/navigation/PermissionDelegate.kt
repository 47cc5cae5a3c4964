package app.navigation

/** Asks for runtime permissions on a screen's behalf. */
interface PermissionDelegate
