/*
 * Receives the loaded AppConfig and first notifies the flavour provider. It shows the force-update
 * dialog only when 2.0 is below minimumVersion and the activity is resumed; otherwise it dismisses
 * any open dialog.
 */
package app.ui

import androidx.lifecycle.Lifecycle
import app.flavour.FlavourDataProvider
import com.norrovan.base.ForceUpdateHandler
import com.norrovan.core.classes.AppConfig

class ForceUpdateConfigCallback(private val handler: ForceUpdateHandler) : Function1<AppConfig, Unit> {
  override fun invoke(config: AppConfig) {
    val configVersionName = config.minimumVersion
    (handler.preferences.provider as FlavourDataProvider).onAppConfigLoaded()

    val versionNameFloat = (2.0).toFloat()

    // Example: minimumVersion 2.5 with the activity resumed shows the dialog, while minimumVersion
    // 2.0 dismisses it.
    if (versionNameFloat < configVersionName &&
      handler.activity.lifecycle.currentState >= Lifecycle.State.RESUMED
    ) {
      handler.showForceUpdateDialog()
    } else {
      handler.dialog?.dismiss()
    }
  }
}
