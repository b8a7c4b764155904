/*
 * Tests MicroPOSCloud under Robolectric against CloudStandIn, which keeps terminals, receipts,
 * commands, uploads and a log of requests, can fail chosen routes, and lets tests accept enrolment
 * or publish catalogues. CloudTest enrols the terminal, then drives each job through retry() or
 * idle() and polls with waitFor until a status string or CloudStandIn's records show the expected
 * outcome. FiscalNetStandIn answers the receipts and reports these jobs need. CloudRulesTest
 * checks rules directly: CloudCatalogData.apply's checks, the receipt and catalogue retry delays,
 * and MicroPosCommandPump's phases. The pump is given lambdas for the cloud call, FiscalNet, the
 * open-receipt check and the clock.
 */
package ro.dorsaren.micropos

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowProcess
import ro.dorsaren.fiscalnet.standin.FiscalNetStandIn
import ro.dorsaren.micropos.stubs.CloudStandIn
import ro.dorsaren.micropos.stubs.HttpsHost

/** MicroPOSCloud: enrolment, receipt and catalogue sync, realtime, remote commands, fiscal documents. */
@RunWith(RobolectricTestRunner::class)
class CloudTest {
    /**
     * Shared with the other test classes through Harness; store is re-read on each use.
     */
    private val app = Harness.app
    private val store get() = app.store

    /**
     * Each test starts CloudStandIn and runs Harness.manager() before its own steps.
     */
    @Before
    fun cloud() { CloudStandIn.start(); Harness.manager() }

    /**
     * Both FiscalNetStandIn and HttpsHost are stopped even when a test fails.
     */
    @After
    fun stop() { FiscalNetStandIn.stop(); HttpsHost.stop() }

