package app.flavour

import app.style.ThemeColor

/** What a build flavour supplies: server, theme and version. */
interface FlavourDataProvider {
    fun initialize()
    fun reset()
    fun baseUrl(): String
    fun environmentKey(): String
    fun themeColor(): ThemeColor
    fun versionInfo(): String
    fun onAppConfigLoaded()
}
