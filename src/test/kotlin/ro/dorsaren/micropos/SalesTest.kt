/*
 * Drives MainActivity through each way an article reaches the cart and through the edits made to
 * it afterwards. start() prepares access, a manager, the shared catalogue and any extra articles,
 * then builds the activity with window focus. Helpers tap grid tiles, fill the latest dialog and
 * find buttons by text or by the start of their content description. Assertions read the store's
 * cart as name, quantity in thousandths and unit price, so each step's effect shows as numbers.
 */
package ro.dorsaren.micropos

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.GridView
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import ro.dorsaren.fiscalnet.standin.FiscalNetStandIn

/** Selling on the sales screen: tiles, search, scanner, keyboard wedge, weighed, variable and optioned articles, line edits, hold, cancel. */
@RunWith(RobolectricTestRunner::class)
class SalesTest {
    private val app = Harness.app
    private val store get() = app.store

    @After
    fun stop() = FiscalNetStandIn.stop()


    private fun dialogViews(): List<View> = ShadowDialog.getLatestDialog().window!!.decorView.tree()

    private fun Activity.grid() = window.decorView.tree().filterIsInstance<GridView>().single()

    private fun Activity.tap(name: String) {
        val grid = grid()
        // Finds the tile by product name and clicks it through the adapter's own view, as a touch
        // would.
        val index = (0 until grid.adapter.count).first { (grid.adapter.getItem(it) as Product).name == name }
        grid.performItemClick(grid.adapter.getView(index, null, grid), index, grid.adapter.getItemId(index))
        Harness.settle(2)
    }

    /** Types [values] into the latest dialog's fields in order and presses its positive button. */
    private fun fillDialog(vararg values: String) {
        // Fields and values pair up in order: surplus fields keep their text and surplus values
        // are dropped.
        dialogViews().filterIsInstance<EditText>().zip(values).forEach { (field, value) -> field.setText(value) }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Harness.settle(2)
    }

    /**
     * Quantity is in thousandths: 1000 is one piece, 500 is half a kilo.
     */
    private fun cart() = store.cart().map { "${it.product.name} ${it.milli} ${it.product.price}" }

    private fun start(more: CatalogStore.() -> Unit = {}): MainActivity {
        Harness.passAccessCheck(); Harness.manager()
        // more runs with the catalogue store as receiver, so a test can save extra articles before
        // the screen loads.
        Harness.catalogue().more()
        // Scans count only while the window has focus.
        return Robolectric.buildActivity(MainActivity::class.java).setup().windowFocusChanged(true).get().also { Harness.settle() }
    }

    private fun Activity.button(text: String) = window.decorView.tree().filterIsInstance<Button>()
        .first { it.isShown && (it.text.toString() == text || it.contentDescription?.toString()?.substringBefore(',') == text) }

