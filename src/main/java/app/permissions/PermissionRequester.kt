package app.permissions

import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Function

/** Maps each click to a request for [permissions] and the results. */
class PermissionRequester(
    private val permissionHelper: PermissionHelper,
    private val permissions: Array<String>,
) : Function<Unit, ObservableSource<List<PermissionResult>>> {
    override fun apply(click: Unit): ObservableSource<List<PermissionResult>> = permissionHelper.requestPermissions(permissions)
}
