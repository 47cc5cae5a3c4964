/*
 * Runs the feedback form's selection fields under Robolectric: a single-choice options sheet, a
 * multi-choice options sheet with search, select-all and Done or Cancel, and a chip editor sheet
 * for free text and e-mail chips. Each test calls form(), which seeds stored answers on the fake
 * server, signs in, launches the activity, navigates to the meeting form and sets the activity
 * field that sheet() and closed() read. Rows are then found by view tag. sheet() taps a row and
 * returns the dialog's view only once it is attached, so option(), click() and chips() always act
 * on a sheet already on screen.
 */
package formselect

import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.children
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.MainActivity
import app.formbuilder.ui.FormElementView
import app.formbuilder.ui.OptionItem
import app.navigation.Route
import app.navigation.Screen
import app.network.ApiException
import app.testing.TestApp
import app.testing.text
import app.testing.waitUntil
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.norrovan.feedback.ui.host.FeedbackFormArgs
import com.norrovan.feedback.ui.host.FeedbackHostKind
import com.shoptalk.eu.mobile.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import server.obj
import server.objects

@RunWith(AndroidJUnit4::class)
class SelectFieldsTest {
    private val app = TestApp()
    private lateinit var activity: MainActivity
    /**
     * Options sheets are looked up in the fragment manager under their class name, while the chip
     * editor is looked up by the literal tag on the next line.
     */
    private val options = SelectionOptionsFragment::class.java.name
    private val chips = "app.form.chips.ChipsFragment"

    @After
    fun tearDown() = app.stop()

    private fun form(answers: Map<String, Any> = emptyMap()): View {
        // Answers are keyed by registration key and then by meeting key, matching the route opened
        // below, so the form opens pre-filled; the default empty map gives a form with no stored
        // answer.
        app.server.db["feedbackAnswers"] = mutableMapOf("reg-anna" to mutableMapOf("meeting/12" to answers.toMutableMap()))
        app.signIn()
        // The predicate passed to launch checks the fake server's request log for a call ending in
        // /config, so navigation starts after that request has been made.
        activity = app.launch { _ -> app.server.requests.any { it.path.endsWith("/config") } }.get()
        activity.activityNavigationHandler.navigate(activity, Route(Screen.FEEDBACK_FORM, FeedbackFormArgs(FeedbackHostKind.MEETING, "12")))
        // The form counts as rendered once a view tagged "tags" exists; every later row lookup
        // searches the same decor view.
        waitUntil { activity.window.decorView.findViewWithTag<View>("tags") != null }
        return activity.window.decorView
    }

    private fun View.row(tag: String): FormElementView<*> = findViewWithTag(tag)
    /**
     * Finds the container by id, then its selected-options chip group, and maps each child to the
     * text of its chip view in display order.
     */
    private fun View.chips(id: Int) = findViewById<View>(id).findViewById<ViewGroup>(R.id.cgSelectedOptions).children.map { it.text(R.id.chip) }.toList()
    private fun View.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * A sheet counts as closed once no fragment with that tag is left in the activity's fragment
     * manager.
     */
    private fun closed(name: String) = waitUntil { activity.supportFragmentManager.findFragmentByTag(name) == null }

    /** Taps the field and returns the sheet it opens. */
    private fun View.sheet(tag: String, name: String): View {
        // The tap goes to the row's first child, not to the row view itself.
        row(tag).getChildAt(0).performClick()
        // Waiting for the view to be attached, not just for the fragment to exist, keeps
        // requireView below from throwing while the dialog is still being created.
        waitUntil { (activity.supportFragmentManager.findFragmentByTag(name) as DialogFragment?)?.view?.isAttachedToWindow == true }
        return activity.supportFragmentManager.findFragmentByTag(name)!!.requireView()
    }

