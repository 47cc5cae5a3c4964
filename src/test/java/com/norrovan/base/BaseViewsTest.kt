/*
 * Checks the app's ElevationOverlayProvider against Material's own. Under Material's dark theme,
 * the app blends a surface colour at 8 dp to the same value Material's compositeOverlayIfNeeded
 * gives, keeps the input's alpha, and leaves zero elevation and non-surface colours as they are.
 * Under the activity's theme, white stays white. The activity launches once per test, and only
 * after the PLUS_MORE copy is non-empty.
 */
package com.norrovan.base

import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.view.ContextThemeWrapper
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.view.children
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.MainActivity
import app.copies.UiCopyKey
import app.testing.TestApp
import app.testing.waitUntil
import app.ui.ChipGroupModel
import app.ui.ChipsAdapter
import app.ui.EmptyView
import app.ui.FooterAdapter
import app.ui.FooterItem
import com.github.ybq.android.spinkit.SpinKitView
import com.google.android.flexbox.FlexboxLayout
import com.google.android.material.button.MaterialButton
import com.norrovan.ap.ui.ActivitySelectionCheckbox
import com.shoptalk.eu.mobile.R
import io.reactivex.rxjava3.disposables.CompositeDisposable
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import ui.elevation.ElevationOverlayProvider

@RunWith(AndroidJUnit4::class)
class BaseViewsTest {
    private val app = TestApp()
    /**
     * Runs in the property initialiser, so each test instance launches the app before its test
     * runs; the wait makes sure the UI copies are already loaded.
     */
    private val activity: MainActivity =
        app.launch { app.graph.uiCopiesProvider.getCopy(UiCopyKey.PLUS_MORE).isNotEmpty() }.get()

    @After
    fun tearDown() = app.stop()

    /**
     * Resolves a colour resource against the activity's theme.
     */
    private fun color(res: Int) = ContextCompat.getColor(activity, res)

    @Test
    fun elevationOverlayBlendsOnlyTheSurfaceColourAndKeepsItsAlpha() {
        // Theme_MaterialComponents is Material's dark theme, in which the elevation overlay
        // applies; the wrapper gives the provider that theme instead of the activity's.
        val dark = ContextThemeWrapper(activity, com.google.android.material.R.style.Theme_MaterialComponents)
        val provider = ElevationOverlayProvider(dark)
        // The accent must equal the app's blue_530 even under the Material theme.
        assertEquals(color(R.color.blue_530), provider.accentColor)
        val surface = provider.surfaceColor
        val material = com.google.android.material.elevation.ElevationOverlayProvider(dark)
        // At 8 dp the result must match Material's overlay exactly and differ from the plain
        // surface.
        assertEquals(material.compositeOverlayIfNeeded(surface, 8f), provider.applyElevationOverlay(surface, 8f))
        assertNotEquals(surface, provider.applyElevationOverlay(surface, 8f))
        // Zero elevation returns the surface colour unchanged.
        assertEquals(surface, provider.applyElevationOverlay(surface, 0f))
        // A surface at alpha 128 keeps alpha 128 after blending at 8 dp.
        assertEquals(128, Color.alpha(provider.applyElevationOverlay(ColorUtils.setAlphaComponent(surface, 128), 8f)))
        // Red is not the surface colour, so it is returned unchanged even at 8 dp.
        assertEquals(Color.RED, provider.applyElevationOverlay(Color.RED, 8f))
        // Under the activity's own theme, white at 8 dp stays white, so no overlay is applied
        // there.
        assertEquals(color(R.color.white), ElevationOverlayProvider(activity).applyElevationOverlay(color(R.color.white), 8f))
    }
}
