/*
 * Drives checkout under Robolectric against FiscalNetStandIn, whose flags (cardDecline,
 * cardAutomatic, lastZ, licenseInvalid, offline, fail) choose FiscalNet's answer and whose
 * receipts, reports and events record what it was sent. Most tests fill a cart with start(). They
 * then either tap through CheckoutActivity or call app.send directly, poll with waitFor until the
 * store's newest sale reaches a state, and compare the sale and its payments with what
 * FiscalNetStandIn recorded. checked() and retry() reach private members by reflection to replay a
 * passed FiscalNet check. The last test calls receiptCommands directly and fixes its exact command
 * strings.
 */
package ro.dorsaren.micropos

import android.app.Activity
import android.app.AlertDialog
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import ro.dorsaren.fiscalnet.standin.FiscalNetStandIn
import ro.dorsaren.fiscalnet.standin.FiscalNetStandIn.Item

/** Checkout, fiscal receipts through FiscalNet's stand-in, card payments and failed receipts. */
@RunWith(RobolectricTestRunner::class)
class CheckoutTest {
    private val app = Harness.app
    /**
     * A getter, so each use reads app.store again instead of keeping the instance seen at
     * construction.
     */
    private val store get() = app.store
    /**
     * Mode 0 is MODE_PRIVATE; when no port was saved, 65400 is used.
     */
    private val port get() = app.getSharedPreferences("fiscalnet", 0).getInt("port", 65400)

    @After
    fun stop() = FiscalNetStandIn.stop()


    /**
     * tree() lists the decor view's hierarchy; keeping only shown views stops a hidden button with
     * the same label from being matched.
     */
    private fun Activity.shown() = window.decorView.tree().filter { it.isShown }
    /**
     * first throws when no shown button has exactly this text, so a missing or renamed label fails
     * the test at that step.
     */
    private fun Activity.button(text: String) = shown().filterIsInstance<Button>().first { it.text.toString() == text }
    private fun Activity.texts() = shown().filterIsInstance<TextView>().map { it.text.toString() }
    /**
     * Always the newest dialog; the cast fails if the latest dialog is not an AlertDialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun dialogViews() = dialog().window!!.decorView.tree()
    /**
     * Settling after the click lets the work the click queued run before the next assertion.
     */
    private fun press(which: Int = AlertDialog.BUTTON_POSITIVE) { dialog().getButton(which).performClick(); Harness.settle(2) }

    /**
     * Tries up to 200 times with Harness.settle(2) between tries, then asserts once more so a
     * timeout fails with "condition not reached".
     */
    private fun waitFor(condition: () -> Boolean) {
        repeat(200) { if (condition()) return; Harness.settle(2) }
        assertTrue("condition not reached", condition())
    }

    /** The sales screen behind a passed access check, with 2 espresso and 0,5 kg cheese (42,50 lei) in the cart. */
    private fun start(): MainActivity {
        Harness.passAccessCheck(); Harness.manager()
        val catalog = Harness.catalogue()
        catalog.visibleProducts().forEach { p ->
            if (p.name == "Espresso") CatalogCart.add(store, catalog.article(p), 1000, 2000, emptyList())
            if (p.name == "Brânză") CatalogCart.add(store, catalog.article(p), 4500, 500, emptyList())
        }
        return Harness.start(MainActivity::class.java)
    }

    /** What a passed FiscalNet check calls on [screen]. */
    private fun checked(screen: Activity) {
        // getDeclaredMethod does not see inherited members, so cancelFiscalCheck is looked up on
        // FiscalNetActivity and invoked on the subclass instance.
        FiscalNetActivity::class.java.getDeclaredMethod("cancelFiscalCheck").apply { isAccessible = true }.invoke(screen)
        // fiscalNetChecked is declared on each screen's own class; the null Integer argument is
        // what a passed check delivers.
        screen.javaClass.getDeclaredMethod("fiscalNetChecked", Integer::class.java).apply { isAccessible = true }.invoke(screen, null)
        Harness.settle(2)
    }

