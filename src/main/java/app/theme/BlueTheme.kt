/*
 * Theme provider whose styleRes returns R.style.BlueTheme.
 */
package app.theme

import com.shoptalk.eu.mobile.R

class BlueTheme : ThemeProvider {
    override val styleRes: Int
        get() = R.style.BlueTheme
}
