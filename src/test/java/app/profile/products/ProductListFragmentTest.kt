/*
 * Tests the product list screen, reached through a route whose ProductListParcel sets the limits
 * and the save label. products() signs in, launches MainActivity, navigates and waits for the
 * fragment view. names() reads the product rows, and anna() exposes the server-side profile map
 * that tests read and change. One test walks through adding, editing, deleting and saving within
 * the limits. The other covers a load error with retry, and shows that saving below the minimum
 * never reaches the server.
 */
package app.profile.products

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.MainActivity
import app.navigation.Route
import app.navigation.Screen
import app.profile.model.ProductListParcel
import app.testing.TestApp
import app.testing.dialog
import app.testing.text
import app.testing.texts
import app.testing.waitUntil
import com.shoptalk.eu.mobile.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowDialog
import server.obj
import server.objects

@RunWith(AndroidJUnit4::class)
class ProductListFragmentTest {
    private val app = TestApp()
    private lateinit var activity: MainActivity

    @After
    fun tearDown() = app.stop()

    /**
     * This is the server's live profile map for reg-anna. Changing it shapes what the next request
     * returns.
     */
    private fun anna() = app.server.db["profiles"].obj()["reg-anna"].obj()

    /** Anna's products, opened through their route with at least 1 and at most 3. */
    private fun products(): View {
        app.signIn()
        activity = app.launch { _ -> app.server.requests.any { it.path.endsWith("/config") } }.get()
        // The parcel values match the texts checked later: 3 is the maximum, 1 the minimum and
        // "Save" the button label, giving "Add at least 1 and up to 3 products."
        activity.activityNavigationHandler.navigate(activity, Route(Screen.PRODUCT_LIST, ProductListParcel(3, 1, "Save")))
        // Navigation commits the fragment later, so the test waits until it has a view.
        waitUntil { activity.supportFragmentManager.findFragmentByTag(ProductListFragment::class.java.name)?.view != null }
        return activity.supportFragmentManager.findFragmentByTag(ProductListFragment::class.java.name)!!.requireView()
    }

    /**
     * Reads only the rows currently attached to the RecyclerView, which with at most three
     * products is every row.
     */
    private fun names(view: View) = view.findViewById<RecyclerView>(R.id.rvProducts).children.map { it.text(R.id.tvProductName) }.toList()

    /** The product modal: types [name] and saves. */
    private fun saveInModal(name: String): AlertDialog {
        // Adding and editing both open the same ProductDialogFragment, so this waits until its
        // dialog is showing.
        waitUntil { (activity.supportFragmentManager.findFragmentByTag(ProductDialogFragment::class.java.name) as DialogFragment?)?.dialog?.isShowing == true }
        val dialog = (activity.supportFragmentManager.findFragmentByTag(ProductDialogFragment::class.java.name) as DialogFragment).dialog as AlertDialog
        dialog.findViewById<EditText>(R.id.etProductName)!!.setText(name)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { true }
        return dialog
    }

    @Test
    fun addsOpensDeletesAndSavesProductsWithinTheLimits() {
        val view = products()
        waitUntil { names(view).size == 2 }
        assertEquals(listOf("Smoked salmon", "Cloudberry jam"), names(view))
        assertEquals("Add at least 1 and up to 3 products.", view.text(R.id.tvAddProductDesc))
        assertEquals("Save", view.text(R.id.btnSave))

        view.findViewById<View>(R.id.btAddProduct).performClick()
        // A name of one space counts as empty and is rejected with "Required".
        assertEquals("Required", saveInModal(" ").findViewById<EditText>(R.id.etProductName)!!.error)
        saveInModal("Rye crispbread")
        waitUntil { names(view).size == 3 }
        // At 3 products the maximum is reached: the text changes and the add button stops being
        // clickable.
        assertEquals("You have reached the maximum of 3 products.", view.text(R.id.tvAddProductDesc))
        assertFalse(view.findViewById<View>(R.id.btAddProduct).isClickable)

        // Tapping a row opens the modal to edit that product, here the first one.
        view.findViewById<RecyclerView>(R.id.rvProducts).getChildAt(0).performClick()
        saveInModal("Hot-smoked salmon")
        waitUntil { names(view).first() == "Hot-smoked salmon" }

        // The delete icon on the second row asks for confirmation before removing it.
        view.findViewById<RecyclerView>(R.id.rvProducts).getChildAt(1).findViewById<View>(R.id.ivDeleteProduct).performClick()
        waitUntil { ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text == "Do you want to delete this product?" }
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { names(view) == listOf("Hot-smoked salmon", "Rye crispbread") }
        // Going from 3 products back to 2 restores the add text.
        assertEquals("Add at least 1 and up to 3 products.", view.text(R.id.tvAddProductDesc))

        view.findViewById<View>(R.id.btnSave).performClick()
        waitUntil { "Your products are saved." in texts(activity.window.decorView) }
        // The edited product keeps id 1, the added one is stored with id 3, and the deleted
        // product is gone.
        assertEquals(listOf(1L to "Hot-smoked salmon", 3L to "Rye crispbread"), anna()["products"].objects().map { it["id"] to it["name"] })
    }

    @Test
    fun anErrorOffersRetryAndTooFewProductsAreNotSaved() {
        // Without a products list the server reports that products are not part of the
        // registration.
        anna().remove("products")
        val view = products()
        waitUntil { "Products are not part of this registration" in texts(view) }
        // An empty list is restored before retry, so the retry loads zero products.
        anna()["products"] = mutableListOf<Any?>()
        view.findViewById<View>(R.id.bErrorRetry).performClick()
        waitUntil { view.findViewById<View>(R.id.cvAddProduct).visibility == View.VISIBLE }
        // With no products, the screen shows only the upper limit.
        assertEquals("You can add up to 3 products.", view.text(R.id.tvDescription))

        view.findViewById<View>(R.id.btnSave).performClick()
        waitUntil { "Add at least 1 and up to 3 products." in texts(activity.window.decorView) }
        // Saving with 0 products is refused on the device: no PUT request reaches the server.
        assertEquals(0, app.server.requests.count { it.method == "PUT" })
    }
}
