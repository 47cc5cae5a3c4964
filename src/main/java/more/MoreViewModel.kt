/*
 * Maps the repository's profile to a ProfileState for the screen, and sends loading, errors,
 * messages and routes to the fragment as events on one relay. initialize starts a load, and an
 * IOException there becomes an error event whose retry runs load again. A tap is resolved by its
 * position in the current state. Depending on the row's type, it then becomes an info balloon, a
 * not-supported message or a route. Sign-out clears the stored data and the repository, then
 * routes to log-in.
 */
package more

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import app.copies.CommonCopyKey
import app.copies.UiCopyKey
import app.inject.AppGraph
import app.navigation.EmailDialogArgs
import app.navigation.Route
import app.navigation.Screen
import app.profile.Profile
import app.profile.ProfileRepository
import app.profile.model.ProductListParcel
import app.uiactions.FragmentActionEvent
import app.uiactions.RouteEvent
import com.jakewharton.rxrelay3.PublishRelay
import com.shoptalk.eu.mobile.R
import io.reactivex.rxjava3.core.Observable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import profile.ProfileArgs
import screen.ScreenViewModel
import trackcapture.AnalyticsTracker
import java.io.IOException

/**
 * The More screen: the registration's profile and actions from the server. A tap on an action opens
 * what its type names (the e-mail dialog, the product list); sign-out forgets the registration.
 */
class MoreViewModel(private val graph: AppGraph) : ViewModel(), ScreenViewModel {
    private val repository = graph.profileRepository
    private val copies = graph.uiCopiesProvider
    private val actions = PublishRelay.create<FragmentActionEvent>()
    /**
     * With one extra buffer slot, tryEmit never suspends; a balloon emitted while no one collects,
     * or while the slot is still full, is dropped.
     */
    private val balloons = MutableSharedFlow<Pair<Int, CharSequence>>(extraBufferCapacity = 1)
    /**
     * Null profiles are skipped, and asLiveData collects only while observed, so state.value stays
     * null until the fragment observes and a profile arrives.
     */
    private val state = repository.profile.filterNotNull().map(::toState).asLiveData()

    /**
     * args is unused; every call loads again.
     */
    fun initialize(args: ProfileArgs) {
        load()
    }

    private fun load() {
        viewModelScope.launch {
            actions.accept(FragmentActionEvent.Loading(true))
            try {
                repository.loadProfile()
                actions.accept(FragmentActionEvent.Loading(false))
            } catch (e: IOException) {
                actions.accept(FragmentActionEvent.Error(e.message.orEmpty(), copies.getCopy(CommonCopyKey.RETRY), ::load))
            }
        }
    }

    fun profileState(): LiveData<ProfileState> = state

    fun clickActions(): Observable<FragmentActionEvent> = actions.hide()

    fun infoBalloons(): Flow<Pair<Int, CharSequence>> = balloons

    fun snackbarMessages(): Flow<CharSequence> = emptyFlow()

    fun uiEvents(): Flow<Unit> = emptyFlow()

    fun recordInfoItemClick(event: MoreRegActionEvent) {
        // An unknown position, no state yet or no profile ends the tap silently, before any
        // tracking.
        val action = state.value?.regActions?.getOrNull(event.position) ?: return
        val profile = repository.profile.value ?: return
        AnalyticsTracker.track(if (event is MoreRegActionEvent.Info) "more_action_info" else "more_action", mutableMapOf("type" to action.type))
        // Order matters: Info shows the balloon even for unsupported rows, and an unsupported row
        // shows its message whatever its type; unknown types do nothing.
        when {
            event is MoreRegActionEvent.Info -> balloons.tryEmit(event.position to action.info.orEmpty())
            !action.isSupported -> actions.accept(FragmentActionEvent.Message(action.notSupportedText.orEmpty()))
            action.type == EMAIL -> open(Route(Screen.EDIT_EMAIL, EmailDialogArgs(action.title, profile.email)))
            // Without productLimits no route opens; the parcel takes max before min.
            action.type == PRODUCTS -> profile.productLimits?.let {
                open(Route(Screen.PRODUCT_LIST, ProductListParcel(it.max, it.min, copies.getCopy(UiCopyKey.SAVE))))
            }
        }
    }

    private fun open(route: Route) = actions.accept(RouteEvent(route))

    fun trackMoreScreenBackClicked() = AnalyticsTracker.track("more_back", mutableMapOf())

    fun trackMoreScreenLogoutClicked() = AnalyticsTracker.track("more_logout", mutableMapOf())

    /** Signs out: the stored registration and the profile go, and log-in opens. */
    fun clearProfileData() {
        graph.appDataStore.clear()
        repository.clear()
        open(Route(Screen.LOGIN))
    }

    /**
     * listOfNotNull drops missing names: firstName Ana with lastName null gives Ana, and both null
     * give an empty name.
     */
    private fun toState(profile: Profile) = ProfileState(
        name = listOfNotNull(profile.firstName, profile.lastName).joinToString(" "),
        email = profile.email,
        photoUrl = profile.profileImageUrl,
        regActions = profile.regActions.map {
            // getIdentifier looks the icon up by resource name and returns 0 when none exists,
            // which falls back to ic_reg_action.
            MoreRegAction(
                type = it.type,
                icon = graph.context.resources.getIdentifier(it.icon, "drawable", graph.context.packageName)
                    .takeIf { id -> id != 0 } ?: R.drawable.ic_reg_action,
                title = it.title,
                titleColor = if (it.supported) R.color.black_900 else R.color.grey_500,
                backgroundColor = if (it.supported) R.color.white else R.color.grey_130,
                isSupported = it.supported,
                notSupportedText = it.notSupportedText,
                info = it.info,
            )
        },
        isPendingApproval = profile.reviewRequired,
    )

    private companion object {
        const val EMAIL = "EMAIL"
        const val PRODUCTS = "PRODUCTS"
    }
}
