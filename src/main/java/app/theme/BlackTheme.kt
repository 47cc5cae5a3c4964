/*
 * Theme provider whose styleRes returns R.style.BlackTheme.
 */
package app.theme

import com.shoptalk.eu.mobile.R

class BlackTheme : ThemeProvider {
    override val styleRes: Int
        get() = R.style.BlackTheme
}
