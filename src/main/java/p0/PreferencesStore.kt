package p0

/** Preferences that carry the flavour's data provider. */
interface PreferencesStore {
    val provider: Any
}
