package app.config

import app.flavour.FlavourDataProvider

/** The flavour's data provider as the preferences that the force-update check reads. */
class FlavourDataProviderType(override val provider: FlavourDataProvider) : PreferencesStore
