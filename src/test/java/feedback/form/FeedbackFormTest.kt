/*
 * Exercises the dynamic feedback form screen against the server's feedbackForms, feedbackQuestions
 * and feedbackAnswers data. setUp saves reg-anna's registration with EUR and launches until the
 * app has requested /config. open() then navigates to the form for a host kind and id, and waits
 * for a new fragment that shows rows or an error text. Rows are found by each question's tag and
 * read through their views and formElement.answer(). Some tests rebind a row to another element to
 * check that the view drops the old binding. Changes to server data take effect only in forms
 * opened afterwards.
 */
package feedback.form

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.view.KeyEvent
import app.formbuilder.ui.BaseFormElement
import app.formbuilder.ui.ElementDefinition
import app.formbuilder.ui.ElementType
import app.formbuilder.ui.FormElement
import java.util.Locale
import org.robolectric.android.controller.ActivityController
import server.objects
import android.widget.DatePicker
import android.widget.EditText
import android.widget.TextView
import android.widget.TimePicker
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.MainActivity
import app.form.views.LabelFormView
import app.formbuilder.ui.DateTimePickerFragment
import app.formbuilder.ui.FormElementView
import app.navigation.Route
import app.navigation.Screen
import app.network.ApiException
import app.testing.TestApp
import app.testing.text
import app.testing.tap
import app.testing.waitUntil
import com.example.countrycodepicker.countrycodepicker.CountryCodePicker
import com.norrovan.core.classes.RegData
import com.norrovan.feedback.ui.host.FeedbackFormArgs
import com.norrovan.feedback.ui.host.FeedbackHostKind
import com.shoptalk.eu.mobile.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import server.obj

@RunWith(AndroidJUnit4::class)
class FeedbackFormTest {
    private val app = TestApp()
    /**
     * Set in setUp; kept so the date test can recreate the activity.
     */
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()

    @Before
    fun setUp() {
        // The EUR currency is what the money field formats with on blur, as in "€1,234.56".
        app.graph.appDataStore.saveRegData(RegData(regKey = "reg-anna", lang = "en", currency = "EUR"))
        controller = app.launch { _ -> app.server.requests.any { it.path.endsWith("/config") } }
    }

    @After
    fun tearDown() = app.stop()

    /**
     * Whatever fragment currently sits in the main container.
     */
    private fun screen() = activity.supportFragmentManager.findFragmentById(R.id.container)

    /**
     * Keeps the previous screen so the wait ignores it when a second form opens in the same test.
     * The form counts as ready once its container holds at least one row, or once the error text
     * view exists for a form with no rows.
     */
    private fun open(kind: FeedbackHostKind, id: String): View {
        val before = screen()
        activity.activityNavigationHandler.navigate(activity, Route(Screen.FEEDBACK_FORM, FeedbackFormArgs(kind, id)))
        waitUntil {
            val form = screen()?.takeIf { it !== before }?.view?.findViewById<ViewGroup>(R.id.llDynamicFormFormContainer)
            form != null && ((form.findViewById<ViewGroup>(R.id.llFormElements)?.childCount ?: 0) > 0 || form.findViewById<View>(R.id.tvErrorText2) != null)
        }
        // Returns the root view of the newly opened form fragment.
        return screen()!!.requireView()
    }

    /**
     * Finds the row by the tag its question carries, such as "headline" or "consent".
     */
    private fun View.row(tag: String): FormElementView<*> = findViewWithTag(tag)
    /**
     * The first question in the server data with this id; it throws if there is none.
     */
    private fun question(id: String) = app.server.db["feedbackQuestions"].objects().first { it["id"] == id }

    /** Binds this row's view to [element], as the form binds each row. */
    @Suppress("UNCHECKED_CAST")
    private fun FormElementView<*>.rebind(element: BaseFormElement<*>) = (this as FormElementView<FormElement>).bind(element, element, null, false)
    /**
     * Appends one character at a time, so input rules run on each keystroke. For example,
     * "1234.567" ends as "1234.56" because the third decimal is refused.
     */
    private fun View.type(id: Int, text: String) = text.forEach { findViewById<EditText>(id).text.append(it) }
    /**
     * Reads the standard message view of the dialog shown last.
     */
    private fun latestDialogMessage() = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()

