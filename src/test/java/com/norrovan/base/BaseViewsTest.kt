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
    private val activity: MainActivity =
        app.launch { app.graph.uiCopiesProvider.getCopy(UiCopyKey.PLUS_MORE).isNotEmpty() }.get()

    @After
    fun tearDown() = app.stop()

    private fun color(res: Int) = ContextCompat.getColor(activity, res)

    private data class TestChip(val label: String) : ChipGroupModel.Chip {
        override fun text() = label
        override fun textColor() = R.color.white
        override fun strokeColor() = R.color.blue_530
        override fun backgroundColor() = R.color.blue_530
    }

    @Test
    fun chipGroupShowsMaxVisibleThenPlusMoreAndPassesTapsToTheModel() {
        val taps = mutableListOf<Any>()
        val chips = (1..5).map { TestChip("c$it") }
        val view = ChipView(activity, null)
        view.bindChips(ChipsAdapter(chips, CompositeDisposable(), app.graph.uiCopiesProvider, 3,
            onChipClick = { taps += it }, onContainerClick = { taps += "group" }))
        val group = view.findViewById<FlexboxLayout>(R.id.cgSelectedOptions)
        val buttons = group.children.map { it.findViewById<MaterialButton>(R.id.chip) }.toList()
        assertEquals(listOf("c1", "c2", "c3", "+2"), buttons.map { it.text.toString() })
        assertEquals(color(R.color.white), buttons[0].currentTextColor)
        assertEquals(color(R.color.blue_530), buttons[3].currentTextColor)

        group.getChildAt(1).performClick()
        group.getChildAt(3).performClick()
        group.performClick()
        waitUntil { taps.size == 3 }
        assertEquals(listOf(chips[1], "group", "group"), taps)
    }

    @Test
    fun baseViewsShowTheirPartsAndFooterRowsTheirColours() {
        assertTrue(LoaderView(activity, null).getChildAt(0) is SpinKitView)
        listOf(PradarshanCheckbox(activity, null), PradarshanRadioButton(activity, null), ActivitySelectionCheckbox(activity, null)).forEach {
            assertEquals(PorterDuff.Mode.ADD, it.buttonTintMode)
            val unchecked = it.buttonDrawable!!.current
            it.isChecked = true
            assertNotEquals(unchecked, it.buttonDrawable!!.current)
        }
        val sponsor = SponsorView(activity, null)
        assertNotNull(sponsor.sponsorImage.parent)
        val timezone = TimezoneSelectorView(activity, null)
        timezone.setAbbreviation("CET")
        assertEquals("CET", timezone.findViewById<TextView>(R.id.tvTimeZoneAbbr).text.toString())
        assertEquals("Nothing to show", (EmptyView(activity).getChildAt(0) as TextView).text.toString())

        val list = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity) }
        activity.findViewById<ViewGroup>(android.R.id.content)!!.addView(list, ViewGroup.LayoutParams(100, 400))
        val adapter = FooterAdapter().also { list.adapter = it }
        adapter.submitList(listOf(FooterItem(Color.RED), FooterItem(Color.BLUE)))
        waitUntil { list.childCount == 2 }
        assertEquals(listOf(Color.RED, Color.BLUE), list.children.map { (it.background as ColorDrawable).color }.toList())
    }

    @Test
    fun elevationOverlayBlendsOnlyTheSurfaceColourAndKeepsItsAlpha() {
        val dark = ContextThemeWrapper(activity, com.google.android.material.R.style.Theme_MaterialComponents)
        val provider = ElevationOverlayProvider(dark)
        assertEquals(color(R.color.blue_530), provider.accentColor)
        val surface = provider.surfaceColor
        val material = com.google.android.material.elevation.ElevationOverlayProvider(dark)
        assertEquals(material.compositeOverlayIfNeeded(surface, 8f), provider.applyElevationOverlay(surface, 8f))
        assertNotEquals(surface, provider.applyElevationOverlay(surface, 8f))
        assertEquals(surface, provider.applyElevationOverlay(surface, 0f))
        assertEquals(128, Color.alpha(provider.applyElevationOverlay(ColorUtils.setAlphaComponent(surface, 128), 8f)))
        assertEquals(Color.RED, provider.applyElevationOverlay(Color.RED, 8f))
        assertEquals(color(R.color.white), ElevationOverlayProvider(activity).applyElevationOverlay(color(R.color.white), 8f))
    }
}
