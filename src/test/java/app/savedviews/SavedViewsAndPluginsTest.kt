/*
 * Tests the saved-views and plugin-selection screens, both opened from the action cards on the
 * dashboard. open() signs in and launches at most once per test, taps the named action and returns
 * the view of whichever fragment now fills the container. savedViews() and plugins() then wait for
 * their expected row counts. Assertions check the rows on screen and the server's "savedViews",
 * "pluginSelections" and "pluginNotes" data for reg-anna.
 */
package app.savedviews

import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.MainActivity
import app.dashboard.DashboardFragment
import app.testing.TestApp
import app.testing.dialog
import app.testing.noteField
import app.testing.text
import app.testing.touch
import app.testing.waitUntil
import com.norrovan.core.platformutils.views.SearchView
import com.norrovan.plugins.PluginSelectionFragment
import com.shoptalk.eu.mobile.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import server.obj
import server.objects

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h2000dp")
class SavedViewsAndPluginsTest {
    private val app = TestApp()
    private lateinit var activity: MainActivity

    @After
    fun tearDown() = app.stop()

    private fun view() = top()!!.requireView()
    /**
     * The fragment currently in the main container; view() requires it to have a view.
     */
    private fun top() = activity.supportFragmentManager.findFragmentById(R.id.container)
    private fun View.tap(id: Int) = findViewById<View>(id).performClick()
    private fun count(v: View) = v.text(R.id.tvSelectionFilterScreenSelectedFilterCount)
    /**
     * Taps the second tab of the selection screen.
     */
    private fun tab(v: View) = v.findViewById<ViewGroup>(R.id.sTabsContainer).getChildAt(1).performClick()
    /**
     * The server's stored list of selected ids for reg-anna, such as [1, 2] before any change.
     */
    private fun selection() = app.server.db["pluginSelections"].obj()["reg-anna"]

    private fun open(label: String): View {
        // Skips sign-in and launch when the activity already exists, so a test can open a screen
        // twice without starting a second activity.
        if (!::activity.isInitialized) {
            app.signIn()
            activity = app.launch().get()
        }
        // Waits for both dashboard cards; the actions are looked up in the first card.
        waitUntil { activity.findViewById<RecyclerView?>(R.id.rvDashboardActions)?.childCount == 2 }
        val cards = activity.findViewById<RecyclerView>(R.id.rvDashboardActions)
        val actions = cards.getChildAt(0).findViewById<ViewGroup>(R.id.rvProgramActions)
        (0 until actions.childCount).map(actions::getChildAt).first { it.text(R.id.tvProgramActionName) == label }.performClick()
        // Done once the dashboard has been replaced and the new fragment has a view.
        waitUntil { top() !is DashboardFragment && top()?.view != null }
        return view()
    }

    /**
     * Six rows: the headers, the saved views and the trailing "New saved view" row.
     */
    private fun savedViews() = open("Saved views").findViewById<RecyclerView>(R.id.rlSavedViews).also { waitUntil { it.childCount == 6 } }

    /**
     * Some rows are plain TextViews and the others hold a name field, so each row's text is read
     * whichever way applies.
     */
    private fun names(list: RecyclerView) = (0 until list.childCount).map { (list.getChildAt(it).let { v -> v as? TextView ?: v.findViewById(R.id.tvSavedViewName) }).text.toString() }

    /**
     * Opens the menu of the given row and returns only the ViewGroup children of the latest popup,
     * which are the menu items.
     */
    private fun menu(list: RecyclerView, row: Int): List<View> {
        list.getChildAt(row).tap(R.id.ivSavedViewMenu)
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView as ViewGroup
        return (0 until popup.childCount).map(popup::getChildAt).filter { it is ViewGroup }
    }

    private fun plugins(): Pair<View, RecyclerView> {
        // Plugin rows live in the regular include; three rows are expected before the screen
        // counts as loaded.
        val regular = open("Plugins").findViewById<View>(R.id.ilPluginSelectionRegular)
        return regular to regular.findViewById<RecyclerView>(R.id.rlPluginSelectionOptions).also { waitUntil { it.childCount == 3 } }
    }

    private fun form(): View {
        // Editing and creating both lead to CreateSavedViewFragment.
        waitUntil { (top() as? CreateSavedViewFragment)?.view != null }
        return view()
    }

