/*
 * Supplies fixed build data: the URL and key of the Environment with id prod, a BLUE theme colour
 * and a formatted version string; the lifecycle hooks do nothing.
 */
package app.ui

import android.content.Context
import app.flavour.FlavourDataProvider
import app.style.ThemeColor
import com.shoptalk.eu.mobile.R

class BuildInfoProvider(private val context: Context) : FlavourDataProvider {
  override fun initialize() {

  }

  override fun reset() {

  }

  override fun baseUrl(): String {
    val env = Environment.values().first { it.id == "prod" }
    // The URL is prefix, then the extra segment only when insertSegment is set, then suffix; first
    // throws NoSuchElementException if no Environment has id prod.
    val config = buildString {
      append(env.prefix)
      if (env.insertSegment) {
        append("ste24")
      }
      append(env.suffix)
    }
    return config
  }

  override fun environmentKey(): String {
    return Environment.values().first { it.id == "prod" }.key
  }

  override fun themeColor(): ThemeColor {
    return ThemeColor.valueOf("BLUE")
  }

  override fun versionInfo(): String {
    return context.getString(R.string.version_info, "2.0", 9)
  }

  override fun onAppConfigLoaded() {

  }
}