    @Test
    fun showsTheHeaderOfEachHostAndTheFormOfTheServer() {
        val meeting = open(FeedbackHostKind.MEETING, "12")
        // Meeting 12 shows the individual-meeting header, hides the event-program header and has
        // 17 rows, the first of which is a label.
        assertEquals("Jonas Weber", meeting.text(R.id.tvParticipantName))
        assertEquals("One-to-one meeting", meeting.findViewById<View>(R.id.ilMeetingIndividual).text(R.id.tvSubType))
        assertEquals(View.GONE, meeting.findViewById<View>(R.id.ilEventProgram).visibility)
        assertEquals("How was your meeting?", meeting.text(R.id.tvFormTitle))
        val rows = meeting.findViewById<ViewGroup>(R.id.llFormElements)
        assertEquals(17, rows.childCount)
        assertTrue(rows.getChildAt(0) is LabelFormView)
        assertEquals("Submit", meeting.text(R.id.btnSubmit))

        // Meeting 13 shows the organisation header, which includes the no-show label.
        val organisation = open(FeedbackHostKind.MEETING, "13").findViewById<View>(R.id.ilMeetingOrganization)
        assertEquals("Baltic Foods AB", organisation.text(R.id.tvOrganizationName))
        assertEquals("Marked as no-show", organisation.text(R.id.tvNoShow))
        assertEquals("Nordic Trade Days 2026", open(FeedbackHostKind.EVENT_PROGRAM, "1").findViewById<View>(R.id.ilEventProgram).text(R.id.tvName))
        assertEquals("Matchmaking Day", open(FeedbackHostKind.PROGRAM, "3").findViewById<View>(R.id.ilEventProgram).text(R.id.tvName))
        val talk = open(FeedbackHostKind.TABLETALK, "5").findViewById<View>(R.id.ilTabletalk)
        assertEquals("Green logistics", talk.text(R.id.tvTopic))
        assertEquals("Host: Dr. Lena Holm", talk.text(R.id.tvProgramName))
        assertEquals("Table talks", talk.text(R.id.tvSubType))

        // With the "activity" form removed on the server, the activity page shows its header and
        // "No results found". It hides both the retry button and the form.
        app.server.db["feedbackForms"].obj().remove("activity")
        val activityForm = open(FeedbackHostKind.ACTIVITY, "7")
        assertEquals("Pier 4", activityForm.findViewById<View>(R.id.ilActivity).text(R.id.tvActivityLocation))
        assertEquals("No results found", activityForm.text(R.id.tvErrorText2))
        assertEquals(View.GONE, activityForm.findViewById<View>(R.id.bErrorRetry).visibility)
        assertEquals(View.GONE, activityForm.findViewById<View>(R.id.nsFormContainer).visibility)
    }

    @Test
    fun textFieldsKeepWhatIsTypedAndShowReadOnlyOnes() {
        val form = open(FeedbackHostKind.MEETING, "12")
        val headline = form.row("headline")
        headline.findViewById<EditText>(R.id.etTextbox).setText("inspiring")
        assertEquals("inspiring", headline.formElement.answer())
        headline.findViewById<View>(R.id.ivClearEt).performClick()
        // The clear icon empties the field, and the answer becomes null rather than an empty
        // string.
        waitUntil { headline.text(R.id.etTextbox).isEmpty() }
        assertNull(headline.formElement.answer())

        val email = form.row("contactEmail")
        email.findViewById<EditText>(R.id.etEmail).setText("anna berg@example.com")
        assertEquals("annaberg@example.com", email.formElement.answer())
        val comment = form.row("comment")
        assertEquals("0/500", comment.text(R.id.tvCounter))
        comment.findViewById<EditText>(R.id.etTextbox).setText("Great stands")
        // The counter is characters typed over the limit: "Great stands" has 12 characters, so it
        // shows "12/500".
        assertEquals("12/500", comment.text(R.id.tvCounter))
        assertEquals("Great stands", comment.formElement.answer())

        val note = form.row("organiserNote")
        // The read-only note shows its preset text, is disabled and hides its divider.
        assertEquals("Thank you for coming!", note.text(R.id.etTextbox))
        assertFalse(note.findViewById<View>(R.id.etTextbox).isEnabled)
        assertEquals(View.GONE, note.findViewById<View>(R.id.viewDivider).visibility)
    }

