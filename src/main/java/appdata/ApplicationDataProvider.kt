package appdata

import app.flavour.FlavourDataProvider

/** The app's own data for display: the build of the flavour. */
class ApplicationDataProvider(private val flavour: FlavourDataProvider) {
  fun getBuildInfo(): String = flavour.versionInfo()
}
