/*
 * Builds the app's shared objects once and exposes them in two ways: serviceFactories maps a type
 * to a provider for @Inject fields, and named maps field names to objects for base classes. Most
 * providers return the same instance on every call. DeviceTokenObserver and
 * ApplicationDataProvider are built anew on each get. ScheduleRepository and ActivityRepository
 * are created while the map is built and then shared. service looks up a type and fails when none
 * is registered.
 */
package app.inject

import android.content.Context
import androidx.lifecycle.ViewModel
import app.config.FlavourDataProviderType
import appdata.ApplicationDataProvider
import app.copies.PlatformConstantCopyProvider
import app.copies.UiCopiesProvider
import app.datastore.AppDataStore
import app.flavour.FlavourDataProvider
import app.navigation.ActivityNavigationHandler
import app.network.ApiClient
import app.network.HeaderInterceptor
import app.platform.PlatformInfo
import app.profile.ProfileRepository
import app.schedule.ScheduleRepository
import app.store.Store
import activity.selection.ActivityRepository
import app.theme.ThemeBuilderProvider
import app.ui.BuildInfoProvider
import app.ui.ViewModelFactory
import com.norrovan.notifications.DeviceTokenObserver
import com.norrovan.notifications.NotificationProcessor

/** The app's object graph, built once by the Application. */
class AppGraph(val context: Context) {
    /**
     * Properties initialise from top to bottom, so each one may use only those declared above it.
     */
    val appDataStore = AppDataStore(context)
    val platformInfo = PlatformInfo(appDataStore)
    val flavourDataProvider: FlavourDataProvider = BuildInfoProvider(context)
    val flavourDataProviderType = FlavourDataProviderType(flavourDataProvider)
    /**
     * The base URL is passed as a lambda, so it is read again on each request rather than fixed
     * here.
     */
    val api = ApiClient({ flavourDataProvider.baseUrl() }, HeaderInterceptor(appDataStore, platformInfo))
    val uiCopiesProvider = UiCopiesProvider(api)
    val platformConstantCopyProvider = PlatformConstantCopyProvider(uiCopiesProvider)
    val store = Store()
    val themeBuilderProvider = ThemeBuilderProvider(flavourDataProvider)
    val activityNavigationHandler = ActivityNavigationHandler()
    val notificationProcessor = NotificationProcessor(context)
    val profileRepository = ProfileRepository(api, appDataStore)

    /** A requested view-model class to the class that is made for it (the class itself if absent). */
    val viewModelFactories: MutableMap<Class<*>, InstanceProvider<Class<out ViewModel>>> = mutableMapOf()

    /** What @Inject fields receive, by their type. */
    val serviceFactories: MutableMap<Class<*>, InstanceProvider<Any>> = mutableMapOf(
        AppDataStore::class.java to InstanceProvider { appDataStore },
        UiCopiesProvider::class.java to InstanceProvider { uiCopiesProvider },
        ApiClient::class.java to InstanceProvider { api },
        NotificationProcessor::class.java to InstanceProvider { notificationProcessor },
        DeviceTokenObserver::class.java to InstanceProvider { DeviceTokenObserver(api) },
        ProfileRepository::class.java to InstanceProvider { profileRepository },
        ApplicationDataProvider::class.java to InstanceProvider { ApplicationDataProvider(flavourDataProvider) },
        ScheduleRepository::class.java to ScheduleRepository(api).let { InstanceProvider { it } },
        ActivityRepository::class.java to ActivityRepository(api).let { InstanceProvider { it } },
        ViewModelFactory::class.java to InstanceProvider { viewModelFactory },
    )

    /**
     * This is declared after serviceFactories, and that map's provider lambda reads this field
     * only when called. The ViewModelFactory entry therefore works only once construction has
     * finished.
     */
    val viewModelFactory = ViewModelFactory(this)

    /** The base classes' dependency fields, by name. */
    val named: Map<String, Any> get() = mapOf(
        "store" to store,
        "uiCopiesProvider" to uiCopiesProvider,
        "dependencies" to viewModelFactory,
        "viewModelFactories" to viewModelFactories,
        "serviceFactories" to serviceFactories,
        "activityNavigationHandler" to activityNavigationHandler,
        "themeBuilderProvider" to themeBuilderProvider,
        "flavourDataProviderType" to flavourDataProviderType,
        "platformConstantCopyProvider" to platformConstantCopyProvider,
        "viewModelFactory" to viewModelFactory,
    )

    /**
     * Lookup is by exact class, so a subtype or interface of a registered type is not found. A
     * missing type throws IllegalStateException naming it.
     */
    fun service(type: Class<*>): Any =
        (serviceFactories[type] ?: error("No instance of ${type.name} in the graph")).get()
}
