package app.platform

import app.datastore.AppDataStore

/** The platform's view of the registration: [source] gives the registration key for the headers. */
class PlatformInfo(val source: AppDataStore)
