package ro.dorsaren.micropos

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.widget.Button
import android.widget.DatePicker
import android.widget.ListView
import java.io.ByteArrayOutputStream
import java.util.Calendar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import ro.dorsaren.fiscalnet.standin.FiscalNetStandIn
import ro.dorsaren.micropos.stubs.PdfStandIn

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PdfStandIn::class])
class ReportsTest {
    private val app get() = Harness.app
    /**
     * Resolves string resource ids. It is passed as the label source to ReportLedger,
     * ReportAccumulator and ReportExport, so expected labels come from the same resources.
     */
    private val text: (Int) -> String = { app.getString(it) }
    private val meal = "Tichete de masă"
    private val today = ReportPeriod.day(System.currentTimeMillis())
    /**
     * today - 1 is an instant in the previous day, so taking its day gives yesterday; both values
     * are fixed when the test instance is built.
     */
    private val yesterday = ReportPeriod.day(today - 1)

    @After
    fun stop() = FiscalNetStandIn.stop()

    /**
     * Issues, through the stand-in, today's Latte with oat milk (+3 lei), two espressos at -10 %
     * and a no-discount bag, -10 % on the receipt, paid 10 lei in meal tickets and 30 lei cash;
     * then yesterday's half kilo of cheese paid in meal tickets.
     */
    private fun receipts() {
        Harness.passAccessCheck()
        Harness.manager()
        val catalog = CatalogStore(app.store)
        val store = app.store
        // One option group, Lapte, with a single option, Ovăz, priced 300 (3 lei). Its id is read
        // back through groups(), which must hold only this group.
        catalog.saveGroup(CatalogGroup(0, "Lapte", 0, 1, listOf(CatalogOption("Ovăz", 300))))
        val milk = catalog.groups().single().id
        // Saves an article, loads its product and turns it back into the article form that
        // CatalogCart.add takes. The !! fails the setup if the product was not stored.
        fun article(a: Article) = catalog.article(store.product(catalog.saveArticle(a))!!)
        // Checks out the current cart with the given receipt options and sends it with the
        // payments. It then waits until the app has no active dispatch, asserts the sale row ended
        // up issued, and returns the sale id so the sale can be backdated.
        fun issue(payments: List<Payment>, options: ReceiptOptions = ReceiptOptions()): String {
            val cart = store.saveOptions(store.checkoutCart(), options)
            app.send(cart, payments, 65400, "")
            until("receipt") { app.active == null }
            assertEquals("issued", store.savedSale(cart.id)!!.state)
            return cart.id
        }
        // Quantities are in thousandths, so 1000 is one Latte. At 15 lei plus the 3 lei Ovăz
        // choice, the line is 18 lei before discounts.
        CatalogCart.add(store, article(Article(Product(0, "Latte", 1500, 1, "Cafea"), groups = listOf(milk))), 1500, 1000,
            listOf(SaleChoice("Lapte", "Ovăz", 300)))
        CatalogCart.add(store, article(Article(Product(0, "Espresso", 1000, 1, "Cafea"))), 1000, 2000, emptyList())
        // Espresso line: 2 × 10 lei = 20 lei, then 10 % off (1000) leaves 18 lei.
        CatalogCart.edit(store, store.cart().single { it.product.name == "Espresso" }, 2000, LineDiscount(DiscountMode.PERCENT, 1000))
        // noDiscount keeps the 0,50 lei bag out of the receipt discount.
        CatalogCart.add(store, article(Article(Product(0, "Pungă", 50, 1, "Ambalaje"), noDiscount = true)), 50, 1000, emptyList())
        // 10 % off the 36 lei of discountable lines is 3,60, so the total is 36 − 3,60 + 0,50 =
        // 32,90. The 40 lei paid leave 7,10 change, which the reports take off cash (30 → 22,90).
        issue(listOf(Payment(4, 1000, meal), Payment(Tender.CASH, 3000)), ReceiptOptions(DiscountMode.PERCENT, 1000))
        // Weighed cheese: 500 thousandths of a kg at 45 lei/kg is 22,50 lei, paid exactly in meal
        // tickets.
        CatalogCart.add(store, article(Article(Product(0, "Brânză", 4500, 1, "Lactate"), unit = "kg", weighted = true)), 4500, 500, emptyList())
        val old = issue(listOf(Payment(4, 2250, meal)))
        // Moves the second sale to noon of yesterday (43 200 000 ms = 12 h after the day's start),
        // so period filters can tell the two days apart.
        store.writableDatabase.execSQL("UPDATE sales SET stamp=? WHERE id=?", arrayOf<Any>(yesterday + 43_200_000, old))
        assertEquals(listOf(3290L, 2250L), FiscalNetStandIn.receipts.map { it.total })
    }