    /** The failure dialog's retry; with no question asked, FiscalNet's check starts and passes. */
    private fun retry(main: MainActivity) {
        // Only performs the tap; the check it starts is answered later by checked().
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs the click until the check starts, not yet the check's answer.
        val retrying = MainActivity::class.java.getDeclaredField("retryId").apply { isAccessible = true }
        // Runs at most 100 main-looper tasks, one at a time, stopping as soon as retryId is set,
        // so the check has begun but nothing has answered it.
        repeat(100) { if (retrying.get(main) == null) shadowOf(android.os.Looper.getMainLooper()).runOneTask() }
        // If the retry had asked whether the receipt was printed, this button would be in the
        // dialog.
        assertTrue(dialogViews().none { it is Button && it.text == "Nu a fost emis, retrimite" })
        checked(main)
    }

    private fun pay(checkout: Activity, amount: String, tender: String) {
        // Each character taps the keypad key with that label, so "50" taps 5 and then 0.
        amount.forEach { checkout.button(it.toString()).performClick() }
        checkout.button(tender).performClick()
    }

    /**
     * Takes history's first entry as the newest sale; every assertion on sale() depends on that
     * ordering.
     */
    private fun sale() = store.history().first()

    @Test
    fun checkoutWithDiscountFiscalCodeAndSeveralTendersIssuesWithTheCardAuthorised() {
        val main = start()
        main.openCheckout()
        // The intent MainActivity started for a result; it is reused at the end so receiveResult
        // can deliver RESULT_OK back to MainActivity.
        val intent = shadowOf(main).nextStartedActivityForResult.intent
        val checkout = Harness.start(CheckoutActivity::class.java, intent)
        fun discount(value: String, lei: Boolean) {
            checkout.button("Reducere").performClick()
            // Radio 0 is a percentage discount and radio 1 is in lei, as the two error messages
            // below show.
            dialogViews().filterIsInstance<RadioButton>()[if (lei) 1 else 0].isChecked = true
            dialogViews().filterIsInstance<EditText>().single().setText(value)
            press()
        }
        discount("101", false)
        // 101% is over 100%, so the input gets an error and the dialog stays open.
        assertEquals("Reducerea procentuală nu poate depăși 100%.", dialogViews().filterIsInstance<EditText>().single().error)
        dialog().dismiss()
        discount("42,51", true)
        // 42,51 lei is one ban over the 42,50 lei subtotal.
        assertEquals("Reducerea depășește subtotalul.", dialogViews().filterIsInstance<EditText>().single().error)
        dialog().dismiss()
        discount("100", false)
        // 100% brings the total to zero, so issuing is disabled and a notice is shown.
        assertTrue("Totalul după reducere trebuie să fie pozitiv pentru a emite bonul." in checkout.texts())
        assertFalse(checkout.button("Emite bonul").isEnabled)
        // 4,25 lei is 10% of 42,50 and leaves 38,25 lei to pay, the 3825 the receipt carries.
        discount("4,25", true)
        checkout.button("Cod fiscal").performClick()
        // With the box ticked, the typed 12345678 reaches FiscalNet as RO12345678.
        dialogViews().filterIsInstance<CheckBox>().single().isChecked = true
        dialogViews().filterIsInstance<EditText>().single().setText("12345678")
        press()
        pay(checkout, "10", "Card")
        repeat(2) { i ->
            pay(checkout, if (i == 0) "5" else "3", "Alte plăți ▾")
            val menu = ShadowPopupMenu.getLatestPopupMenu().menu
            // The item's own listener, as a tap on it runs it.
            (0 until menu.size()).map(menu::getItem).first { it.title == "Tichete de masă" }.let { it.javaClass.getMethod("invoke").invoke(it) }
        }
        // Removes the 3,00 meal-ticket payment by its content description, leaving card 10,00 and
        // tickets 5,00.
        checkout.shown().filterIsInstance<Button>().first { it.contentDescription == "Elimină plata Tichete de masă de 3,00 lei" }.performClick()
        // 38,25 − 10,00 − 5,00 = 23,25 lei still due.
        assertTrue("23,25 lei" in checkout.texts())
        pay(checkout, "50", "Numerar")
        // 50,00 cash against 23,25 due gives 26,75 lei change and 0,00 lei left to pay.
        assertTrue(listOf("Rest de dat", "26,75 lei", "0,00 lei").all { it in checkout.texts() })
        checked(checkout)
        // A passed check finishes CheckoutActivity; the receipt is then issued from MainActivity
        // once it gets the result.
        assertTrue(checkout.isFinishing)
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null)
        waitFor { sale().state == "issued" && "Bon fiscal emis. 1" in main.texts() }
        val receipt = FiscalNetStandIn.receipts.single()
        // Each line amount is price × quantity / 1000: cheese 4500 × 500 gives 2250 and espresso
        // 1000 × 2000 gives 2000. Cheese is listed first here even though it was added second.
        assertEquals(listOf(Item("Brânză", 4500, 500, "kg", 2, 1, 2250), Item("Espresso", 1000, 2000, "buc", 1, 1, 2000)), receipt.items)
        // Total 4250 − 425 = 3825; payments 1000 + 500 + 5000 = 6500, so change is 6500 − 3825 =
        // 2675.
        assertEquals(listOf("RO12345678", 425L, 3825L, 2675L, "card-checkout/issue"), listOf(receipt.fiscalCode, receipt.discount, receipt.total, receipt.change, receipt.route))
        // Payments go out as tender code and amount: 2 for card, 4 for meal tickets, 1 for cash.
        assertEquals(listOf(2 to 1000L, 4 to 500L, 1 to 5000L), receipt.payments)
        // Only the card's 10,00 lei share is authorised, not the whole total.
        assertTrue("card-authorize:${sale().id}:1000:approved" in FiscalNetStandIn.events)
        assertEquals(listOf("issued", "1", 3825L), listOf(sale().state, sale().info, sale().amount))
        assertEquals(listOf(Payment(2, 1000, "Card"), Payment(4, 500, "Tichete de masă"), Payment(1, 5000, "Numerar")), store.payments(sale().id))
    }

    /** A declined card leaves the sale not started, so it is retried under a new job without the question; automatic mode issues through FiscalNet's window. */
    @Test
    fun aDeclinedCardIsRetriedWithoutTheQuestionAndAutomaticModeIssues() {
        val main = start()
        // Makes FiscalNetStandIn decline the card.
        FiscalNetStandIn.cardDecline = true
        // The whole 42,50 lei is paid by card.
        app.send(store.checkoutCart(), listOf(Payment(Tender.CARD, 4250)), port, "")
        waitFor { sale().state == "review" }
        val declined = sale().id
        // A declined card means the receipt never started, the next attempt does not reuse this
        // card job, and the card stage is recorded as "declined".
        assertEquals(listOf(true, false, "declined"), listOf(store.receiptNotStarted(declined), store.usesSameCardJob(declined), store.cardStage(declined)))
        assertTrue("card-authorize:$declined:4250:declined" in FiscalNetStandIn.events)
        // The failure dialog's retry goes straight to the FiscalNet check: no "was it printed?" review.
        assertTrue(dialogViews().any { it is TextView && it.text.toString().startsWith("Card refuzat de bancă") })
        FiscalNetStandIn.cardDecline = false
        // Automatic mode sends the retry through FiscalNet's card window, checked below by the
        // card-checkout/automatic route.
        FiscalNetStandIn.cardAutomatic = true
        retry(main)
        // openStarted is called on every poll so FiscalNet's window opens once the retry has
        // started it.
        waitFor { FiscalNetStandIn.openStarted(main); FiscalNetStandIn.receipts.isNotEmpty() && app.active == null }
        val retried = sale()
        assertEquals(listOf("issued", "1"), listOf(retried.state, retried.info))
        // The declined sale is voided and the retry becomes a new sale, so two ids are involved.
        assertEquals("void", store.savedSale(declined)!!.state)
        assertEquals("card-checkout/automatic", FiscalNetStandIn.receipts.single().route)
        assertTrue(FiscalNetStandIn.events.any { it.startsWith("card-window:${retried.id}:") })
    }

    /** A Z due after 24 h: the failure dialog issues the Z, then its retry issues the receipt. */
    @Test
    fun aReceiptRefusedForAMissingZIssuesAfterTheZFromTheFailureDialog() {
        val main = start()
        // Sets the last Z to 25 h ago, one hour past the 24 h limit.
        FiscalNetStandIn.lastZ = System.currentTimeMillis() - 25 * 3_600_000L
        // 50,00 cash against 42,50 lei, so cash overpays here.
        app.send(store.checkoutCart(), listOf(Payment(Tender.CASH, 5000)), port, "")
        waitFor { sale().state == "review" && ShadowDialog.getLatestDialog()?.isShowing == true }
        val id = sale().id
        assertTrue(store.needsReportZ(id))
        dialogViews().filterIsInstance<Button>().first { it.text == "Emite raportul Z" }.performClick()
        // Waits until a Z report was made, the sale no longer needs a Z and no job is active,
        // before retrying.
        waitFor { FiscalNetStandIn.reports.any { it.kind == "Z" } && !store.needsReportZ(id) && app.active == null }
        retry(main)
        waitFor { FiscalNetStandIn.receipts.isNotEmpty() && app.active == null }
        assertEquals(listOf("issued", "1"), listOf(sale().state, sale().info))
        // The payment is recorded as the 50,00 handed over, not the 42,50 due.
        assertEquals(listOf(1 to 5000L), FiscalNetStandIn.receipts.single().payments)
    }

    /** How FiscalNet's refusals are recorded and shown: licence → rejected, no answer → review, paper out → its picture and the question. */
    @Test
    fun refusalsAreRecordedAsRejectedOrReviewAndPaperOutShowsItsPicture() {
        val main = start()
        // An invalid licence makes the sale "rejected", not "review".
        FiscalNetStandIn.licenseInvalid = true
        app.send(store.checkoutCart(), listOf(Payment(Tender.CASH, 4250)), port, "")
        waitFor { sale().state == "rejected" && ShadowDialog.getLatestDialog()?.isShowing == true }
        // Dismisses the failure dialog without retrying.
        press(AlertDialog.BUTTON_NEGATIVE)
        FiscalNetStandIn.licenseInvalid = false
        FiscalNetStandIn.offline = true
        // Recovers the unissued sale and resumes the resulting held sale, so the cart is full
        // again for the next send.
        store.recoverUnissued(sale().id); store.resume(store.history().first { it.state == "held" }.id)
        app.send(store.checkoutCart(), listOf(Payment(Tender.CASH, 4250)), port, "")
        // With FiscalNet offline there is no answer, so the sale goes to review.
        waitFor { sale().state == "review" && app.active == null }
        press(AlertDialog.BUTTON_NEGATIVE)
        FiscalNetStandIn.offline = false
        // FiscalNetStandIn fails with "Paper out", which the app shows as "Lipsă hârtie" with its
        // picture.
        FiscalNetStandIn.fail = "Paper out"
        store.recoverUnissued(sale().id); store.resume(store.history().first { it.state == "held" }.id)
        app.send(store.checkoutCart(), listOf(Payment(Tender.CASH, 4250)), port, "")
        waitFor { sale().state == "review" && app.active == null }
        assertTrue(dialogViews().any { it is ImageView && it.tag == "paperReplacementIcon" })
        assertTrue(dialogViews().any { it is TextView && it.text == "Lipsă hârtie" })
        // The receipt was started, so the retry asks whether it was printed.
        press()
        assertTrue(dialogViews().any { it is Button && it.text == "Nu a fost emis, retrimite" })
        assertTrue(FiscalNetStandIn.receipts.isEmpty())
        // Apart from held sales, history reads newest first: the paper-out sale under review, then
        // the two earlier sales, both void.
        assertEquals(listOf("review", "void", "void"), store.history().map { it.state }.filter { it != "held" })
    }

    /** The commands a receipt sends: line and receipt discounts (% and lei), excluded lines after ST, fiscal children and text choices, payments. */
    @Test
    fun receiptCommandsCarryDiscountsChildrenAndPayments() {
        // A fixed job id, so the first command can be compared exactly.
        val id = "0b6f1f3e-7c1a-4e5b-9a57-3f2a4c6d8e90"
        // The attribute with productId 0 becomes a text line (TL^>Fără zahăr), while Lapte,
        // productId 5, is sold through the child product whose parent is 1.
        val coffee = Product(1, "Cafea", 1000, 1, "", lineId = 1, attributes = """[{"group":"G","name":"Fără zahăr","price":0,"productId":0},{"group":"G","name":"Lapte","price":200,"productId":5}]""")
        val milk = Product(5, "Lapte", 200, 1, "", lineId = 2, parent = 1)
        val bag = Product(6, "Pungă", 50, 1, "", excluded = true, lineId = 3)
        // Coffee is 2 × 10,00 = 20,00 lei with a 10% line discount (1000 in hundredths of a
        // percent), so it becomes 18,00 lei. Milk is 2 × 2,00 = 4,00 lei, and the excluded bag is
        // 0,50 lei.
        val lines = listOf(Line(coffee, 2000, LineDiscount(DiscountMode.PERCENT, 1000)), Line(milk, 2000), Line(bag, 1000))
        // Coffee and milk give 22,00 lei before ST. The receipt's 2,20 lei value discount (DV^220)
        // applies to them. The excluded bag is sold after ST and so is not discounted. Total: 1980
        // + 50 = 2030, covered by card 1000 and cash 2000.
        assertEquals(listOf("JOBID^$id", "CF^RO123", "S^Cafea^1000^2000^buc^1^1", "DP^1000", "TL^>Fără zahăr", "S^>Lapte^200^2000^buc^1^1",
            "ST^", "DV^220", "S^Pungă^50^1000^buc^1^1", "P^2^1000", "P^1^2000"),
            receiptCommands(id, lines, listOf(Payment(Tender.CARD, 1000), Payment(Tender.CASH, 2000)), ReceiptOptions(DiscountMode.VALUE, 220, "RO123")))
        // drop(5) skips JOBID and the four coffee and milk lines, since there is no CF without a
        // fiscal code. A 50% receipt discount (DP^5000) halves 2200 to 1100, plus the bag's 50
        // makes the exact 1150 paid.
        assertEquals(listOf("ST^", "DP^5000", "S^Pungă^50^1000^buc^1^1", "P^1^1150"),
            receiptCommands(id, lines, listOf(Payment(Tender.CASH, 1150)), ReceiptOptions(DiscountMode.PERCENT, 5000)).drop(5))
        // Only cash overpays; a payment after the balance is settled, a short payment or a non-positive total are refused.
        listOf(listOf(Payment(Tender.CARD, 2331)), listOf(Payment(Tender.CASH, 2330), Payment(Tender.CARD, 1)), listOf(Payment(Tender.CASH, 2249))).forEach {
            assertTrue(runCatching { receiptCommands(id, lines, it) }.isFailure)
        }
        // Coffee and milk alone at 100% (10_000) bring the total to zero, which is refused.
        assertTrue(runCatching { receiptCommands(id, lines.take(2), listOf(Payment(Tender.CASH, 50)), ReceiptOptions(DiscountMode.PERCENT, 10_000)) }.isFailure)
        // Cash alone may exceed the 2250 total, here to 9999.
        assertEquals("P^1^9999", receiptCommands(id, lines, listOf(Payment(Tender.CASH, 9999))).last())
    }
}
