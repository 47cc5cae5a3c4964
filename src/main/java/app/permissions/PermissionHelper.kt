/*
 * Requests runtime permissions and returns their results as an Observable. Granted permissions
 * resolve at once, and each missing one gets a PublishSubject stored under its name. A single
 * system request then goes out for all the missing ones, at call time rather than on subscription.
 * The result list keeps the order of the asked permissions and is emitted only after every pending
 * subject has emitted and completed.
 */
package app.permissions

import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.norrovan.base.permissions.PermissionState
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableTransformer
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.subjects.Subject

/**
 * Runtime permissions with request code 43: BaseActivity.onRequestPermissionsResult answers the
 * pending requests that this helper leaves.
 */
class PermissionHelper(val activity: Activity) {
    val pendingResults: MutableMap<String, Subject<PermissionResult>> = mutableMapOf()
    val rationaleStates: MutableMap<String, Boolean> = mutableMapOf()

    /** For each upstream item, asks for [permissions] and emits their results. */
    fun <T : Any> request(vararg permissions: String): ObservableTransformer<T, List<PermissionResult>> =
        ObservableTransformer { upstream -> upstream.flatMap { requestPermissions(arrayOf(*permissions)) } }

    fun requestPermissions(permissions: Array<String>): Observable<List<PermissionResult>> {
        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }
        val results = permissions.map { permission ->
            if (permission !in missing) Observable.just(PermissionResult(permission, PermissionState.GRANTED))
            else PublishSubject.create<PermissionResult>().also {
                pendingResults[permission] = it
                // Taken before the system request, so it reflects the state from before this
                // request.
                rationaleStates[permission] = activity.shouldShowRequestPermissionRationale(permission)
            }
        }
        if (missing.isNotEmpty()) ActivityCompat.requestPermissions(activity, missing.toTypedArray(), 43)
        // For example, with [A, B] and only B missing, the list [A granted, B's result] is emitted
        // once B's subject completes.
        return Observable.concat(results).toList().toObservable()
    }
}
