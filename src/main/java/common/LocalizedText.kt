package common

import program.ProgramStatus
import program.ProgramType

/** A server value with its key ([id]: an enum of the app, or a plain key) and its texts. */
data class LocalizedText<out K>(val id: K, val displayName: String, val uiLabel: String) {
    val text: String get() = uiLabel
}

/** What a program costs: its type's price, and at most that plus the status surcharge. */
object ProgramPrices {
    fun of(status: ProgramStatus, type: ProgramType): Pair<Number, Number> = type.price to type.price + status.surcharge
}

typealias BaseParcel = app.args.ScreenArgs