    /**
     * Exactly one button must start with the label, or single throws. Matching on the prefix lets
     * a button carry more text after the label.
     */
    private fun Activity.buttonStarting(label: String) =
        window.decorView.tree().filterIsInstance<Button>().single { it.text.startsWith(label) }

    private fun ReportsActivity.rows(): List<ReportRow> {
        val list = window.decorView.tree().filterIsInstance<ListView>().single()
        // The list gets its adapter only once the report is built, so this waits for it before
        // reading. Every item must be a ReportRow.
        until("report") { list.adapter != null }
        return (0 until list.adapter.count).map { list.adapter.getItem(it) as ReportRow }
    }

    private fun ReportsActivity.summary() = texts().single { it.startsWith(getString(R.string.report_net)) }

    /**
     * Opens the kind picker from the button that shows the current kind's title, then picks the
     * item at the target kind's ordinal. This relies on the dialog listing kinds in enum order.
     */
    private fun ReportsActivity.kind(from: ReportKind, to: ReportKind) {
        buttonStarting(getString(from.title)).performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(to.ordinal)
    }

    private fun latestDialogButton(label: String): Button {
        // Lets the dialog opened by the previous click appear before it is searched.
        Harness.settle(2)
        return ShadowDialog.getLatestDialog().window!!.decorView.tree().filterIsInstance<Button>().single { it.text.startsWith(label) }
    }