    /**
     * Unlike shown(), this also finds hidden buttons, so their visibility and enabled state can be
     * asserted.
     */
    private fun Activity.button(text: String) = window.decorView.tree().filterIsInstance<Button>().first { it.text.toString() == text }
    /**
     * Shown non-button texts joined with newlines, so a test can look for two adjacent texts such
     * as "Casa 1\nSolicitare în așteptare".
     */
    private fun Activity.shown() = window.decorView.tree().filterIsInstance<TextView>().filter { it !is Button && it.isShown }
        .joinToString("\n") { it.text }
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * A wall-clock deadline, 5 s by default; each loop asserts the deadline has not passed, then
     * settles.
     */
    private fun waitFor(seconds: Int = 5, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!condition()) { assertTrue("condition not reached", System.currentTimeMillis() < end); Harness.settle(2) }
    }
    /** One refresh tick of the cloud screens. */
    private fun tick() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))

    /** What a fresh process has: the singleton's periodic work not yet started (earlier tests started it for their app). */
    private fun fresh(worker: Any) = worker.javaClass.getDeclaredField("started").run { isAccessible = true; setBoolean(null, false) }

    private fun enrol() {
        // Enrols with CUI 12345678 as terminal "Casa 1".
        CloudEquipment.requestEnrollment(app, CloudStandIn.ORIGIN, "12345678", "Casa 1")
        waitFor { CloudStandIn.terminals.isNotEmpty() }
        // The request has to exist in CloudStandIn before it can be accepted; retry then fetches
        // the acceptance.
        CloudStandIn.accept()
        CloudEquipment.retry(app)
        waitFor { CloudEquipment.confirmed(app) }
    }

    private fun sell(name: String) {
        val product = store.products().first { it.name == name }
        // One unit (1000 thousandths) at the product's own price.
        CatalogCart.add(store, CatalogStore(store).article(product), product.price, 1000, emptyList())
        // Exact cash payment, sent on FiscalNetStandIn's port.
        app.send(store.checkoutCart(), listOf(Payment(Tender.CASH, product.price)), FiscalNetStandIn.port, "")
        // app.active goes back to null once the send has finished.
        waitFor { app.active == null }
    }

    /**
     * An article with every field the catalogue document carries; a non-empty image names the
     * image's hash.
     */
    private fun article(id: Long, name: String, price: Long, image: String = "") = JSONObject().put("id", id).put("name", name)
        .put("price", price).put("vat", 1).put("categoryId", 0).put("sku", "").put("barcode", "").put("description", "")
        .put("unit", "buc").put("variable", false).put("weighted", false).put("packaging", false).put("packageId", 0)
        .put("factor", 1).put("groups", JSONArray()).put("imageHash", image).put("imageUrl", "").put("visible", true)
        .put("favorite", false).put("position", 0).put("noDiscount", false)

    /** A small catalogue as the Cloud's admin writes it. */
    private fun document(vararg articles: JSONObject, onShift: Boolean = true, pin: String = "") = JSONObject().put("schema", 1)
        .put("company", JSONObject().put("name", "Cafeneaua Test SRL").put("cui", "12345678").put("address", "Brașov").put("vatPayer", true))
        .put("categories", JSONArray()).put("units", JSONArray().put("buc"))
        .put("taxes", JSONArray().put(JSONObject().put("code", 1).put("rate", 2100)))
        .put("tenders", JSONArray().put(JSONObject().put("code", 1).put("name", "Numerar").put("mapping", "").put("enabled", true).put("protocol", false)))
        .put("groups", JSONArray()).put("articles", JSONArray(articles.toList().ifEmpty { listOf(article(1, "Ceai", 800)) }))
        .put("operators", JSONArray().put(JSONObject().put("id", 7).put("name", "Ana Pop").put("manager", true)
            .put("position", "Administrator").put("onShift", onShift).put("pinVerifier", pin)))

    @Test
    fun aManagerRequestsEnrolmentWhichTheAdminAcceptsAndVerifyChecksEverySync() {
        val screen = Harness.start(CloudActivity::class.java)
        // Before enrolment the screen shows "Terminal independent".
        assertTrue(screen.shown().contains("Terminal independent"))
        screen.button("Solicită înrolarea").performClick()
        val fields = dialog().window!!.decorView.tree().filterIsInstance<EditText>()
        // Destructures the dialog's first two fields as CUI and terminal name.
        val (cui, name) = fields
        // The CUI is prefilled with the company's 12345678.
        assertEquals("12345678", cui.text.toString())
        // "1" gets the message asking for the CUI; 87654321 is refused because it does not match
        // the terminal's configured company.
        for ((tax, terminal, error) in listOf(Triple("1", "Casa 1", "Introdu CUI-ul firmei."),
            Triple("87654321", "Casa 1", "CUI-ul trebuie să corespundă firmei configurate pe terminal."))) {
            cui.setText(tax); name.setText(terminal)
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            assertEquals(error, cui.error?.toString())
        }
        // A name of only a space is refused as empty, and the dialog stays open.
        cui.setText("12345678"); name.setText(" ")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("Introdu denumirea terminalului.", name.error?.toString())
        assertTrue(dialog().isShowing)
        name.setText("Casa 1")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // A valid request closes the dialog.
        assertFalse(dialog().isShowing)
        waitFor { CloudStandIn.terminals.isNotEmpty() }
        val terminal = CloudStandIn.terminals.single()
        // The terminal reaches CloudStandIn as pending, with the CUI and name typed.
        assertEquals(listOf("12345678", "Casa 1", "pending"), listOf(terminal.taxNumber, terminal.name, terminal.status))
        // The screen shows the request only after its next refresh.
        tick()
        assertTrue(screen.shown(), screen.shown().contains("Casa 1\nSolicitare în așteptare"))
        CloudStandIn.accept()
        // Checking the request after acceptance confirms the enrolment.
        screen.button("Verifică solicitarea").performClick()
        waitFor { CloudEquipment.confirmed(app) }
        tick()
        assertTrue(screen.shown(), screen.shown().contains("Casa 1\nTerminal asociat"))
        screen.button("Verifică sincronizarea").performClick()
        // Receipts keep the 15–30 s wait of their last round; the catalogue is checked at once.
        waitFor { tick(); screen.shown().contains("Cloud fără catalog publicat. Poți importa explicit datele locale.") }
        // The catalogue check asked for the manifest at once.
        assertTrue("GET catalog/manifest" in CloudStandIn.requests)
    }

    @Test
    fun issuedReceiptsArePutOnceEachWithLinesAndPaymentsAndAnOutageWaitsForItsBackoff() {
        Harness.passAccessCheck(); Harness.catalogue(); enrol()
        // Two exact-cash sales of one espresso each, both issued by FiscalNetStandIn.
        sell("Espresso"); sell("Espresso")
        assertEquals(2, FiscalNetStandIn.receipts.size)
        MicroPosReceiptSync.retry(app)
        // Both receipts reach CloudStandIn and the status reads synced.
        waitFor { CloudStandIn.receipts.size == 2 && MicroPosReceiptSync.status == "Bonuri · sincronizate." }
        // Each receipt id maps to the list of versions put; single() means exactly one.
        val first = CloudStandIn.receipts.values.first().single()
        assertEquals(listOf("issued", 1000L), listOf(first.getString("state"), first.getLong("totalMinor")))
        // quantityMilli 1000 is one unit; amountMinor 1000 is 10,00 lei.
        assertEquals("Espresso 1000 1000", first.getJSONArray("lines").getJSONObject(0).let {
            "${it.getString("name")} ${it.getInt("quantityMilli")} ${it.getLong("amountMinor")}" })
        assertEquals("Numerar 1000", first.getJSONArray("payments").getJSONObject(0).let { "${it.getString("name")} ${it.getLong("amountMinor")}" })
        // The issued receipt carries FiscalNet's confirmation.
        assertTrue(first.getString("fiscalConfirmation").isNotEmpty())
        // An outage: the PUT waits 5 s (first failure) plus 1–5 s, and a retry meanwhile sends nothing.
        CloudStandIn.fail("PUT receipts/", 503)
        sell("Espresso")
        val timing = app.getSharedPreferences("micropos-receipt-timing", Context.MODE_PRIVATE)
        timing.edit().putLong("next", 0).commit() // the 15–30 s after a good round have passed
        MicroPosReceiptSync.retry(app)
        waitFor { MicroPosReceiptSync.status == "Bonuri · sincronizare în așteptare. Reîncerc automat." }
        // The next attempt is 5 s plus 1–5 s away, so 6–10 s; the lower bound of 4 s leaves room
        // for time already spent.
        assertTrue(timing.getLong("next", 0) - System.currentTimeMillis() in 4_000..10_000)
        val puts = { CloudStandIn.requests.count { it.startsWith("PUT receipts/") } }
        val calls = puts()
        // A retry during the backoff must not send another PUT.
        MicroPosReceiptSync.retry(app); Harness.settle(10)
        assertEquals(calls, puts())
        CloudStandIn.heal()
        // Clears the wait again so the retry runs at once after heal().
        timing.edit().putLong("next", 0).commit()
        MicroPosReceiptSync.retry(app)
        waitFor { CloudStandIn.receipts.size == 3 }
        // The third receipt arrives and none of the three was put twice.
        assertTrue(CloudStandIn.receipts.values.all { it.size == 1 })
    }

    @Test
    fun theInitialImportIsPublishedAndComesBackInChunksWithImagesAppliedOnlyOnceTheReceiptCloses() {
        Harness.passAccessCheck()
        // 3000 bytes of image data for Ceai, compared byte for byte after the round trip.
        val photo = ByteArray(3000) { (it % 251).toByte() }
        Harness.catalogue().saveArticle(Article(Product(0, "Ceai", 800, 1, "Cafea")), photo)
        enrol()
        val screen = Harness.start(CloudActivity::class.java)
        screen.button("Verifică sincronizarea").performClick()
        // The import button becomes enabled once a sync has found no published catalogue.
        waitFor { tick(); screen.button("Import inițial Android → Cloud").isEnabled }
        screen.button("Import inițial Android → Cloud").performClick()
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { CloudStandIn.bootstrap != null }
        // The bootstrap carries the four local articles, names sorted for comparison.
        assertEquals(listOf("Brânză", "Ceai", "Espresso", "Serviciu"), CloudStandIn.bootstrap!!.getJSONArray("articles")
            .let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("name") }.sorted() })
        // Exactly one image, Ceai's, is uploaded with the bootstrap.
        assertEquals(1, CloudStandIn.requests.count { it.startsWith("PUT catalog/bootstrap/images/") })
        // The admin publishes it with a new price, a new article with its own image and enough articles for two chunks.
        val published = JSONObject(CloudStandIn.bootstrap.toString())
        val articles = published.getJSONArray("articles")
        (0 until articles.length()).map(articles::getJSONObject).first { it.getString("name") == "Espresso" }.put("price", 1200)
        val leaf = ByteArray(2000) { (it % 13).toByte() }
        articles.put(article(500, "Matcha", 1500, CloudCatalogData.hash(leaf)))
        // 900 more articles make the published catalogue large enough for two chunks.
        repeat(900) { articles.put(article(1000L + it, "Articol $it", 100L + it)) }
        CloudStandIn.publish(published, mapOf("leaf" to leaf))
        // An open receipt with Ceai, which must hold back applying the new catalogue.
        CatalogCart.add(store, CatalogStore(store).article(store.products().first { it.name == "Ceai" }), 800, 1000, emptyList())
        CloudCatalogSync.retry(app)
        // Downloaded but waiting for the receipt to close.
        waitFor(10) { CloudCatalogSync.status == "Catalog descărcat. Va fi aplicat după închiderea bonului curent." }
        // Revision 0 shows nothing was applied yet.
        assertEquals(0L, CloudCatalogData.version(store).revision)
        // Version 1 came down in two chunks.
        assertEquals(2, CloudStandIn.requests.count { it.startsWith("GET catalog/versions/1/chunks/") })
        // Only Matcha's image is fetched; Ceai's image is not requested.
        assertEquals(listOf("GET catalog/images/${CloudCatalogData.hash(leaf)}"), CloudStandIn.requests.filter { it.startsWith("GET catalog/images/") })
        store.cancelCart()
        // With the cart cancelled, idle lets the downloaded catalogue be applied.
        CloudCatalogSync.idle(app)
        waitFor(10) { CloudStandIn.applied.isNotEmpty() }
        val version = CloudCatalogData.version(store)
        // The local version becomes revision 1 with the hash that was acknowledged as applied.
        assertEquals(listOf(1L, CloudStandIn.applied.single().getString("hash")), listOf(version.revision, version.hash))
        // Espresso takes the published 12,00 lei.
        assertEquals(1200L, store.products().single { it.name == "Espresso" }.price)
        // Ceai keeps its local photo and Matcha gets the downloaded image.
        assertEquals(photo.toList(), CatalogStore(store).image(store.products().single { it.name == "Ceai" }.id)!!.toList())
        assertEquals(leaf.toList(), CatalogStore(store).image(store.products().single { it.name == "Matcha" }.id)!!.toList())
        // The local operator became the Cloud's one: signed out. The catalogue is managed now.
        assertNull(app.operatorId)
        // Signs in the Cloud's manager before checking what a managed catalogue allows.
        app.operatorId = app.operators.list().single { it.manager }.id
        assertTrue(CatalogAuthority.managed(app))
        // The admin catalogue screen finishes at once on a managed catalogue.
        assertTrue(Harness.start(AdminCatalogActivity::class.java).isFinishing)
        // Local article edits are refused with CatalogAuthority.message.
        val refused = runCatching { CatalogStore(store).saveArticle(Article(Product(0, "Apă", 500, 1, ""))) }.exceptionOrNull()
        assertEquals(CatalogAuthority.message, refused?.message)
    }

    @Test
    fun theHubTriggersCatalogueSyncAndCommandsAndReconnectsAfterAnOutage() {
        Harness.passAccessCheck(); enrol()
        // Clears the static started flag first, so start() really starts here.
        fresh(CloudCatalogRealtime); CloudCatalogRealtime.start(app)
        waitFor { CloudCatalogRealtime.connected }
        // Publishing reaches the terminal through the hub, with no call to retry().
        CloudStandIn.publish(document())
        waitFor { CloudCatalogData.version(store).revision == 1L }
        assertEquals(listOf("Ceai"), store.products().map { it.name })
        // A queued command gets exactly one result through the hub.
        val read = CloudStandIn.queue("ReadSettings")
        waitFor { CloudStandIn.commands.single { it.id == read }.results == 1 }
        // While the hub is down the connection drops; afterwards it must come back within 15 s.
        CloudStandIn.hubDown = true
        waitFor { !CloudCatalogRealtime.connected }
        CloudStandIn.hubDown = false
        waitFor(15) { CloudCatalogRealtime.connected }
    }

    @Test
    fun remoteCommandsRunOnceReportTextAndResultAndAnExpiredOneIsNotRun() {
        Harness.passAccessCheck(); enrol()
        // Sets the process id that RestartMicroPos must later kill.
        ShadowProcess.setPid(4242)
        // Makes one Z report, which ReadZOriginal then returns.
        app.runAmef(R.string.amef_title, "Z")
        waitFor { FiscalNetStandIn.reports.size == 1 && app.active == null }
        val read = CloudStandIn.queue("ReadZOriginal", extra = JSONObject().put("reportJson", JSONObject().put("First", 1).toString()))
        val restart = CloudStandIn.queue("RestartFiscalNet")
        // Expired one second ago.
        val expired = CloudStandIn.queue("XReport", expiresInMillis = -1_000)
        val close = CloudStandIn.queue("CloseFiscalNet")
        val again = CloudStandIn.queue("RestartMicroPos")
        MicroPosRemoteCommands.retry(app)
        // Four of the five commands get a result; the expired one does not.
        waitFor(10) { CloudStandIn.commands.count { it.results == 1 } == 4 }
        val byId = CloudStandIn.commands.associateBy { it.id }
        // ReadZOriginal returns the Z report's own text.
        assertEquals(FiscalNetStandIn.reports.single().text, byId.getValue(read).text)
        assertEquals(listOf(true, true, true, true), listOf(read, restart, close, again).map { byId.getValue(it).result!!.getBoolean("success") })
        // FiscalNet sees the restart and then the close, in queue order.
        assertEquals(listOf("restart", "close"), FiscalNetStandIn.events.filter { it == "restart" || it == "close" })
        // The expired command was started once and got no result, and no X report was made.
        assertEquals(listOf(1, 0, null), byId.getValue(expired).let { listOf(it.starts, it.results, it.result) })
        assertTrue(FiscalNetStandIn.reports.none { it.kind == "X" })
        // Acknowledged once: another round posts nothing more.
        MicroPosRemoteCommands.retry(app); Harness.settle(10)
        // No command was started twice or answered more than once.
        assertTrue(CloudStandIn.commands.all { it.starts == 1 && it.results <= 1 })
        // RestartMicroPos: MicroPosRestartActivity, in its own process, ends this one and starts MainActivity.
        val intent = generateSequence { shadowOf(app).nextStartedActivity }
            .first { it.component?.className == MicroPosRestartActivity::class.java.name }
        val previous = intent.getIntExtra("previousPid", -1)
        // The helper is told the pid of the process to end.
        assertEquals(4242, previous)
        ShadowProcess.setPid(4243) // the helper's own process
        val helper = Harness.start(MicroPosRestartActivity::class.java, intent)
        // Starting the helper kills the previous process.
        assertTrue(ShadowProcess.wasKilled(previous))
        // After 400 ms the helper starts MainActivity and finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertEquals(MainActivity::class.java.name, shadowOf(helper).nextStartedActivity.component?.className)
        assertTrue(helper.isFinishing)
    }

    @Test
    fun closeMicroPosIsRefusedOverAnOpenReceiptAndOtherwiseEndsTheProcess() {
        Harness.passAccessCheck(); enrol()
        ShadowProcess.setPid(4242)
        Harness.catalogue()
        val espresso = store.products().first { it.name == "Espresso" }
        // One espresso in the cart leaves a receipt open.
        CatalogCart.add(store, CatalogStore(store).article(espresso), espresso.price, 1000, emptyList())
        // Queues CloseMicroPos, runs a command round and returns the result posted for that
        // command.
        fun close(): JSONObject {
            val id = CloudStandIn.queue("CloseMicroPos")
            MicroPosRemoteCommands.retry(app)
            waitFor(10) { CloudStandIn.commands.single { it.id == id }.results == 1 }
            return CloudStandIn.commands.single { it.id == id }.result!!
        }
        // With a receipt open the command fails with this message and the process stays alive.
        assertEquals(listOf(false, "Există un bon în curs pe MicroPOS. Închide bonul înainte de această operațiune."),
            close().let { listOf(it.getBoolean("success"), it.getString("message")) })
        assertFalse(ShadowProcess.wasKilled(4242))
        store.cancelCart()
        // Once the cart is cancelled, the command succeeds and process 4242 is killed.
        assertTrue(close().getBoolean("success"))
        waitFor { ShadowProcess.wasKilled(4242) }
    }

    @Test
    fun zReportsAnafExportsAndZNoticesReachTheCloudWithTheOriginalZText() {
        Harness.passAccessCheck(); enrol()
        // The first Z is made without Z notices, the second with them.
        app.runAmef(R.string.amef_title, "Z")
        waitFor { app.active == null && FiscalNetStandIn.reports.size == 1 }
        FiscalNetStandIn.zNotices = true
        app.runAmef(R.string.amef_title, "Z")
        waitFor { app.active == null && FiscalNetStandIn.reports.size == 2 }
        val today = java.time.LocalDate.now().toString()
        // An ANAF export for today only.
        CloudStandIn.queue("ExportAnaf", extra = JSONObject().put("from", today).put("to", today))
        MicroPosRemoteCommands.retry(app)
        waitFor { CloudStandIn.commands.single().results == 1 }
        // Retries document sync on every pass until both Z reports and the export are uploaded and
        // confirmed, and both Z texts arrived.
        waitFor(15) {
            MicroPosDocumentSync.retry(app); Harness.settle(4)
            CloudStandIn.uploads.size == 3 && CloudStandIn.zTexts.size == 2 &&
                MicroPosDocumentSync.status == "Confirmate: 3 · În așteptare: 0 · De verificat: 0"
        }
        // Z uploads keyed by report number, to match reports 1 and 2.
        val z = CloudStandIn.uploads.filter { it.path == "z-report" }.associateBy { it.fields["reportNumber"] }
        // Each uploaded Z file holds its report's text exactly.
        assertEquals(FiscalNetStandIn.reports.map { it.text }, listOf(z.getValue("1"), z.getValue("2")).map { String(it.file) })
        assertTrue("RF:1:2..2:true" in FiscalNetStandIn.events)
        val export = CloudStandIn.uploads.single { it.path == "anaf-export" }
        // The export covers the requested dates.
        assertEquals(listOf(today, today), listOf(export.fields["from"], export.fields["to"]))
        // The Z notices carry the same texts as the reports.
        assertEquals(FiscalNetStandIn.reports.map { it.text }.toSet(), CloudStandIn.zTexts.map { it.getString("text") }.toSet())
    }

    @Test
    fun theSynchronisationsScreenShowsStatusSyncsNowAndPagesItsHistory() {
        enrol()
        CloudCatalogSync.retry(app)
        // The first sync binds the tenant and catalogue that later versions must match.
        waitFor { CloudCatalogData.version(store).tenant.isNotEmpty() }
        // Fifty earlier syncs of the same catalogue.
        val bound = CloudCatalogData.version(store)
        for (revision in 1L..50L) {
            val envelope = JSONObject().put("schema", 1).put("tenantId", bound.tenant).put("catalogId", bound.catalog)
                .put("revision", revision).put("document", document())
            // "%064x" writes the revision as 64 hex digits, giving each version a distinct
            // well-formed hash.
            CloudCatalogData.apply(store, envelope, bound.copy(revision = revision, hash = "%064x".format(revision)), emptyMap())
        }
        // 51 publishes, so the Cloud is at revision 51 while the terminal holds 50.
        repeat(51) { CloudStandIn.publish(document(article(1, "Ceai", 900))) }
        app.operatorId = app.operators.list().single { it.manager }.id
        // A managed catalogue's Administration group holds only "Sincronizări".
        Harness.passAccessCheck()
        // Builds MainActivity directly, since Harness.start is not used for this path.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { Harness.settle() }
        // Taps the first view whose content description is the given string.
        fun View.tap(text: Int) = tree().first { it.contentDescription == main.getString(text) }.performClick()
        main.window.decorView.tap(R.string.ui_menu)
        val menu = ShadowDialog.getLatestDialog().window!!.decorView
        menu.tap(R.string.ui_administration)
        // Products is not offered in the Administration group of a managed catalogue.
        assertTrue(menu.tree().none { it.contentDescription == main.getString(R.string.catalog_products) })
        menu.tap(R.string.catalog_synchronizations)
        val screen = Harness.start(CatalogSyncActivity::class.java, shadowOf(main).nextStartedActivityForResult.intent)
        assertTrue(screen.shown(), screen.shown().contains("Versiune locală: 50"))
        // The first page lists 50 entries.
        assertEquals(50, screen.shown().lines().count { it.startsWith("Nomenclatoare · versiunea") })
        screen.button("Sincronizează acum").performClick()
        // The status follows the applied acknowledgement, a moment after the local version.
        waitFor(10) { tick(); screen.shown().let { it.contains("Versiune locală: 51") && it.contains("Nomenclatoare sincronizate · versiunea 51") } }
        // The 51st entry is on the next page, so "Mai multe" is visible.
        assertEquals(View.VISIBLE, screen.button("Mai multe").visibility)
        screen.button("Mai multe").performClick()
        assertEquals(51, screen.shown().lines().count { it.startsWith("Nomenclatoare · versiunea") })
        // With every entry shown, the button is hidden.
        assertEquals(View.GONE, screen.button("Mai multe").visibility)
    }
}

