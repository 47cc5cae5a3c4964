package common

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/** Turns a copy key into the registration's text. */
fun interface Localizer {
    fun localize(key: Any): String
}

val LocalLocalizer = staticCompositionLocalOf<Localizer> { error("No Localizer provided") }

/** The colour of a theme attribute of the hosting screen. */
val LocalAttributeColor = staticCompositionLocalOf<(Int) -> Color> { error("No attribute colours provided") }
