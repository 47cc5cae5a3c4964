package app.config

/** Preferences that carry the flavour's data provider. */
interface PreferencesStore {
    val provider: Any
}