    @Test
    fun everyKindOverAPresetAndACustomPeriod() {
        receipts()
        val screen = Harness.start(ReportsActivity::class.java)
        val day = ReportPeriod.shortDate(today)
        // The default period is today, so only the first receipt shows: three lines, with cash net
        // of the change.
        assertEquals(listOf(ReportRow(day, "1 bon", 3290, "3 linii", "$meal 10,00 lei · Numerar 22,90 lei")), screen.rows())
        // 4 buc counts 1 Latte, 2 Espresso and 1 bag; the cheese belongs to yesterday.
        assertEquals("Total net: 32,90 lei\nBonuri: 1\nCantități vândute: 4 buc\nPlăți pe tipuri\nNumerar: 22,90 lei\n$meal: 10,00 lei",
            screen.summary())

        // The receipt's 3,60 lei discount is split 1,80 / 1,80 over the two discountable lines.
        screen.kind(ReportKind.DAILY, ReportKind.PRODUCTS)
        // Each discounted line loses 1,80: Espresso and Latte both go from 18 to 16,20, while the
        // bag keeps its 0,50.
        assertEquals(listOf(ReportRow("Espresso", "2 buc", 1620, "1 linie"), ReportRow("Latte", "1 buc", 1620, "1 linie"),
            ReportRow("Pungă", "1 buc", 50, "1 linie")), screen.rows())
        screen.kind(ReportKind.PRODUCTS, ReportKind.ATTRIBUTES)
        // The option row carries the option's 3 lei price, counted once for the one Latte it was
        // chosen on.
        assertEquals(listOf(ReportRow("Lapte · Ovăz", "1 buc", 300, "1 produs")), screen.rows())

        screen.kind(ReportKind.ATTRIBUTES, ReportKind.CATEGORIES)
        // The period button reads Today by default; choosing the last 7 days brings yesterday's
        // cheese in.
        screen.buttonStarting(screen.getString(R.string.report_today)).performClick()
        latestDialogButton(screen.getString(R.string.report_last_7)).performClick()
        // Cafea sums Espresso and Latte (16,20 + 16,20) over two products, and weighed quantities
        // keep their kg unit.
        assertEquals(listOf(ReportRow("Cafea", "3 buc", 3240, "2 produse"), ReportRow("Lactate", "0,5 kg", 2250, "1 produs"),
            ReportRow("Ambalaje", "1 buc", 50, "1 produs")), screen.rows())
        // 32,90 + 22,50 = 55,40 over the two receipts.
        assertTrue(screen.summary(), screen.summary().startsWith("Total net: 55,40 lei\nBonuri: 2\n"))

        // Custom: yesterday only, from the calendar.
        screen.buttonStarting(screen.getString(R.string.report_last_7)).performClick()
        latestDialogButton(screen.getString(R.string.report_custom)).performClick()
        // Looked up on each call, after the From or To click has shown the date dialog.
        val picker = { ShadowDialog.getLatestDialog().window!!.decorView.tree().filterIsInstance<DatePicker>().single() }
        fun pick(end: Boolean) {
            latestDialogButton(screen.getString(if (end) R.string.report_to else R.string.report_from)).performClick()
            val at = Calendar.getInstance().apply { timeInMillis = yesterday }
            // Calendar months are 0-based, as DatePicker.updateDate expects, so the month passes
            // straight through.
            picker().updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH))
        }
        pick(end = false)
        pick(end = true)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Harness.settle(2)
        // Yesterday alone holds only the cheese sale.
        assertEquals(listOf(ReportRow("Lactate", "0,5 kg", 2250, "1 produs")), screen.rows())
        screen.kind(ReportKind.CATEGORIES, ReportKind.DAILY)
        assertEquals(listOf(ReportRow(ReportPeriod.shortDate(yesterday), "1 bon", 2250, "1 linie", "$meal 22,50 lei")), screen.rows())
        // A one-day custom period is labelled with its single date, not a range.
        assertTrue(screen.buttonStarting(ReportPeriod.shortDate(yesterday)).text == ReportPeriod.shortDate(yesterday))
    }

    @Test
    fun exportsThroughTheDocumentPicker() {
        receipts()
        val screen = Harness.start(ReportsActivity::class.java)
        screen.rows()
        screen.buttonStarting(screen.getString(R.string.report_export)).performClick()
        // Item 0 of the export choice is CSV; item 1, used below, is PDF.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        // Nothing is written yet: the app first asks the system document picker to create a file.
        val csv = shadowOf(screen).nextStartedActivityForResult.intent
        val day = ReportPeriod.shortDate(today)
        // The suggested file name is the kind title, the period label and the extension.
        assertEquals(listOf(Intent.ACTION_CREATE_DOCUMENT, "text/csv", "Vânzări zilnice $day.csv"),
            listOf(csv.action, csv.type, csv.getStringExtra(Intent.EXTRA_TITLE)))
        // The document the picker hands back, as a documents provider would give it.
        val document = Uri.parse("content://documents.test/report.csv")
        val file = ByteArrayOutputStream()
        // Output sent to this URI lands in the in-memory buffer, so the export can be read back.
        shadowOf(screen.contentResolver).registerOutputStream(document, file)
        shadowOf(screen).receiveResult(csv, Activity.RESULT_OK, Intent().setData(document))
        // Writing finishes asynchronously, and the saved toast marks its end.
        until("export") { ShadowToast.getTextOfLatestToast() == screen.getString(R.string.report_saved) }
        // The file starts with a byte order mark, then title, period and header lines before the
        // data rows. Every cell is quoted and each line ends in CRLF. The amount column uses a dot
        // and two decimals (3290 → 32.90), while text cells keep the comma format.
        assertEquals("\uFEFF\"Vânzări zilnice\"\r\n\"$day\"\r\n" +
            "\"${screen.getString(R.string.ui_name)}\",\"Cantitate\",\"${screen.getString(R.string.ui_amount_lei)}\",\"Detalii\",\"Plăți pe tipuri\"\r\n" +
            "\"$day\",\"1 bon\",\"32.90\",\"3 linii\",\"$meal 10,00 lei · Numerar 22,90 lei\"\r\n",
            file.toString(Charsets.UTF_8))
        screen.buttonStarting(screen.getString(R.string.report_export)).performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        val request = shadowOf(screen).nextStartedActivityForResult.intent
        assertEquals(listOf("application/pdf", "Vânzări zilnice $day.pdf"),
            listOf(request.type, request.getStringExtra(Intent.EXTRA_TITLE)))
        val pdf = ByteArrayOutputStream()
        shadowOf(screen.contentResolver).registerOutputStream(Uri.parse("content://documents.test/report.pdf"), pdf)
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.parse("content://documents.test/report.pdf")))
        // The PDF is awaited by its bytes rather than by a toast.
        until("pdf") { pdf.size() > 0 }
        // Helvetica's WinAnsi lacks "ă", which the stand-in writes as "?".
        assertEquals(listOf("Vânz?ri zilnice", day, "MicroPOS  ·  1", "Total net   32,90 lei     ·     Bonuri   1",
            "Cantit??i vândute   4 buc", "Numerar   22,90 lei", "Tichete de mas?   10,00 lei", day, "32,90 lei",
            "1 bon  ·  3 linii  ·  Tichete de mas? 10,00 lei · Numerar 22,90 lei"),
            PdfStandIn.texts(pdf.toByteArray()))
    }

    @Test
    fun periodsAreHalfOpenCalendarRanges() {
        // A local-time instant at the top of the hour. Calendar months are 0-based, hence m - 1,
        // and clear() zeroes the smaller fields.
        fun at(y: Int, m: Int, d: Int, h: Int = 0) = Calendar.getInstance().apply { clear(); set(y, m - 1, d, h, 0) }.timeInMillis
        // 12 March 2025 is a Wednesday, and every preset below is computed from it at 15:00.
        val wednesday = at(2025, 3, 12, 15)
        fun range(p: ReportPreset, now: Long = wednesday) = p.period(now).let { listOf(it.from, it.until) }
        // Weeks run from Monday to the next Monday (10 to 17 March), with the end exclusive.
        assertEquals(listOf(at(2025, 3, 10), at(2025, 3, 17)), range(ReportPreset.THIS_WEEK))
        // Sunday at 23:00 still belongs to the same week.
        assertEquals(listOf(at(2025, 3, 10), at(2025, 3, 17)), range(ReportPreset.THIS_WEEK, at(2025, 3, 16, 23)))
        assertEquals(listOf(at(2025, 3, 3), at(2025, 3, 10)), range(ReportPreset.LAST_WEEK))
        assertEquals(listOf(at(2025, 3, 11), at(2025, 3, 12)), range(ReportPreset.YESTERDAY))
        // Last 7 days includes today: 6 through 12 March, ending at the start of the 13th.
        assertEquals(listOf(at(2025, 3, 6), at(2025, 3, 13)), range(ReportPreset.LAST_7))
        // Last 30 days is built the same way: 18 February days (11 to 28) plus 12 March days.
        assertEquals(listOf(at(2025, 2, 11), at(2025, 3, 13)), range(ReportPreset.LAST_30))
        assertEquals(listOf(at(2025, 2, 1), at(2025, 3, 1)), range(ReportPreset.LAST_MONTH))
        assertEquals(listOf(at(2024, 1, 1), at(2025, 1, 1)), range(ReportPreset.LAST_YEAR))
        // All has no bound on either side.
        assertEquals(listOf(null, null), range(ReportPreset.ALL))
        assertEquals("12.03.2025", ReportPeriod(at(2025, 3, 12), at(2025, 3, 13)).label(text))
        // The label shows the last included day, 28.02, although the period ends at 1 March.
        assertEquals("01.02.2025 – 28.02.2025", ReportPreset.LAST_MONTH.period(wednesday).label(text))

        // A receipt stamped at the start counts, one stamped at the exclusive end does not.
        Harness.manager()
        val catalog = CatalogStore(app.store)
        val espresso = catalog.article(app.store.product(catalog.saveArticle(Article(Product(0, "Espresso", 1000, 1, "Cafea"))))!!)
        val period = ReportPeriod(at(2025, 3, 12), at(2025, 3, 13))
        // Three sales: one at the start, one a millisecond before the end and one exactly at the
        // exclusive end.
        listOf(period.from!!, period.until!! - 1, period.until!!).forEach { stamp ->
            CatalogCart.add(app.store, espresso, 1000, 1000, emptyList())
            val cart = app.store.checkoutCart()
            // Issued directly through the store's begin and finish rather than app.send, then
            // backdated as in receipts().
            app.store.finish(app.store.begin(cart, listOf(Payment(Tender.CASH, 1000))).id, "issued", "Bon")
            app.store.writableDatabase.execSQL("UPDATE sales SET stamp=? WHERE id=?", arrayOf<Any>(stamp, cart.id))
        }
        val report = ReportLedger(app.store.readableDatabase, text).report(period, ReportKind.DAILY)
        // Only the first two fall inside the period, at 10 lei each.
        assertEquals(2, report.receipts)
        assertEquals(2000L, report.net)
        // An unbounded ReportPeriod() counts all three.
        assertEquals(3, ReportLedger(app.store.readableDatabase, text).report(ReportPeriod(), ReportKind.DAILY).receipts)
    }

    @Test
    fun anOrderDiscountIsSplitOverDiscountableLinesAndTendersCoverTheNet() {
        // One unit (1000 thousandths) at the given price in category C. excluded marks a line kept
        // out of the receipt discount.
        fun line(name: String, price: Long, excluded: Boolean = false) = ReportItem(name, "C", "buc", 1000, price, excluded, emptyList())
        val report = ReportAccumulator(ReportPeriod(), ReportKind.PRODUCTS, text).apply {
            // 100 lei off three lines of 100 and a bag left out of discounts: 33 + 34 + 33.
            add(ReportReceipt("a", 1, 250, "", "", "", "", listOf(line("A", 100), line("B", 100), line("C", 100), line("Pungă", 50, true)),
                listOf("Numerar" to 300)))
            // A net above its lines books the rest as unallocated; an unpaid rest as unspecified.
            add(ReportReceipt("b", 2, 120, "", "", "", "", listOf(line("A", 100)), listOf("Card" to 100)))
        }.result()
        // A is 67 from receipt a plus 100 from b. b's 120 net exceeds its 100 of lines, so 20 is
        // unallocated. This expectation lists rows in falling amount order.
        assertEquals(listOf("A" to 167L, "C" to 67L, "B" to 66L, "Pungă" to 50L, text(R.string.report_unallocated) to 20L), report.rows.map { it.label to it.amount })
        // 250 + 120.
        assertEquals(370L, report.net)
        // Numerar paid 300 against a 250 net and is booked at 250. Card's 100 leaves 20 of b's net
        // unpaid.
        assertEquals(listOf("Numerar" to 250L, "Card" to 100L, text(R.string.report_unspecified_tender) to 20L), report.paymentTotals)
    }

    @Test
    fun csvQuotesEveryCellAndDefusesFormulas() {
        // Cells meant to trip the export: embedded quotes and a comma, a leading =, a negative
        // amount, and a leading @ followed by a newline.
        val row = ReportRow("Cafea \"Boabe\", 1kg", "=SUM(A1)", -5, "-12.50", "@cmd\nlinia 2")
        val out = ByteArrayOutputStream()
        ReportExport.csv(ReportView(ReportKind.PRODUCTS, ReportPeriod(), 0, 0, "0", emptyList(), listOf(row)), out, text)
        // Quotes are doubled, and = and @ get an apostrophe in front. The amount -5 becomes -0.05,
        // and the newline stays inside the quoted cell.
        assertEquals("\"Cafea \"\"Boabe\"\", 1kg\",\"'=SUM(A1)\",\"-0.05\",\"-12.50\",\"'@cmd\nlinia 2\"",
            out.toString(Charsets.UTF_8).trimEnd().lines().let { it.subList(3, it.size) }.joinToString("\n"))
    }
}