/** The rules the cloud jobs rest on: bundle validation, backoff after 429/5xx, command phases. */
@RunWith(RobolectricTestRunner::class)
class CloudRulesTest {
    /**
     * Uses the shared app and its store.
     */
    private val app = Harness.app

    @After
    fun stop() = HttpsHost.stop()

    /**
     * A minimal document that passes every check; each broken case below changes one field.
     */
    private fun doc() = JSONObject().put("schema", 1)
        .put("company", JSONObject().put("name", "Firma").put("cui", "12345678").put("address", "A").put("vatPayer", true))
        .put("categories", JSONArray()).put("units", JSONArray().put("buc"))
        .put("taxes", JSONArray().put(JSONObject().put("code", 1).put("rate", 2100))).put("tenders", JSONArray()).put("groups", JSONArray())
        .put("articles", JSONArray().put(JSONObject().put("id", 1).put("name", "Ceai").put("price", 800).put("vat", 1).put("categoryId", 0)
            .put("sku", "").put("barcode", "").put("description", "").put("unit", "buc").put("packageId", 0).put("factor", 1)
            .put("groups", JSONArray()).put("imageHash", "").put("imageUrl", "").put("position", 0)))
        .put("operators", JSONArray().put(JSONObject().put("id", 3).put("name", "Ana").put("manager", true).put("position", "").put("onShift", true)))