    @Test
    fun savedViewsPickCloseAndFilters() {
        val list = savedViews()
        assertEquals(listOf("My saved views", "Food partners", "Nordic buyers", "Shared with me", "Logistics", "New saved view"), names(list))
        view().tap(R.id.btnFilters)
        waitUntil { top() is PluginSelectionFragment }
        activity.onBackPressedDispatcher.onBackPressed()
        waitUntil { top() is SavedViewsFragment }
        // Row 4 is "Logistics". Picking it closes the screen and stores its filters as the
        // selection, [102].
        list.getChildAt(4).performClick()
        waitUntil { top() is DashboardFragment }
        assertEquals(listOf(102L), selection())
    }

    @Test
    fun popupSharesDeletesAndRenames() {
        val list = savedViews()
        val items = menu(list, 2)
        assertEquals(listOf("Edit", "Share", "Delete"), items.map { it.text(R.id.mpm_popup_menu_item_label) })
        val red = PorterDuffColorFilter(activity.getColor(R.color.red_110), PorterDuff.Mode.SRC_ATOP)
        // The delete item's icon is tinted red with SRC_ATOP; the filters compare equal when their
        // colour and mode match.
        assertEquals(red, items[2].findViewById<ImageView>(R.id.mpm_popup_menu_item_icon).colorFilter)
        items[1].performClick()
        // Sharing goes through a chooser, so the real share intent is nested in EXTRA_INTENT.
        val sent = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // Row 2 shares as "name: origin/views/id", so this view has id 1.
        assertEquals("Nordic buyers: ${app.server.origin}/views/1", sent.getStringExtra(Intent.EXTRA_TEXT))
        menu(list, 2)[2].performClick()
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { list.childCount == 5 }
        // Deleting row 2 removes id 1 and leaves ids 2, 3 and 4.
        assertEquals(listOf(2L, 3L, 4L), app.server.db["savedViews"].objects().map { it["id"] })
        menu(list, 1)[0].performClick()
        val form = form()
        // After the deletion row 1 is still "Food partners", and Edit fills the form with its
        // name.
        assertEquals("Food partners", form.text(R.id.etCreateSavedView))
        form.findViewById<TextView>(R.id.etCreateSavedView).text = "Food friends "
        form.tap(R.id.tvSaveCreateSavedView)
        // The trailing space is dropped, so the list shows "Food friends".
        waitUntil { top() is SavedViewsFragment && names(list)[1] == "Food friends" }
        view().tap(R.id.tvSelectionSavedViewsListClose)
        waitUntil { top() is DashboardFragment }
    }

    @Test
    fun newViewNeedsANameIsTrimmedAndCancels() {
        val list = savedViews()
        // Row 5 is "New saved view"; its form is closed without saving first.
        list.getChildAt(5).performClick()
        form().tap(R.id.tvCreateSavedViewPostClose)
        waitUntil { top() is SavedViewsFragment }
        list.getChildAt(5).performClick()
        val form = form()
        form.tap(R.id.tvSaveCreateSavedView)
        // Saving with an empty name shows "Required" instead of saving.
        waitUntil { form.text(R.id.tvSavedListNameValidationError) == "Required" }
        form.findViewById<TextView>(R.id.etCreateSavedView).text = "  Weekend picks "
        form.findViewById<TextView>(R.id.etCreateSavedViewDescription).text = " Best of the fair "
        // The counter counts the trimmed name: "  Weekend picks " has 16 characters but "Weekend
        // picks" has 13, out of 50.
        assertEquals("13/50", form.text(R.id.tvNameSavedViewCount))
        Thread.sleep(600)
        form.tap(R.id.tvSaveCreateSavedView)
        waitUntil { top() is SavedViewsFragment && list.childCount == 7 }
        val saved = app.server.db["savedViews"].objects().last()
        // Name and description are stored trimmed, and the filters are the current selection, [1,
        // 2].
        assertEquals(listOf("Weekend picks", "Best of the fair", listOf(1L, 2L)), listOf(saved["name"], saved["description"], saved["filters"]))
    }

