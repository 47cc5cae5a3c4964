package appdata

import app.flavour.FlavourDataProvider

/** The app's build data that screens show. */
class ApplicationDataProvider(private val flavourDataProvider: FlavourDataProvider) {
    fun buildInfo(): String = flavourDataProvider.versionInfo()

    fun getBuildInfo(): String = buildInfo()
}
