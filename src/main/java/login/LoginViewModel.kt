package login

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.copies.UiCopyKey
import app.inject.AppGraph
import com.norrovan.core.classes.RegData
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.kotlin.addTo

/**
 * Logs in at the server: the registration it answers is stored and the copies are reloaded for its
 * language, then [loggedIn] holds it. Empty fields and refusals end in [errorMessage].
 */
class LoginViewModel(private val graph: AppGraph) : ViewModel() {
    val errorMessage = MutableLiveData<String>()
    val loading = MutableLiveData<Boolean>()
    val passwordVisibility = MutableLiveData<Pair<Boolean, Int>>()
    val loggedIn = MutableLiveData<RegData>()
    private val disposables = CompositeDisposable()

    fun login(credentials: LoginRequest.Credentials) {
        if (credentials.username.isEmpty() || credentials.password.isEmpty()) {
            errorMessage.value = graph.uiCopiesProvider.getCopy(UiCopyKey.REQUIRED)
            return
        }
        loading.value = true
        graph.api.single<RegData>("POST", "login", credentials)
                .doOnSuccess {
                    graph.appDataStore.saveRegData(it)
                    graph.uiCopiesProvider.load()
                }
                .observeOn(AndroidSchedulers.mainThread())
                .doOnEvent { _, _ -> loading.value = false }
                .subscribe({ loggedIn.value = it }, { errorMessage.value = it.message })
                .addTo(disposables)
    }

    /** Each cursor position toggles the password's visibility; the position is handed on to restore. */
    fun onShowPasswordClicked(cursorPositions: Observable<Int>) {
        cursorPositions
                .subscribe { passwordVisibility.value = Pair(passwordVisibility.value?.first != true, it) }
                .addTo(disposables)
    }

    override fun onCleared() = disposables.clear()
}
