/*
 * Theme provider whose styleRes returns R.style.GreenTheme.
 */
package app.theme

import com.shoptalk.eu.mobile.R

class GreenTheme : ThemeProvider {
    override val styleRes: Int
        get() = R.style.GreenTheme
}