    @Test
    fun numbersFollowTheirLocaleAndAmountsTakeTwoDecimalsInTheRegistrationsCurrency() {
        val form = open(FeedbackHostKind.MEETING, "12")
        val visitors = form.row("visitors")
        visitors.findViewById<EditText>(R.id.etTextbox).setText("1234567")
        // A formatted number is grouped with dots, so 1234567 shows as "1.234.567". Non-numeric
        // input such as "many" is refused and the shown text stays as it was. The answer is a
        // Long.
        assertEquals("1.234.567", visitors.text(R.id.etTextbox))
        visitors.findViewById<EditText>(R.id.etTextbox).setText("many")
        assertEquals("1.234.567", visitors.text(R.id.etTextbox))
        assertEquals(1234567L, visitors.formElement.answer())

        val deal = form.row("dealValue")
        val amount = deal.findViewById<EditText>(R.id.etTextbox)
        // While focused, the amount shows as plain digits with at most two decimals. On blur it is
        // shown in the registration's currency, and the answer is the Double 1234.56.
        amount.requestFocus()
        deal.type(R.id.etTextbox, "1234.567")
        assertEquals("1234.56", amount.text.toString())
        amount.clearFocus()
        assertEquals("€1,234.56", amount.text.toString())
        assertEquals(1234.56, deal.formElement.answer())
    }

    @Test
    fun anUnformattedNumberShowsTheWholeNumberItKeepsAndAStoredAmountReadsInTheFieldsLocale() {
        // Turns off the visitors question's grouping and stores 12.5 as an earlier dealValue
        // answer, both before the form opens.
        question("visitors")["formatted"] = false
        app.server.db["feedbackAnswers"] = mutableMapOf("reg-anna" to mutableMapOf("meeting/12" to mutableMapOf("dealValue" to 12.5)))
        val device = Locale.getDefault()
        // Switches the default locale to German; the finally block restores it so later tests are
        // unaffected.
        Locale.setDefault(Locale.GERMANY)
        try {
            val form = open(FeedbackHostKind.MEETING, "12")
            // The stored 12.5 shows as "12.50" with a dot even under the German default, so the
            // amount follows the field's own locale.
            assertEquals("12.50", form.row("dealValue").text(R.id.etTextbox))
            val visitors = form.row("visitors")
            visitors.findViewById<EditText>(R.id.etTextbox).setText("12,7")
            // An unformatted number keeps only the whole part: "12,7" shows as "12" and answers
            // 12L.
            assertEquals("12", visitors.text(R.id.etTextbox))
            assertEquals(12L, visitors.formElement.answer())
        } finally {
            Locale.setDefault(device)
        }
    }

    @Test
    fun aFieldViewBoundToAnotherElementLeavesTheFirstElementsAnswer() {
        val form = open(FeedbackHostKind.MEETING, "12")
        // For each field kind, the row's view is rebound to a new element carrying a value. The
        // view showing that value must not write it back into the first element, so the first
        // stays null while the second answers its own value.
        mapOf(
            "headline" to ElementType.TEXT, "comment" to ElementType.MULTILINE_TEXT, "contactEmail" to ElementType.EMAIL,
            "website" to ElementType.URL, "dealValue" to ElementType.MONEY, "consent" to ElementType.CHECKBOX,
        ).forEach { (tag, type) ->
            val first = form.row(tag).formElement
            // A Double for money, a Boolean for the checkbox, and a string for every text-like
            // kind.
            val value: Any = when (type) {
                ElementType.MONEY -> 7.5
                ElementType.CHECKBOX -> true
                else -> "second@example.com"
            }
            // Builds a fresh element of the same type from a definition that already holds the
            // value.
            val second = type.create(ElementDefinition("second", type, value = value))
            form.row(tag).rebind(second)
            assertNull(tag, first.answer())
            assertEquals(tag, value, second.answer())
        }
    }