    @Test
    fun aBundleIsAppliedOnlyWhenEveryCheckPassesAndNeverOverAnOpenReceipt() {
        // Tenant and catalogue are random UUIDs, revision is 1 and the hash is 64 "a" characters.
        val version = CloudCatalogData.Version(java.util.UUID.randomUUID().toString(), java.util.UUID.randomUUID().toString(), 1, "a".repeat(64))
        fun envelope(document: JSONObject) = JSONObject().put("schema", 1).put("tenantId", version.tenant)
            .put("catalogId", version.catalog).put("revision", 1).put("document", document)
        fun JSONObject.first(key: String) = getJSONArray(key).getJSONObject(0)
        // In order: a duplicate article, a disabled article, no operator on shift, a unit list
        // without the article's "buc", an unknown tax code, a missing category, an image hash with
        // no image supplied, and an id of 2^53, past JavaScript's largest safe integer 2^53−1.
        val broken = listOf<(JSONObject) -> Unit>(
            { it.getJSONArray("articles").put(JSONObject(it.first("articles").toString())) },
            { it.first("articles").put("enabled", false) },
            { it.first("operators").put("onShift", false) },
            { it.put("units", JSONArray().put("kg")) },
            { it.first("taxes").put("code", 9) },
            { it.first("articles").put("categoryId", 4) },
            { it.first("articles").put("imageHash", "b".repeat(64)) },
            { it.first("articles").put("id", 1L shl 53) },
        )
        broken.forEachIndexed { index, breakIt ->
            val document = doc().also(breakIt)
            // Every broken case must fail and leave revision 0.
            assertTrue("case $index", runCatching { CloudCatalogData.apply(app.store, envelope(document), version, emptyMap()) }.isFailure)
            assertEquals(0L, CloudCatalogData.version(app.store).revision)
        }
        // The envelope says revision 1 while the version says 2, so it is refused.
        assertTrue(runCatching { CloudCatalogData.apply(app.store, envelope(doc()), version.copy(revision = 2), emptyMap()) }.isFailure)
        Harness.manager()
        val tea = CatalogStore(app.store).saveArticle(Article(Product(0, "Apă", 500, 1, "")))
        // An open cart with the new article.
        CatalogCart.add(app.store, CatalogStore(app.store).article(app.store.product(tea)!!), 500, 1000, emptyList())
        val open = runCatching { CloudCatalogData.apply(app.store, envelope(doc()), version, emptyMap()) }.exceptionOrNull()
        // An open receipt refuses the bundle with this message.
        assertEquals("Catalogul va fi aplicat după închiderea bonului curent.", open?.message)
        app.store.cancelCart()
        CloudCatalogData.apply(app.store, envelope(doc()), version, emptyMap())
        // Once the cart is closed, the document replaces the products with its single Ceai.
        assertEquals(listOf("Ceai"), app.store.products().map { it.name })
        assertEquals(version, CloudCatalogData.version(app.store))
    }

