package reimbursement

import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.MainActivity
import app.navigation.Route
import app.navigation.Screen
import app.reimbursement.ReimbursementDetailsFragment
import app.testing.TestApp
import app.testing.waitUntil
import com.norrovan.core.classes.RegData
import com.shoptalk.eu.mobile.R
import model.ScheduleParcel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import overview.ReimbursementListFragment

@RunWith(AndroidJUnit4::class)
class ReimbursementHostFragmentTest {
  private val app = TestApp()
  private lateinit var activity: MainActivity

  @After
  fun tearDown() = app.stop()

  private fun open(cId: Long) {
    app.graph.appDataStore.saveRegData(RegData(regKey = "reg-anna", lang = "en"))
    activity = app.launch { _ -> app.server.requests.any { it.path.endsWith("/config") } }.get()
    waitUntil { true }
    activity.activityNavigationHandler.navigate(activity, Route(Screen.REIMBURSEMENT, ScheduleParcel(cId)))
    waitUntil { host()?.view != null }
  }

  private fun host() = activity.supportFragmentManager.findFragmentByTag(ReimbursementHostFragment::class.java.name)

  private fun top(): Fragment? = host()?.childFragmentManager?.findFragmentById(R.id.flReimbursementContainer)

  private fun rows(): RecyclerView = top()!!.requireView().findViewById(R.id.rvReimbursement)

  private fun row(position: Int): View {
    rows().scrollToPosition(position)
    waitUntil { rows().findViewHolderForAdapterPosition(position) != null }
    return rows().findViewHolderForAdapterPosition(position)!!.itemView
  }

  private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

  @Test
  fun showsTheUsersRequestsAndTheirDetailsAndBackPopsTheStack() {
    open(2)
    waitUntil { top() is ReimbursementListFragment && rows().adapter?.itemCount == 2 }
    assertEquals("My reimbursement title", host()!!.requireView().text(R.id.tvScreenTitle))
    assertEquals("Taxi to the venue", row(1).text(android.R.id.text1))
    assertEquals("Approved · EUR 35.00", row(1).text(android.R.id.text2))
    row(0).performClick()
    waitUntil { top() is ReimbursementDetailsFragment && rows().adapter?.itemCount == 5 }
    assertEquals("Draft", row(0).text(R.id.tvStatus))
    assertEquals("EUR 229.50", row(1).text(R.id.tvApprovedAmountLabel))
    assertEquals("Total claimed", row(1).text(R.id.tvApprovedAmount))
    assertEquals("Amount: EUR 89.50", row(2).text(R.id.tvReceiptAmount))
    assertEquals(View.VISIBLE, row(3).findViewById<View>(R.id.ivPdf).visibility)
    assertEquals(View.VISIBLE, row(3).findViewById<View>(R.id.ivDeleteReceipt).visibility)
    assertEquals("Selected: Bank transfer", row(4).text(R.id.tvSelectedPaymentMode))

    host()!!.requireView().findViewById<View>(R.id.ivBack).performClick()
    waitUntil { top() is ReimbursementListFragment && rows().adapter?.itemCount == 2 }
    row(1).performClick()
    waitUntil { top() is ReimbursementDetailsFragment && rows().adapter?.itemCount == 4 }
    assertEquals("EUR 30.00 / EUR 35.00", row(1).text(R.id.tvApprovedAmountLabel))
    assertEquals(View.GONE, row(1).findViewById<View>(R.id.tvAddReceipt).visibility)
    assertEquals(View.GONE, row(2).findViewById<View>(R.id.ivEditReceipt).visibility)
    assertEquals("Paid on 20 June 2026", row(0).text(R.id.tvNote))
    Thread.sleep(600)
    host()!!.requireView().findViewById<View>(R.id.ivBack).performClick()
    waitUntil { top() is ReimbursementListFragment }
    Thread.sleep(600)
    host()!!.requireView().findViewById<View>(R.id.ivBack).performClick()
    waitUntil { host() == null }
  }
}
