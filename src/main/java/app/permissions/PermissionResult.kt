/*
 * Pairs a permission name with the state reported for it.
 */
package app.permissions

import com.norrovan.base.permissions.PermissionState

data class PermissionResult(val permission: String, val state: PermissionState)