    /**
     * Returns the clicked row; first throws NoSuchElementException if no attached row shows that
     * text, so the option must already be scrolled into view.
     */
    private fun View.option(text: String) =
        findViewById<RecyclerView>(R.id.recyclerOptions).children.first { it.text(R.id.tvValue) == text }.also { it.performClick() }

    @Test
    fun singleSelectShowsItsHintAndStoresThePick() {
        val rating = form().row("rating")
        // With no stored answer the field shows its hint.
        assertEquals("Pick one", rating.text(R.id.tvValue))
        val sheet = rating.sheet("rating", options)
        assertEquals("Overall rating", sheet.text(R.id.tvLabel))
        // A single-choice sheet has no Done button; tapping an option closes the sheet by itself,
        // as closed() below confirms.
        assertEquals(View.GONE, sheet.findViewById<View>(R.id.btnDone).visibility)
        assertEquals(View.VISIBLE, sheet.option("Fair").findViewById<View>(R.id.llSelectedRadioContainer).visibility)
        closed(options)
        assertEquals("Fair", rating.text(R.id.tvValue))
        // The stored answer is the option's value, which here differs from its label: "fair"
        // against "Fair".
        assertEquals("fair", rating.formElement.answer())
    }

    @Test
    fun multiSelectShowsThreeChipsAndTheRestAsPlusMore() {
        val topics = form(mapOf("topics" to listOf("storage", "freight", "pricing", "customs"))).row("topics")
        // Four stored values yield three chips and a "+1" chip counting the one left out; the
        // chips do not follow the stored order, which begins with storage.
        assertEquals(listOf("Customs", "Freight", "Pricing", "+1"), topics.chips(R.id.cvSelectedOptions))
        assertEquals("Topics discussed", topics.sheet("topics", options).text(R.id.tvLabel))
    }

    @Test
    fun aReadOnlyMultiSelectOpensNoSheet() {
        // The seeded question is made read-only before form() loads it, so the form receives it
        // that way.
        app.server.db["feedbackQuestions"].objects().first { it["id"] == "topics" }["editable"] = false
        form().row("topics").getChildAt(0).performClick()
        waitUntil { true }
        assertEquals(null, activity.supportFragmentManager.findFragmentByTag(options))
    }

    @Test
    fun optionsSheetSearchesPicksAndStoresOnDoneOnly() {
        val form = form()
        var sheet = form.sheet("topics", options)
        val list = sheet.findViewById<RecyclerView>(R.id.recyclerOptions)
        assertEquals("Logistics", list.getChildAt(0).text(R.id.tvValue))
        // Multi-choice rows mark a pick with a checkbox, where the single-choice sheet showed a
        // radio container.
        assertEquals(View.VISIBLE, sheet.option("EU Customs").findViewById<View>(R.id.cbSelectedCheckBox).visibility)
        waitUntil { sheet.findViewById<View>(R.id.btnDone).isEnabled }
        sheet.findViewById<EditText>(R.id.etSearch).setText("pri")
        // The "pri" search narrows the list to two rows, and option() below finds Pricing among
        // them.
        waitUntil { list.childCount == 2 }
        sheet.option("Pricing")
        // With two options already picked, select all would exceed the limit the snackbar states,
        // so the picks stay at two, as the answer after Done shows.
        sheet.click(R.id.tvSelectAll)
        waitUntil { sheet.rootView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text == "You can choose up to 4." }
        sheet.click(R.id.btnDone)
        closed(options)
        // Done stores the picked values, not their labels, and the chips show the labels.
        assertEquals(listOf("customs", "pricing"), form.row("topics").formElement.answer())
        assertEquals(listOf("Customs", "Pricing"), form.row("topics").chips(R.id.cvSelectedOptions))

        sheet = form.sheet("topics", options)
        sheet.option("Freight")
        // Cancel closes the sheet without storing, so the Freight pick is dropped and the earlier
        // answer stays.
        sheet.click(R.id.btnCancel)
        closed(options)
        assertEquals(listOf("customs", "pricing"), form.row("topics").formElement.answer())
    }

