/*
 * Aliases for the screen-args interface and the dashboard tab diff callback.
 */
package app.common

import app.dashboard.DashboardUiModel
import diff.DiffCallback

typealias ScreenArgument = app.args.ScreenArgs

typealias DashboardTabDiffCallback = DiffCallback<DashboardUiModel.TabItem>