    @Test
    fun pluginTabsSearchFiltersClearCancel() {
        val (regular, list) = plugins()
        val filter = view().findViewById<View>(R.id.ilTwoColumnFilter)
        val search = regular.findViewById<SearchView>(R.id.svPlugins).etSearch
        search.setText("fjord")
        // Searching "fjord" leaves one of the three rows.
        waitUntil { list.childCount == 1 }
        tab(regular)
        // The second tab has 2 rows, and switching tabs clears the search text.
        waitUntil { list.childCount == 2 && search.text.isEmpty() }
        touch(regular.findViewById(R.id.tvLabel))
        val options = filter.findViewById<ViewGroup>(R.id.llFilterOptions)
        // The filter panel has its own search; "sup" leaves one option, which is then ticked and
        // applied.
        filter.findViewById<SearchView>(R.id.svPlugins).etSearch.setText("sup")
        assertEquals(1, options.childCount)
        (options.getChildAt(0) as CheckBox).performClick()
        filter.tap(R.id.clSelectionFilterApplyContainer)
        // Applying the filter narrows the list to one row and hides the panel.
        waitUntil { list.childCount == 1 && filter.visibility == View.GONE }
        regular.tap(R.id.tvLabel)
        filter.tap(R.id.tvSelectionsFilterClearAll)
        // Clear all unticks the options in the reopened panel.
        waitUntil { !(options.getChildAt(1) as CheckBox).isChecked }
        filter.tap(R.id.tvSelectionsFilterClose)
        waitUntil { filter.visibility == View.GONE }
        touch(regular.findViewById(R.id.tvSelectionsFilterClearAll))
        // Clear all on the selection screen resets the count to zero.
        assertEquals("0 selected", count(regular))
        touch(regular.findViewById(R.id.tvActionCancel))
        waitUntil { top() is DashboardFragment }
        // Cancel leaves the server's selection at [1, 2], as before.
        assertEquals(listOf(1L, 2L), selection())
    }

    @Test
    fun selectionRowsToggleAndApply() {
        val (regular, list) = plugins()
        assertEquals(activity.getColor(R.color.blue_link), list.getChildAt(0).findViewById<TextView>(R.id.tvOrgName).currentTextColor)
        assertEquals("Gold", list.getChildAt(0).text(R.id.tvLevel))
        // The logo loads later and turns into a BitmapDrawable once it arrives.
        waitUntil { list.getChildAt(0).findViewById<ImageView>(R.id.ivOrgLogo).drawable is BitmapDrawable }
        list.getChildAt(2).performClick()
        // Tapping the third row adds it to the two preselected ids, giving 3.
        waitUntil { count(regular) == "3 selected" }
        tab(regular)
        waitUntil { list.childCount == 2 && list.getChildAt(0).findViewById<View>(R.id.ivStar) != null }
        list.getChildAt(0).tap(R.id.ivStar)
        waitUntil { count(regular) == "4 selected" }
        touch(regular.findViewById(R.id.clSelectionFilterApplyContainer))
        waitUntil { top() is DashboardFragment }
        // Applying stores the regular ids 1 to 3 plus 101 from the second tab.
        assertEquals(listOf(1L, 2L, 3L, 101L), selection())
    }

    @Test
    fun participantNotesAreEditedInTheNoteDialogAndKeptAtTheServer() {
        val (regular, list) = plugins()
        tab(regular)
        waitUntil { list.childCount == 2 && list.getChildAt(0).findViewById<View>(R.id.ivNote) != null }
        // Reads which drawable resource the row's note icon was created from; the filled icon
        // marks a row that has a note.
        val icon = { row: Int -> shadowOf(list.getChildAt(row).findViewById<ImageView>(R.id.ivNote).drawable).createdFromResId }
        assertEquals(listOf(R.drawable.ic_note_filled, R.drawable.ic_note), listOf(icon(0), icon(1)))
        // A note of one space clears the first row's note, so its icon turns empty.
        noteField(list.getChildAt(0).findViewById(R.id.ivNote)).apply { assertEquals("Wants samples of the oat range", text.toString()) }.setText(" ")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { icon(0) == R.drawable.ic_note }
        noteField(list.getChildAt(1).findViewById(R.id.ivNote)).setText(" Supplies oats ")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { icon(1) == R.drawable.ic_note_filled }
        // Notes are keyed by id as a string and stored trimmed; the cleared note is no longer
        // stored.
        assertEquals(mapOf("102" to "Supplies oats"), app.server.db["pluginNotes"].obj()["reg-anna"])
        // Editing notes leaves the selection count unchanged.
        assertEquals("2 selected", count(regular))

        touch(regular.findViewById(R.id.tvActionCancel))
        waitUntil { top() is DashboardFragment }
        val (again, rows) = plugins()
        tab(again)
        waitUntil { rows.childCount == 2 && rows.getChildAt(1).findViewById<View>(R.id.ivNote) != null }
        // The second visit loads the note back from the server.
        assertEquals("Supplies oats", noteField(rows.getChildAt(1).findViewById(R.id.ivNote)).text.toString())
    }
}