    @Test
    fun aRefusalOrOutageWaitsAsTheCloudAndTheBackoffSay() {
        // Receipts: doubling from 5 s up to 300 s, a longer Retry-After wins, 429 at least 5 s.
        assertEquals(listOf(5L, 10L, 40L, 300L, 60L, 5L, 20L), listOf(receiptRetryDelay(1, 0, false), receiptRetryDelay(2, 0, false),
            receiptRetryDelay(4, 0, false), receiptRetryDelay(7, 0, false), receiptRetryDelay(1, 60, false),
            receiptRetryDelay(3, 0, true), receiptRetryDelay(3, 20, true)))
        // Catalogue: 429 waits its Retry-After (at least 10 s) plus 5–15 s.
        CloudStandIn.start(); Harness.manager()
        // Enrols by polling with Thread.sleep, sharing one 5 s deadline between both waits.
        CloudEquipment.requestEnrollment(app, CloudStandIn.ORIGIN, "12345678", "Casa 1")
        val end = System.currentTimeMillis() + 5000
        while (CloudStandIn.terminals.isEmpty() && System.currentTimeMillis() < end) Thread.sleep(50)
        CloudStandIn.accept(); CloudEquipment.retry(app)
        while (!CloudEquipment.confirmed(app) && System.currentTimeMillis() < end) Thread.sleep(50)
        val prefs = app.getSharedPreferences("cloud-catalog-sync", Context.MODE_PRIVATE)
        // 429 with a Retry-After of 30 s must land in 35–45 s, and 503 in 15–25 s.
        for ((status, after, range) in listOf(Triple(429, 30L, 35_000L..45_000L), Triple(503, 0L, 15_000L..25_000L))) {
            val before = prefs.getLong("retryAt", 0)
            CloudStandIn.fail("GET catalog/manifest", status, after)
            CloudCatalogSync.retry(app)
            val until = System.currentTimeMillis() + 5000
            // Waits until retryAt is set and differs from the previous round's value.
            while (prefs.getLong("retryAt", 0).let { it == before || it == 0L } && System.currentTimeMillis() < until) Thread.sleep(50)
            // The lower bound is 1 s short to allow for time elapsed since retryAt was written.
            assertTrue("$status", prefs.getLong("retryAt", 0) - System.currentTimeMillis() in range.first - 1000..range.last)
            assertEquals("Server ocupat. Catalogul va fi sincronizat automat.", CloudCatalogSync.status)
        }
        // Commands: throttling waits at least 15 s, or a longer Retry-After.
        MicroPosCommandStore(app).use { store ->
            store.add("s", JSONObject().put("id", "c").put("command", JSONObject().put("kind", "RestartMicroPos")))
            for ((after, wait) in listOf(5L to 15_000L, 60L to 60_000L)) {
                // The cloud answers 429 with the given Retry-After; the other lambdas keep this
                // case away from FiscalNet.
                val pump = MicroPosCommandPump(store, { _, _, _ -> CloudEquipment.Response(429, "", after) }, { _, _, _ -> JSONObject() },
                    { false }, { true }, {})
                val backoff = runCatching { pump.advance(store.rows("s").single()) }.exceptionOrNull()
                // A Retry-After of 5 s is raised to the 15 s floor; 60 s is kept.
                assertEquals(wait, (backoff as CommandCloudBackoff).delayMillis)
            }
        }
    }

