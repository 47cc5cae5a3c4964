package app.navigation

import app.args.ScreenArgs
import kotlinx.parcelize.Parcelize

/** The e-mail dialog's arguments: the field's description and the current address. */
@Parcelize
data class EmailDialogArgs(val description: String?, val email: String?) : ScreenArgs