    private fun positive() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Harness.settle(2)
    }

    private fun Activity.shownNames() = grid().let { g -> (0 until g.adapter.count).map { (g.adapter.getItem(it) as Product).name } }

    @Test
    fun tilesSearchScannerAndWedgeAddToTheCartAndAnUnknownCodeIsReported() {
        val main = start()
        main.tap("Espresso")
        assertEquals(listOf("Espresso 1000 1000"), cart())
        val search = main.window.decorView.tree().filterIsInstance<EditText>().single()
        // A barcode typed into search and submitted adds the article it identifies.
        search.setText("5940000000017")
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertEquals(listOf("Espresso 2000 1000"), cart())
        search.setText("Brân")
        assertEquals(listOf("Brânză"), main.shownNames())
        // The scanner broadcast adds the same article a third time.
        main.sendBroadcast(Intent("com.xcheng.scanner.action.BARCODE_DECODING_BROADCAST").putExtra("EXTRA_BARCODE_DECODING_DATA", "5940000000017"))
        Harness.settle(2)
        assertEquals(listOf("Espresso 3000 1000"), cart())
        // An unknown code adds nothing, and a toast reports the code.
        main.sendBroadcast(Intent("com.xcheng.scanner.action.BARCODE_DECODING_BROADCAST").putExtra("EXTRA_BARCODE_DECODING_DATA", "123"))
        Harness.settle(2)
        assertEquals("Cod necunoscut: 123", ShadowToast.getTextOfLatestToast())
        // A wedge types the digits within milliseconds and ends with Enter.
        val now = android.os.SystemClock.uptimeMillis()
        ("5940000000017".map { KeyEvent.keyCodeFromString("KEYCODE_$it") } + KeyEvent.KEYCODE_ENTER).forEach { code ->
            main.dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0, 0, 7, 0))
            main.dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0, 0, 7, 0))
        }
        Harness.settle(2)
        assertEquals(listOf("Espresso 4000 1000"), cart())
    }

    @Test
    fun categoriesWeighedVariableAndOptionedArticlesLineEditsHoldAndCancel() {
        lateinit var milk: Product
        val main = start {
            milk = store.product(saveArticle(Article(Product(0, "Lapte", 200, 1, "Cafea"))))!!
            // The Lapte option is tied to the Lapte product, so choosing it adds a line of its
            // own; Frișcă only raises the parent's price.
            saveGroup(CatalogGroup(0, "Adaos", 1, 2, listOf(CatalogOption("Zahăr", 0), CatalogOption("Lapte", 200, productId = milk.id), CatalogOption("Frișcă", 150))))
            saveArticle(Article(Product(0, "Latte", 1200, 1, "Cafea"), groups = listOf(groups().single().id), favorite = true))
        }
        main.button("Lactate").performClick()
        assertEquals(listOf("Brânză"), main.shownNames())
        main.button("Favorite").performClick()
        assertEquals(listOf("Latte"), main.shownNames())
        main.button("Selectează categoria").performClick()
        dialogViews().filterIsInstance<GridView>().single().let { picker ->
            (0 until picker.adapter.count).map { picker.adapter.getView(it, null, picker) }.first { (it as Button).text == "Toate" }.performClick()
        }
        // Toate shows every article, including the two added here.
        assertEquals(5, main.shownNames().size)
        // Weighed: typed, then read from the scale through FiscalNet.
        main.tap("Brânză"); fillDialog("0,5")
        main.getSharedPreferences("peripherals", 0).edit().putBoolean("useScale", true).commit()
        main.tap("Brânză"); Harness.settle(10)
        assertEquals("1,25", dialogViews().filterIsInstance<EditText>().single().text.toString())
        positive()
        assertTrue(FiscalNetStandIn.events.any { it.startsWith("SCALE") })
        // A variable-price article: the typed 12,5 is the price, 1250, for one unit.
        main.tap("Serviciu"); fillDialog("12,5")
        // Options: at least one of Adaos; Lapte is a fiscal child, Frișcă is priced on the parent.
        main.tap("Latte")
        val form = ShadowDialog.getLatestDialog() as AlertDialog
        // Nothing is chosen yet, so confirming shows the Adaos check message and leaves the form
        // open for the next try.
        positive()
        assertTrue(dialogViews().any { it is TextView && it.text.toString().contains("Verifică selecția pentru Adaos") })
        ShadowDialog.getLatestDialog().dismiss()
        form.window!!.decorView.tree().filterIsInstance<CheckBox>().filter { it.text.startsWith("Lapte") || it.text.startsWith("Frișcă") }.forEach { it.isChecked = true }
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Cheese 500 + 1250 = 1750 on one line, and Latte 1200 + Frișcă 150 = 1350. Lapte follows
        // as its own 200 line.
        assertEquals(listOf("Brânză 1750 4500", "Serviciu 1000 1250", "Latte 1000 1350", "Lapte 1000 200"), cart())
        // Edit a line on the receipt page: quantity and a 10 % discount, then + and −, then remove.
        main.button("Bon curent").performClick()
        val cheese = main.window.decorView.tree().first { it.isShown && it.isClickable && it !is Button && it.tree().any { v -> v is TextView && v.text == "Brânză" } }
        cheese.performClick()
        Harness.settle(2)
        // Quantity 2 and discount 10 are stored as 2000 thousandths and 10 % as 1000.
        fillDialog("2", "10")
        assertEquals(Line(store.cart()[0].product, 2000, LineDiscount(DiscountMode.PERCENT, 1000)), store.cart()[0])
        main.button("Adaugă Serviciu").performClick()
        main.button("Scade Latte").performClick()
        // Scade on a single Latte removes it together with its Lapte line.
        assertEquals(listOf("Brânză 2000 4500", "Serviciu 2000 1250"), cart())
        main.window.decorView.tree().first { it.isShown && it.isClickable && it !is Button && it.tree().any { v -> v is TextView && v.text == "Serviciu" } }.performClick()
        Harness.settle(2)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        positive()
        assertEquals(listOf("Brânză 2000 4500"), cart())
        main.button("Suspendă bonul").performClick()
        fillDialog("Masa 4")
        val held = store.history().single()
        // 2 kg × 45 lei = 90 lei, less 10 %, gives 81 lei (8100).
        assertEquals(listOf("held", 8100L, "Masa 4"), listOf(held.state, held.amount, held.reference))
        assertEquals(emptyList<String>(), cart())
        main.tap("Espresso")
        main.button("Acțiuni rapide").performClick()
        val menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.string.ui_cancel_the_current_receipt))
        positive()
        assertEquals(emptyList<String>(), cart())
        // Cancelling stores no sale, so history still holds only the held one.
        assertEquals(listOf(held), store.history())
    }
}