    @Test
    fun optionsSheetScrollsToTheTopOnANewSearchOnly() {
        val sheet = form().sheet("topics", options)
        val list = sheet.findViewById<RecyclerView>(R.id.recyclerOptions)
        val first = { (list.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition() }
        // Shrinking the list to two rows' height forces it to scroll, so that a position other
        // than 0 can be tested.
        list.layoutParams.height = list.getChildAt(0).height * 2
        list.requestLayout()
        list.scrollToPosition(7)
        waitUntil { first() > 0 }
        val scrolled = first()
        sheet.option("Hiring")
        // The wait ends once the adapter's current list holds a selected option, so the scroll
        // position is compared only after the new list has been applied.
        waitUntil { (list.adapter as OptionAdapter).currentList.any { it is OptionItem.Option && it.selected } }
        assertEquals(scrolled, first())
        sheet.findViewById<EditText>(R.id.etSearch).setText("o")
        // A new search text resets the list to its first row; "o" leaves five items.
        waitUntil { list.adapter!!.itemCount == 5 && first() == 0 }
    }

    @Test
    fun chipGroupShowsItsChipsAndCountAndOpensTheEditorExpanded() {
        val tags = form(mapOf("tags" to listOf("alpha", "beta"))).row("tags")
        // Stored chips appear in stored order, and the count reads "2 / 3" for two chips.
        assertEquals(listOf("alpha", "beta"), tags.chips(R.id.cvSelectedChips))
        assertEquals("2 / 3", tags.text(R.id.tvChipsCount))
        val editor = tags.sheet("tags", chips)
        // The behavior lives on the editor's parent, the bottom sheet container, so
        // BottomSheetBehavior.from is given that view.
        val behavior = BottomSheetBehavior.from(editor.parent as View)
        waitUntil { behavior.state == BottomSheetBehavior.STATE_EXPANDED }
        // Collapsing the expanded sheet dismisses the editor, which closed() waits for.
        behavior.state = BottomSheetBehavior.STATE_COLLAPSED
        closed(chips)
    }

    @Test
    fun chipEditorAddsChecksRemovesAndReturnsTheChips() {
        val form = form(mapOf("tags" to listOf("alpha", "beta")))
        val editor = form.sheet("tags", chips)
        assertEquals("Tags", editor.text(R.id.tvLabel))
        // Tapping add with an empty input shows "Required" and adds nothing.
        editor.click(R.id.tvAddChip)
        waitUntil { editor.text(R.id.tvError) == "Required" }
        val input = editor.findViewById<EditText>(R.id.etChip)
        val group = editor.findViewById<ViewGroup>(R.id.cgChips)
        "gamma ".forEach { input.text.append(it) }
        waitUntil { group.childCount == 3 && input.text.isEmpty() }
        "beta ".forEach { input.text.append(it) }
        waitUntil { editor.text(R.id.tvError) == "beta is already added." }
        // Removing the first chip, alpha, leaves beta and gamma, which Done stores in that order.
        group.getChildAt(0).click(R.id.ivRemoveChip)
        editor.click(R.id.btnDone)
        closed(chips)
        assertEquals(listOf("beta", "gamma"), form.row("tags").formElement.answer())

        val invite = form.sheet("invite", chips)
        // The invite field's input type combines the text class with the e-mail address variation.
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, invite.findViewById<EditText>(R.id.etChip).inputType)
        invite.findViewById<EditText>(R.id.etChip).setText("Bob@Example.com")
        invite.click(R.id.tvAddChip)
        waitUntil { invite.findViewById<ViewGroup>(R.id.cgChips).childCount == 1 }
        // The chip text is the typed address lowercased.
        assertEquals("bob@example.com", invite.findViewById<ViewGroup>(R.id.cgChips).getChildAt(0).text(R.id.tvChipText))
    }
}