    @Test
    fun commandPhasesNeverRepeatAnUncertainStepAndExpireOnlyBeforeSubmission() = MicroPosCommandStore(app).use { store ->
        val posted = mutableListOf<String>()
        var execute = true
        // /start answers with the current execute flag; every other call gets 204.
        val cloud = { method: String, path: String, body: JSONObject? ->
            posted += "$method $path ${body?.optString("errorCode").orEmpty()}"
            if (path.endsWith("/start")) CloudEquipment.Response(200, JSONObject().put("execute", execute).toString(), 0)
            else CloudEquipment.Response(204, "", 0)
        }
        var now = 0L
        var open = false
        val controls = mutableListOf<String>()
        var nativeUp = false
        // The FiscalNet lambda fails unless nativeUp is set. A GET with an empty id answers
        // instance o1 with XReport as a supported kind; any other call answers instance o2, state
        // Completed.
        val pump = MicroPosCommandPump(store, cloud, { method, id, _ ->
            check(nativeUp) { "FiscalNet oprit" }
            if (method == "GET" && id.isEmpty()) JSONObject().put("origin", "o1").put("kinds", JSONArray().put("XReport"))
            else JSONObject().put("origin", "o2").put("state", "Completed")
        }, { open }, { true }, {}, { kind -> controls += kind; JSONObject().put("success", true) }, { now })
        // expiresAt is 10 s after the epoch, so it has not expired at now = 0 and has expired at
        // now = 11_000.
        fun command(id: String, kind: String) = store.add("s", JSONObject().put("id", id).put("localDeviceId", 1).put("serial", "S")
            .put("taxId", "1").put("command", JSONObject().put("kind", kind).put("expiresAt", "1970-01-01T00:00:10Z")))
        fun row(id: String) = store.rows("s").single { it.id == id }
        // The cloud says not to execute: acknowledged, nothing runs, no result.
        execute = false; command("skip", "CloseFiscalNet"); pump.advance(row("skip")); execute = true
        assertTrue(store.rows("s").none { it.id == "skip" })
        // An interrupted FiscalNet control is reported unconfirmed, never sent twice.
        command("ctl", "RestartFiscalNet"); store.phase(row("ctl"), "SystemSubmitted"); pump.advance(row("ctl"))
        // An open receipt refuses a control.
        command("busy", "CloseFiscalNet"); open = true; pump.advance(row("busy")); open = false
        // None of the controls actually ran.
        assertEquals(emptyList<String>(), controls)
        // FiscalNet down: kept Started until it expires, then refused.
        command("x", "XReport"); pump.advance(row("x"))
        assertEquals("Started", row("x").phase)
        // At 11 s it is past its 10 s expiry, so it is refused.
        now = 11_000; pump.advance(row("x"))
        // Submitted to another FiscalNet instance: unconfirmed, not resubmitted.
        nativeUp = true; command("moved", "XReport"); store.phase(row("moved"), "Submitted", "o1"); pump.advance(row("moved"))
        assertEquals(listOf("POST commands/skip/start ", "POST commands/ctl/result MICROPOS_UNCONFIRMED",
            "POST commands/busy/start ", "POST commands/busy/result MICROPOS_REFUSED", "POST commands/x/start ",
            "POST commands/x/result MICROPOS_REFUSED", "POST commands/moved/result MICROPOS_UNCONFIRMED"), posted)
        // Every command was removed once its result was posted.
        assertTrue(store.rows("s").isEmpty())
    }
}
