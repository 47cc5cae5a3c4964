/*
 * Persists the signed-in registration as JSON in the private "app_data" SharedPreferences and
 * reads a notifications flag. regData parses the stored JSON on every call, so each regKey call
 * reads and parses again. Saving and clear use apply, which updates the in-memory values at once
 * and writes to disk in the background. clear removes only the registration and leaves the
 * notifications flag.
 */
package app.datastore

import android.content.Context
import com.norrovan.core.classes.RegData
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

/** What the app keeps between starts: the signed-in registration and the notification setting. */
class AppDataStore(context: Context) {
    private val preferences = context.getSharedPreferences("app_data", Context.MODE_PRIVATE)
    /**
     * KotlinJsonAdapterFactory lets Moshi map RegData's Kotlin properties through reflection.
     */
    private val adapter = Moshi.Builder().add(KotlinJsonAdapterFactory()).build().adapter(RegData::class.java)

    /**
     * Null when nothing is stored; malformed stored JSON makes fromJson throw instead of returning
     * null.
     */
    fun regData(): RegData? = preferences.getString(REG_DATA, null)?.let { adapter.fromJson(it) }

    fun saveRegData(regData: RegData) {
        preferences.edit().putString(REG_DATA, adapter.toJson(regData)).apply()
    }

    /**
     * Empty text when there is no registration or when it has no key.
     */
    fun regKey(): String = regData()?.regKey.orEmpty()

    /**
     * Defaults to true when the flag has never been stored.
     */
    fun isNotificationsEnabled(): Boolean = preferences.getBoolean(NOTIFICATIONS, true)

    /** Signs out: the registration goes. */
    fun clear() {
        preferences.edit().remove(REG_DATA).apply()
    }

    private companion object {
        const val REG_DATA = "reg_data"
        const val NOTIFICATIONS = "notifications_enabled"
    }
}
