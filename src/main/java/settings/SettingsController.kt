package settings

import javax.inject.Provider

/** A settings part that its host keeps in the collection [hostProvider] gives. */
class SettingsController(@JvmField val hostProvider: Provider<MutableCollection<SettingsController>>)
