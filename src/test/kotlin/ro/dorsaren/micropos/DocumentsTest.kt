/*
 * Drives the issued-documents screen end to end under Robolectric. It makes sales through the
 * app's send path against FiscalNetStandIn, with some of them sent while it is offline so that
 * they end in the review state. It then opens DocumentsActivity from MainActivity and reads the
 * rows its ListView adapter holds. Helpers walk the decor view tree to find views, click dialog
 * buttons by their label and settle the main looper after each step. The steps run in order:
 * filters, then resuming the held receipt, then recording, recovering and resending review
 * receipts, with each result handed back to MainActivity.
 */
package ro.dorsaren.micropos

import android.app.AlertDialog
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ro.dorsaren.fiscalnet.standin.FiscalNetStandIn

/** Issued documents: listed, searched and filtered; a held receipt resumes; receipts under review are retried, recorded or recovered. */
@RunWith(RobolectricTestRunner::class)
class DocumentsTest {
    private val app = Harness.app
    /**
     * Read through app on every use rather than captured once.
     */
    private val store get() = app.store

    /**
     * Runs after the test, whether it passed or failed, and stops FiscalNetStandIn.
     */
    @After
    fun stop() = FiscalNetStandIn.stop()


    /**
     * The cast throws ClassCastException if the latest dialog is not an AlertDialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * Matches the label exactly among every view in the dialog window; first throws if no button
     * has that text.
     */
    private fun dialogButton(text: String) { dialog().window!!.decorView.tree().filterIsInstance<Button>().first { it.text == text }.performClick(); Harness.settle(2) }

    private fun waitFor(condition: () -> Boolean) {
        // Each round settles twice, sleeping 50 ms each time, so the wait lasts at most about 200
        // × 100 ms = 20 s.
        repeat(200) { if (condition()) return; Harness.settle(2) }
        // The condition is checked once more so that a timeout fails with this message.
        assertTrue("condition not reached", condition())
    }

    private fun sell(name: String) {
        val catalog = CatalogStore(store)
        // first throws if no visible product has exactly this name.
        val product = catalog.visibleProducts().first { it.name == name }
        CatalogCart.add(store, catalog.article(product), product.price, 1000, emptyList())
    }

    private fun send() {
        // Counting the history beforehand makes the wait end only once this send has added a sale
        // and nothing is active.
        val before = store.history().size
        // Pays the checkout cart with a single cash payment of 10_000, on the port saved in the
        // "fiscalnet" preferences or 65400.
        app.send(store.checkoutCart(), listOf(Payment(Tender.CASH, 10_000)), app.getSharedPreferences("fiscalnet", 0).getInt("port", 65400), "")
        waitFor { store.history().size > before && app.active == null }
    }

    /**
     * single asserts that the screen holds exactly one ListView.
     */
    private fun DocumentsActivity.list() = window.decorView.tree().filterIsInstance<ListView>().single()
    /**
     * Settles first so the adapter reflects the latest filter or search text, then returns the
     * rows in adapter order.
     */
    private fun DocumentsActivity.rows(): List<Sale> { Harness.settle(4); return list().let { l -> (0 until l.adapter.count).map { l.adapter.getItem(it) as Sale } } }
    private fun DocumentsActivity.open(sale: Sale) { list().performItemClick(null, rows().indexOf(sale), 0); Harness.settle(2) }

    /** Picks [index] from the state (0) or period (1) chooser; the menu button comes first. */
    private fun DocumentsActivity.choose(button: Int, index: Int) {
        // The index counts Buttons in depth-first tree order.
        window.decorView.tree().filterIsInstance<Button>()[button + 1].performClick()
        shadowOf(dialog()).clickOnItem(index)
    }

    private fun documents(main: MainActivity, extra: String? = null): Pair<Intent, DocumentsActivity> {
        // Without an extra, the screen is opened from the menu; with one, it is started for result
        // with that extra set to true and request code 44.
        if (extra == null) main.navigateFromMenu(R.string.ui_issued_documents)
        else main.startActivityForResult(Intent(main, DocumentsActivity::class.java).putExtra(extra, true), 44)
        // The started intent is reused to build the activity, and it is returned so results can
        // later be fed back through receiveResult.
        val intent = shadowOf(main).nextStartedActivityForResult.intent
        return intent to Harness.start(DocumentsActivity::class.java, intent)
    }

