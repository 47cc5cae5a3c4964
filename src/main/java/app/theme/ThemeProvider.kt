package app.theme

import androidx.annotation.StyleRes

/** A theme choice and its style resource. */
interface ThemeProvider {
    @get:StyleRes
    val styleRes: Int
}
