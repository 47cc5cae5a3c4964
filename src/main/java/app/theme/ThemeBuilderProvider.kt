/*
 * Each get reads the flavour's theme colour and wraps the matching theme in a Builder, whose build
 * returns that theme's style resource.
 */
package app.theme

import androidx.annotation.StyleRes
import app.flavour.FlavourDataProvider
import app.style.ThemeColor

/** Picks the theme for the flavour's theme colour. */
class ThemeBuilderProvider(private val flavourDataProvider: FlavourDataProvider) {
    fun get(): Builder = Builder(
        when (flavourDataProvider.themeColor()) {
            ThemeColor.BLUE -> BlueTheme()
            ThemeColor.BLACK -> BlackTheme()
            ThemeColor.GREEN -> GreenTheme()
        }
    )

    class Builder(private val theme: ThemeProvider) {
        @StyleRes
        fun build(): Int = theme.styleRes
    }
}
