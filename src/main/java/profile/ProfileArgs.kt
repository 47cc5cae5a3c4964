package profile

import kotlinx.parcelize.Parcelize
import app.args.ScreenArgs

/** Opens the More screen of the signed-in registration. */
@Parcelize
data object ProfileArgs : ScreenArgs
