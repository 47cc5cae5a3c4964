package topbar

/** How the host's top bar looks for a screen; screens that draw their own bar have none. */
class TopBarConfig