    @Test
    fun aReadOnlyFieldViewBoundAgainAsEditableTakesInput() {
        val form = open(FeedbackHostKind.MEETING, "12")
        val note = form.row("organiserNote").formElement
        val multiline = form.row("comment")
        val comment = multiline.formElement
        // The comment view is bound to the read-only note and then back to its own element. A
        // typed 'a' must still reach the comment's answer, so the read-only state does not stay
        // behind.
        multiline.rebind(note)
        multiline.rebind(comment)
        multiline.findViewById<EditText>(R.id.etTextbox).dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A))
        assertEquals("a", comment.answer())

        val url = form.row("website")
        val website = url.formElement
        url.rebind(note)
        // After the same round trip, the URL field is focusable again and its divider is visible
        // again.
        url.rebind(website)
        assertTrue(url.findViewById<View>(R.id.etUrl).isFocusable)
        assertEquals(View.VISIBLE, url.findViewById<View>(R.id.viewDivider).visibility)
    }

    @Test
    fun aFormWhoseViewIsMadeAgainShowsItsRowsAgain() {
        open(FeedbackHostKind.MEETING, "12")
        val fragment = screen()!!
        // Detaching and attaching destroys and rebuilds the fragment's view; the wait expects all
        // 17 rows to be built again.
        activity.supportFragmentManager.beginTransaction().detach(fragment).commitNow()
        activity.supportFragmentManager.beginTransaction().attach(fragment).commitNow()
        waitUntil { fragment.requireView().findViewById<ViewGroup>(R.id.llFormElements)?.childCount == 17 }
    }

    @Test
    fun phoneNumbersShowTheirCountryAndTakeThePickedOne() {
        // A stored German number should split into country code +49 (region DE) and the national
        // part 15112345678.
        app.server.db["feedbackAnswers"] = mutableMapOf("reg-anna" to mutableMapOf("meeting/12" to mutableMapOf("phone" to "+4915112345678")))
        val phone = open(FeedbackHostKind.MEETING, "12").row("phone")
        val picker = phone.findViewById<CountryCodePicker>(R.id.countryCodePicker)
        assertEquals("+49", picker.text.toString())
        assertEquals("DE", picker.selectedCountry.region)
        assertEquals("15112345678", phone.text(R.id.phone_number_edt))

        picker.performClick()
        val list = ShadowDialog.getLatestDialog() as AlertDialog
        // Finds the list index whose item is exactly "Sweden (+46)"; first throws if no such item
        // exists.
        val sweden = (0 until list.listView.adapter.count).first { list.listView.adapter.getItem(it) == "Sweden (+46)" }
        shadowOf(list).clickOnItem(sweden)
        // Picking Sweden swaps only the country code, so the answer becomes +46 followed by the
        // same national part.
        assertEquals("+4615112345678", phone.formElement.answer())

        phone.findViewById<EditText>(R.id.phone_number_edt).setText("12")
        // "12" is too short to be valid: validate() returns false and the row shows the phone
        // error.
        assertFalse(phone.formElement.validate())
        assertEquals("Please enter a valid phone number.", phone.text(R.id.tvError))
    }

    @Test
    fun dividersFollowTheFormAndCheckboxLabelsToggle() {
        val form = open(FeedbackHostKind.MEETING, "12")
        // The section row hides its side divider, while the consent row shows one.
        assertEquals(View.GONE, form.row("section").findViewById<View>(R.id.viewSideDivider).visibility)

        val consent = form.row("consent")
        assertEquals(View.VISIBLE, consent.findViewById<View>(R.id.viewSideDivider).visibility)
        // Clicking the label, not the box, checks the checkbox and sets the answer to true.
        consent.findViewById<View>(R.id.tvLabelSS).performClick()
        assertTrue(consent.findViewById<CheckBox>(R.id.cbCheckbox).isChecked)
        assertEquals(true, consent.formElement.answer())
    }

    @Test
    fun datesArePickedWithinTheirLimits() {
        val form = open(FeedbackHostKind.MEETING, "12")
        val date = form.row("followUpDate")
        // "Select" is shown while no date is chosen; the picker's minimum date must be 2026-03-01.
        assertEquals("Select", date.text(R.id.tvValue))
        date.performClick()
        waitUntil { ShadowDialog.getLatestDialog() is DatePickerDialog }
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        assertEquals(java.time.LocalDate.of(2026, 3, 1), java.time.Instant.ofEpochMilli(picker.datePicker.minDate).atZone(java.time.ZoneId.systemDefault()).toLocalDate())
        // Months are zero-based here, so 4 is May, and the row then shows "2026-05-04".
        picker.updateDate(2026, 4, 4)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { date.text(R.id.tvValue) == "2026-05-04" }

        // This row opens a DateTimePickerFragment in the form's child fragment manager. The first
        // step picks a date; Next then shows the time picker.
        val meeting = form.row("followUpMeeting")
        meeting.performClick()
        val tag = DateTimePickerFragment::class.java.name
        waitUntil { screen()!!.childFragmentManager.findFragmentByTag(tag)?.view != null }
        val dialog = screen()!!.childFragmentManager.findFragmentByTag(tag)!!.requireView()
        val days = dialog.findViewById<DatePicker>(R.id.date_picker)
        assertTrue(days.maxDate > days.minDate)
        assertEquals("Next", dialog.text(R.id.tvNext))
        // Month 5 is June, so the date step shows "2026-06-10" before the time is set to 09:30.
        days.updateDate(2026, 5, 10)
        dialog.findViewById<View>(R.id.tvNext).performClick()
        waitUntil { dialog.findViewById<View>(R.id.timepicker).visibility == View.VISIBLE }
        assertEquals("2026-06-10", dialog.text(R.id.tvDate))
        dialog.findViewById<TimePicker>(R.id.timepicker).apply { hour = 9; minute = 30 }
        dialog.findViewById<View>(R.id.tvSubmit).performClick()
        waitUntil { screen()!!.childFragmentManager.findFragmentByTag(tag) == null }
        // The row is expected to show the date and time joined as "2026-06-1009:30:00".
        assertEquals("2026-06-1009:30:00", meeting.text(R.id.tvValue))

        // tap() waits before clicking so the reopen is not dropped by the click throttle.
        // Cancelling then keeps the earlier answer.
        tap(meeting)
        waitUntil { screen()!!.childFragmentManager.findFragmentByTag(tag)?.view != null }
        screen()!!.childFragmentManager.findFragmentByTag(tag)!!.requireView().findViewById<View>(R.id.tvCancel).performClick()
        waitUntil { screen()!!.childFragmentManager.findFragmentByTag(tag) == null }
        assertEquals("2026-06-1009:30:00", meeting.formElement.answer())

        // Ends by recreating the activity while the picker is open. No assertion follows, so this
        // step checks only that recreation completes without an exception.
        tap(meeting)
        waitUntil { screen()!!.childFragmentManager.findFragmentByTag(tag)?.view != null }
        controller.recreate()
    }

    @Test
    fun requiredAnswersAreAskedForBeforeTheFormIsSent() {
        // Counts the requests before the form opens, so the POST check only looks at later ones.
        val posts = app.server.requests.size
        val form = open(FeedbackHostKind.MEETING, "12")
        // Submitting with required answers missing marks each one "Required" and moves focus to
        // the first of them, the headline. It shows a snackbar and sends no POST.
        form.findViewById<View>(R.id.btnSubmit).performClick()
        waitUntil { form.row("headline").findViewById<View>(R.id.tvError).visibility == View.VISIBLE }
        assertEquals("Required", form.row("headline").text(R.id.tvError))
        assertEquals("Required", form.row("consent").text(R.id.tvError))
        assertEquals(form.row("headline"), form.findViewById<ViewGroup>(R.id.llDynamicFormFormContainer).focusedChild)
        assertEquals("Please correct the marked fields.", activity.window.decorView.text(com.google.android.material.R.id.snackbar_text))
        assertFalse(app.server.requests.drop(posts).any { it.method == "POST" })

        form.row("headline").findViewById<EditText>(R.id.etTextbox).setText("inspiring")
        // Valid input hides the error as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, form.row("headline").findViewById<View>(R.id.tvError).visibility)
        form.row("consent").findViewById<View>(R.id.cbCheckbox).performClick()
        // Waits so this second Submit click is not dropped by the app's click throttle.
        Thread.sleep(600)
        form.findViewById<View>(R.id.btnSubmit).performClick()
        // A successful send leaves the form and shows a thank-you dialog. The server then keeps
        // the answers under reg-anna, then "meeting/12".
        waitUntil { screen() !is FeedbackFormFragment }
        assertEquals("Thank you for your feedback.", latestDialogMessage())
        val stored = app.server.db["feedbackAnswers"].obj()["reg-anna"].obj()["meeting/12"].obj()
        assertEquals("inspiring", stored["headline"])
        assertEquals(true, stored["consent"])
    }

    @Test
    fun leavingAChangedFormAsksFirst() {
        // Backing out of an unchanged form leaves it at once.
        open(FeedbackHostKind.PROGRAM, "3")
        activity.onBackPressedDispatcher.onBackPressed()
        waitUntil { screen() !is FeedbackFormFragment }

        val form = open(FeedbackHostKind.PROGRAM, "3")
        form.row("headline").findViewById<EditText>(R.id.etTextbox).setText("long")
        // After a change, going back first asks for confirmation and stays on the form; only the
        // positive button leaves it.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals("Your changes will be lost. Leave anyway?", latestDialogMessage())
        assertTrue(screen() is FeedbackFormFragment)
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { screen() !is FeedbackFormFragment }
    }
}