    @Test
    fun documentsAreListedFilteredResumedRetriedRecordedAndRecovered() {
        Harness.passAccessCheck(); Harness.manager(); Harness.catalogue()
        // This leaves one issued Espresso receipt and one Espresso receipt held as "Masa 2".
        sell("Espresso"); send()
        sell("Espresso"); store.hold("Masa 2")
        FiscalNetStandIn.offline = true
        // The three Brânză receipts are sent while offline and end up in review.
        repeat(3) { sell("Brânză"); send() }
        FiscalNetStandIn.offline = false
        val (issued, held) = store.history().let { all -> all.single { it.state == "issued" } to all.single { it.state == "held" } }
        // Named in the order history returns them; the review list later shows them in this same
        // order.
        val (c, b, a) = store.history().filter { it.state == "review" }
        val main = Harness.start(MainActivity::class.java)
        var (intent, docs) = documents(main)
        // The default filter lists only the issued receipt.
        assertEquals(listOf(issued), docs.rows())
        assertTrue(docs.list().tree().any { it is android.widget.TextView && it.text == "Bon nr. 1" })
        docs.choose(0, DocumentState.entries.indexOf(DocumentState.ALL))
        // ALL gives 1 issued + 1 held + 3 in review = 5.
        assertEquals(5, docs.rows().size)
        docs.window.decorView.tree().filterIsInstance<EditText>().single().setText("masa")
        // "masa" finds the receipt held as "Masa 2", so the search ignores case.
        assertEquals(listOf(held), docs.rows())
        docs.window.decorView.tree().filterIsInstance<EditText>().single().setText("")
        docs.choose(1, ReportPreset.YESTERDAY.ordinal)
        // Every sale was made today, so YESTERDAY lists none of them.
        assertEquals(emptyList<Sale>(), docs.rows())
        docs.choose(1, ReportPreset.TODAY.ordinal)
        assertEquals(5, docs.rows().size)
        // A held receipt resumes into the cart; the sales screen shows it.
        docs.open(held)
        dialogButton("Reia bonul")
        // Resuming returns result code 61, which is handed to MainActivity so it reloads the held
        // lines into the cart.
        assertEquals(61, shadowOf(docs).resultCode)
        shadowOf(main).receiveResult(intent, 61, null)
        assertEquals(listOf("Espresso"), store.cart().map { it.product.name })
        // Under review: B is recorded issued with its journal number, C recovered as a new held receipt, A sent again.
        documents(main, "showReview").let { intent = it.first; docs = it.second }
        assertEquals(listOf(c, b, a), docs.rows())
        docs.open(b)
        // Recording the receipt as issued asks for its journal number, which is stored as info.
        dialogButton("A fost emis")
        dialog().window!!.decorView.tree().filterIsInstance<EditText>().single().setText("17")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(listOf("issued", "17"), store.savedSale(b.id)!!.let { listOf(it.state, it.info) })
        docs.open(c)
        // Recovery voids C; the one row then listed carries the Brânză line.
        dialogButton("Recuperează bonul")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Harness.settle(2)
        assertEquals("void", store.savedSale(c.id)!!.state)
        assertEquals(listOf("Brânză"), docs.rows().single().let { store.lines(it.id).map { l -> l.product.name } })
        docs.choose(0, DocumentState.entries.indexOf(DocumentState.REVIEW))
        docs.open(docs.rows().single())
        dialogButton("Trimite la FiscalNet")
        // Confirming that the receipt was not issued returns code 62 with the receipt id and
        // notIssuedConfirmed set, for MainActivity to resend.
        dialogButton("Nu a fost emis, retrimite")
        val result = shadowOf(docs).resultIntent
        assertEquals(listOf(62, a.id, true), listOf(shadowOf(docs).resultCode, result.getStringExtra("receiptId"), result.getBooleanExtra("notIssuedConfirmed", false)))
        shadowOf(main).receiveResult(intent, 62, result)
        // What a passed FiscalNet check calls, before the stand-in's refusal arrives.
        FiscalNetActivity::class.java.getDeclaredMethod("cancelFiscalCheck").apply { isAccessible = true }.invoke(main)
        MainActivity::class.java.getDeclaredMethod("fiscalNetChecked", Integer::class.java).apply { isAccessible = true }.invoke(main, null)
        // Two receipts means the first Espresso sale plus the resent A.
        waitFor { FiscalNetStandIn.receipts.size == 2 && app.active == null }
        assertEquals("void", store.savedSale(a.id)!!.state)
        // The resent sale heads the history, issued with journal number "2".
        assertEquals(listOf("issued", "2"), store.history().first().let { listOf(it.state, it.info) })
    }
}
