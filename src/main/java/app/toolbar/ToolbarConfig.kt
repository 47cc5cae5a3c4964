package app.toolbar

/** How a screen sets up the toolbar; screens without one return null. */
class ToolbarConfig
