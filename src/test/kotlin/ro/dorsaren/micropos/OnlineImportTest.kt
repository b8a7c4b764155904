/*
 * Drives the online catalogue import end to end under Robolectric. ImportService acts as the
 * remote service, and OnlineImport runs the terminal side with a background poll. The import
 * screen, or the sales screen, shows its states and dialogs. Each test pairs a session, lets the
 * browser side connect or publish through ImportService, and pumps the main looper with until
 * until the terminal reacts. It then checks both sides: session state and acks on the service, and
 * products, images and backups in the store. OnlineImport keeps its state in static fields that
 * outlive a test, so setUp and tearDown end its poll and reset those fields through reflection.
 */
package ro.dorsaren.micropos

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.FileInputStream
import java.time.Duration
import java.util.UUID
import javax.imageio.ImageIO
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import ro.dorsaren.fiscalnet.standin.FiscalNetStandIn
import ro.dorsaren.micropos.stubs.ImportService
import ro.dorsaren.micropos.stubs.PlatformRename

/** The online catalogue import session: pairing, the browser's challenge, saves offered, applied or refused, closing. */
@RunWith(RobolectricTestRunner::class)
class OnlineImportTest {
    /**
     * This is a getter, so it always returns the app Harness currently holds.
     */
    private val app get() = Harness.app
    private lateinit var catalog: CatalogStore

    @Before fun setUp() {
        // PlatformRename is installed first, and ImportService is started before OnlineImport can
        // be resumed against it.
        PlatformRename.install()
        Harness.passAccessCheck(); Harness.manager(); catalog = Harness.catalogue()
        ImportService.start()
        // The app's registered lifecycle callbacks are read through reflection. Class names
        // starting with OnlineImport's own name also cover its nested and anonymous classes. If
        // none is registered, the state left from another app is released and OnlineImport.resume
        // attaches to this one.
        val callbacks = Application::class.java.getDeclaredField("mActivityLifecycleCallbacks").apply { isAccessible = true }.get(app) as List<*>
        if (callbacks.none { it!!.javaClass.name.startsWith(OnlineImport::class.java.name) }) { release(); OnlineImport.resume(app) }
    }

    /**
     * Runs after every test, even a failed one, so no poll from one test keeps running into the
     * next.
     */
    @After fun tearDown() { release(); FiscalNetStandIn.stop() }

    /** Read by OnlineImport's poll as its stored session: the Error it throws ends that periodic task. */
    private class PollStop : JSONObject() {
        /**
         * The poll sets this on its own thread while release waits for it on the test thread.
         */
        @Volatile var hit = false
        /**
         * Any read of a long value from the session marks the hit and throws. Because StopPoll is
         * an Error and not an Exception, handlers that catch Exception do not stop it.
         */
        override fun getLong(name: String): Long { hit = true; throw StopPoll() }
    }
    private class StopPoll : Error()

    /**
     * OnlineImport lives once per sandbox: its poll and lifecycle callbacks stay with the app that resumed it
     * first. This ends that poll and forgets its state, so the next app's resume starts its own.
     */
    private fun release() {
        fun field(name: String) = OnlineImport::class.java.getDeclaredField(name).apply { isAccessible = true }
        /**
         * Installs the trap as the session, then waits up to 10 s of real time, in 50 ms steps,
         * for the poll to read it.
         */
        val stop = PollStop(); field("session").set(null, stop)
        val end = System.currentTimeMillis() + 10_000
        while (!stop.hit && System.currentTimeMillis() < end) Thread.sleep(50)
        assertTrue("OnlineImport's poll did not run", stop.hit)
        /**
         * Every flag goes back to false and every nullable field to null, so the next resume
         * starts with no leftover session, pending save or dialog.
         */
        field("started").set(null, false); field("connected").set(null, false)
        field("saving").set(null, false); field("running").set(null, false)
        listOf("session", "challenge", "pendingSaveId", "completedSaveId", "foreground", "confirmation", "successDialog")
            .forEach { field(it).set(null, null) }
    }

    /**
     * Matches only visible TextViews whose whole text equals the given text, and returns null when
     * none does, so it can serve as a wait condition.
     */
    private fun View.shown(text: String) = tree().filterIsInstance<TextView>().firstOrNull { it.isShown && it.text.toString() == text }
    private fun Activity.shown(text: String) = window.decorView.shown(text)
    /**
     * Throws when no view has that content description.
     */
    private fun View.described(text: String) = tree().first { it.contentDescription?.toString() == text }
    /**
     * Throws if the text is not shown. After the click, one settle runs the click's effects on the
     * main looper.
     */
    private fun Activity.click(text: String) = shown(text)!!.performClick().also { Harness.settle(1) }

    /** Runs the main looper (and the screen's 500 ms refresh) until [ok], while the worker polls every 3 s. */
    private fun until(ok: () -> Boolean) {
        // The deadline is in real time because the service side and the worker thread run on real
        // clocks.
        val end = System.currentTimeMillis() + 20_000
        while (!ok()) {
            assertTrue("condition not reached; status: ${OnlineImport.status}", System.currentTimeMillis() < end)
            // Each round advances the main looper by 500 ms of fake time and then sleeps 50 ms of
            // real time. The 20 s limit therefore allows about 40 rounds, and the failure message
            // includes OnlineImport.status.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); Thread.sleep(50)
        }
    }
    /**
     * Gives the latest alert dialog only while it is showing and has a TextView with that exact
     * text, and null otherwise.
     */
    private fun dialog(button: String): AlertDialog? = (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?)
        ?.takeIf { it.isShowing && it.window!!.decorView.tree().any { v -> v is TextView && v.text.toString() == button } }

    private fun startSession(screen: Activity): ImportService.Session {
        until { screen.shown("Pornește sesiunea") != null }
        // After the click, waits for OnlineImport to store its session, then fetches the service's
        // view of the same session by its code.
        screen.click("Pornește sesiunea"); until { OnlineImport.session != null }
        return ImportService.session(OnlineImport.session!!.getString("code"))
    }
    private fun connect(screen: Activity, session: ImportService.Session) {
        // The browser side connects first and receives a challenge. The terminal must show that
        // same challenge under the verification caption before it is allowed.
        val challenge = ImportService.connect(session.code)
        until { screen.shown("Cod de verificare\n$challenge") != null }
        screen.click("Permite conectarea"); until { OnlineImport.connected }
    }
    private fun connected(): Pair<OnlineImportActivity, ImportService.Session> =
        Harness.start(OnlineImportActivity::class.java).let { screen -> startSession(screen).also { connect(screen, it) }.let { screen to it } }

    private fun JSONArray.named(name: String) = (0 until length()).map { getJSONObject(it) }.first { it.getString("name") == name }
    /**
     * Produces a 6 by 4 RGB image with one pixel set, encoded as PNG bytes for the new product's
     * picture.
     */
    private fun png(): ByteArray = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(6, 4, BufferedImage.TYPE_INT_RGB).apply { setRGB(1, 1, 0x336699) }, "png", it) }.toByteArray()
    /** The editor raises the espresso to 12 lei and adds a tea with a picture. */
    private fun publishTea(session: ImportService.Session, picture: ByteArray = png()): String {
        // Edits the catalogue as the service holds it, the way an editor in the browser would.
        val products = ImportService.catalog(session.code).getJSONArray("products")
        products.named("Espresso").put("priceMinor", 1200)
        // The new product starts as a copy of the already raised espresso. It then gets a new id
        // with the new: prefix, its own name, an empty barcode, a price of 800, and the picture's
        // hash in its details.
        val tea = JSONObject(products.named("Espresso").toString()).put("id", "new:${UUID.randomUUID()}").put("name", "Ceai").put("barcode", "").put("priceMinor", 800)
        tea.getJSONObject("details").put("imageHash", ImportService.hash(picture))
        // Sends the whole product array together with the picture, and returns the save id that
        // the terminal's ack must echo.
        return ImportService.publish(session.code, products.put(tea), listOf(picture))
    }
    /**
     * Returns null when no product has that name, so tests can assert that a product was never
     * added.
     */
    private fun price(name: String) = app.store.products().firstOrNull { it.name == name }?.price

    @Test fun aManagerStartsASessionFromAdministrationAndSeesItsCodeAndQr() {
        // Opens the menu, then Administration, then the online catalogue entry. The intent
        // MainActivity started is then handed to the import screen.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { Harness.settle() }
        main.window.decorView.described(main.getString(R.string.ui_menu)).performClick()
        val menu = ShadowDialog.getLatestDialog().window!!.decorView
        menu.described(main.getString(R.string.ui_administration)).performClick()
        menu.described(main.getString(R.string.online_catalog_title)).performClick()
        val screen = Harness.start(OnlineImportActivity::class.java, shadowOf(main).nextStartedActivityForResult.intent)
        assertTrue(screen.shown("Deschide import.catalog-vendor.example pe calculator. Introdu codul și confirmă conectarea pe acest terminal. Păstrează MicroPOS conectat la internet.") != null)
        val session = startSession(screen)
        // The service holds the device's whole catalogue, taken at the revision the saves must start from.
        assertTrue(session.ready)
        // The seeded catalogue has three products, the same three the backup test reads back.
        assertEquals(3, session.catalog.getJSONArray("products").length())
        assertEquals(OnlineImportData.snapshot(app.store).revision, session.baseRevision)
        until { screen.shown(session.code) != null }
        assertTrue(screen.shown("Introdu codul pe import.catalog-vendor.example sau scanează codul QR.") != null)
        // The QR code is the only visible ImageView. ZXing decodes its bitmap pixels, and the
        // result must equal the pairingUrl stored in the session.
        val qr = screen.window.decorView.tree().filterIsInstance<ImageView>().single { it.isShown }
        val bitmap = (qr.drawable as BitmapDrawable).bitmap
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        val read = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels))))
        assertEquals(OnlineImport.session!!.getString("pairingUrl"), read.text)
    }

    @Test fun theBrowsersChallengeIsAllowedOrRefusedOnTheTerminal() {
        val screen = Harness.start(OnlineImportActivity::class.java)
        // The first session is refused. While its challenge is on screen, the pairing code is no
        // longer shown.
        val refused = startSession(screen)
        val challenge = ImportService.connect(refused.code)
        until { screen.shown("Cod de verificare\n$challenge") != null }
        assertNull(screen.shown(refused.code))
        screen.click("Respinge conectarea")
        // Refusing ends the session on the terminal, and the service records it as refused.
        until { OnlineImport.session == null }
        assertEquals("refused", refused.ended)
        // A second session is started and allowed, after which the allow button disappears.
        val allowed = startSession(screen)
        connect(screen, allowed)
        assertEquals("connected", allowed.state)
        until { screen.shown("Browser conectat. Poți edita și salva nomenclatorul online.") != null }
        assertNull(screen.shown("Permite conectarea"))
    }

    @Test fun aConfirmedSaveIsBackedUpAppliedAndAcknowledged() {
        val (screen, session) = connected()
        val picture = png()
        val saveId = publishTea(session, picture)
        until { dialog("Confirmă salvarea") != null }
        val offer = dialog("Confirmă salvarea")!!
        // The offer counts the new product and the repriced espresso.
        assertTrue(offer.window!!.decorView.shown("1 produse noi și 1 produse modificate.") != null)
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        until { session.acks.isNotEmpty() }
        val ack = session.acks.single()
        assertEquals(saveId, ack.getString("saveId")); assertTrue(ack.getBoolean("applied"))
        // The ack carries the catalogue's revision after the save, so it matches a fresh snapshot
        // of the store.
        assertEquals(OnlineImportData.snapshot(app.store).revision, ack.getString("baseRevision"))
        assertEquals(1200L, price("Espresso")); assertEquals(800L, price("Ceai"))
        // The picture is stored against the new product exactly as it was sent.
        assertTrue(catalog.image(app.store.products().first { it.name == "Ceai" }.id)!!.contentEquals(picture))
        // The backup holds the catalogue as it was before the save.
        val backup = ImportBackupStorage.files(app).single()
        assertTrue(backup.name.endsWith("_before_import.zip"))
        // BackupData.read restores the backup to a database file. Its products, in id order, still
        // have the espresso at 1000.
        val restored = BackupData.read(app, FileInputStream(backup))
        SQLiteDatabase.openDatabase(restored.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("SELECT name,price FROM products ORDER BY id", null).use { c ->
                assertEquals(listOf("Espresso 1000", "Brânză 4500", "Serviciu 0"), generateSequence { if (c.moveToNext()) "${c.getString(0)} ${c.getLong(1)}" else null }.toList())
            }
        }
        // The restored database is removed so it does not linger after the test.
        SQLiteDatabase.deleteDatabase(restored)
        // The success dialog comes only after the ack has been sent.
        until { dialog("Continuă editarea") != null }
        assertTrue(dialog("Continuă editarea")!!.window!!.decorView.shown("Importul s-a efectuat cu succes") != null)
        until { screen.shown("Nomenclatorul a fost salvat. Poți continua editarea sau închide sesiunea.") != null }
    }

    @Test fun aRefusedSaveIsAcknowledgedAsRefusedAndChangesNothing() {
        val (_, session) = connected()
        val saveId = publishTea(session)
        until { dialog("Refuză salvarea") != null }
        // The negative button refuses the save, and the terminal acks it with the message
        // user-rejected.
        dialog("Refuză salvarea")!!.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        until { session.acks.isNotEmpty() }
        val ack = session.acks.single()
        assertEquals(listOf(saveId, false, "user-rejected"), listOf(ack.getString("saveId"), ack.getBoolean("applied"), ack.getString("message")))
        assertEquals(1000L, price("Espresso")); assertNull(price("Ceai"))
        // No backup is written, since nothing was applied.
        assertTrue(ImportBackupStorage.files(app).isEmpty())
        // The session goes on: the editor may save again.
        assertEquals(null, session.ended); assertTrue(OnlineImport.session != null)
    }

    @Test fun afterAnImportTheManagerContinuesEditingOrClosesBackToTheSale() {
        val sales = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = sales.get().also { Harness.settle() }
        // The sales screen is paused while the import screen opens over it, as it would be in the
        // app.
        sales.pause()
        val editing = Robolectric.buildActivity(OnlineImportActivity::class.java).setup()
        val session = startSession(editing.get()).also { connect(editing.get(), it) }
        // The import screen is left and destroyed, but the session stays open on the terminal.
        editing.get().click("Înapoi"); editing.pause().stop().destroy()
        sales.resume(); Harness.settle()
        // The save is offered on the sales screen, which is the one open now.
        publishTea(session)
        until { dialog("Confirmă salvarea") != null }
        dialog("Confirmă salvarea")!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        until { dialog("Continuă editarea") != null }
        // The success dialog's negative button dismisses it without ending the session.
        dialog("Continuă editarea")!!.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); Harness.settle(1)
        assertNull(dialog("Continuă editarea")); assertEquals(null, session.ended)
        // The next save starts from the revision the first one acknowledged.
        val products = ImportService.catalog(session.code).getJSONArray("products")
        // Only one price changes, and no picture is sent with this save.
        ImportService.publish(session.code, products.also { it.named("Ceai").put("priceMinor", 900) })
        until { dialog("Confirmă salvarea") != null }
        dialog("Confirmă salvarea")!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        until { dialog("Închide sesiunea și pornește vânzarea") != null }
        assertEquals(900L, price("Ceai"))
        // The close option is a view inside the dialog found by its text, not one of the standard
        // dialog buttons.
        dialog("Închide sesiunea și pornește vânzarea")!!.window!!.decorView.shown("Închide sesiunea și pornește vânzarea")!!.performClick()
        until { session.ended == "deleted" && OnlineImport.session == null && dialog("Continuă editarea") == null }
        // Closing starts MainActivity with fromOnlineImport set and CLEAR_TOP, and the session is
        // deleted on the service.
        val back = shadowOf(main).nextStartedActivity
        assertEquals(MainActivity::class.java.name, back.component?.className)
        assertTrue(back.getBooleanExtra("fromOnlineImport", false) && back.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        // Whichever page the sales screen shows (here its receipt), the intent brings back the sale.
        main.window.decorView.described(main.getString(R.string.ui_current_receipt)).performClick()
        assertTrue(main.window.decorView.described(main.getString(R.string.ui_back_to_sales)).isShown)
        // Delivering that intent hides the back-to-sales control and shows the product grid again.
        sales.newIntent(back); Harness.settle()
        assertTrue(main.window.decorView.tree().none { it.isShown && it.contentDescription == main.getString(R.string.ui_back_to_sales) })
        assertTrue(main.window.decorView.tree().filterIsInstance<GridView>().single().isShown)
    }

    @Test fun aSaveWaitsForAnEmptyCartAndIsRefusedWholeWhenTheLocalCatalogueChanged() {
        val (_, session) = connected()
        val espresso = app.store.products().first { it.name == "Espresso" }
        // An item in the cart blocks the save. The status asks for a manager and a closed receipt,
        // no offer is shown, and the service still holds the save as pending.
        CatalogCart.add(app.store, catalog.article(espresso), 1000, 1000, emptyList())
        publishTea(session)
        until { OnlineImport.status == "Autentifică administratorul și închide bonul în curs pentru a aplica nomenclatorul." }
        assertNull(dialog("Confirmă salvarea")); assertTrue(session.pending != null)
        app.store.cancelCart()
        val cheese = app.store.products().first { it.name == "Brânză" }
        // Emptying the cart lets the offer appear, but the cheese is repriced locally first.
        catalog.saveArticle(catalog.article(cheese).let { it.copy(product = it.product.copy(price = 5000)) })
        until { dialog("Confirmă salvarea") != null }
        dialog("Confirmă salvarea")!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        until { session.acks.isNotEmpty() }
        // The save was built on the revision before the local change, so confirming refuses all of
        // it. The espresso keeps 1000, the cheese keeps its local 5000, no tea is added and no
        // backup is written.
        assertFalse(session.acks.single().getBoolean("applied"))
        assertEquals(listOf(1000L, 5000L, null), listOf(price("Espresso"), price("Brânză"), price("Ceai")))
        assertTrue(ImportBackupStorage.files(app).isEmpty())
        assertTrue(OnlineImport.status.startsWith("Nomenclatorul local a fost modificat între timp."))
    }

    @Test fun theSessionIsClosedOnTheTerminalEndsWhenItExpiresAndWhenTheCatalogueBecomesManaged() {
        val screen = Harness.start(OnlineImportActivity::class.java)
        val closed = startSession(screen)
        until { screen.shown("Închide și șterge sesiunea temporară") != null }
        screen.click("Închide și șterge sesiunea temporară")
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        until { OnlineImport.session == null && screen.shown("Pornește sesiunea") != null }
        assertEquals("deleted", closed.ended)
        // Expiry ends it on the terminal by itself, with nothing left to delete on the service.
        ImportService.lifetime = 4_000
        val expired = startSession(screen)
        until { OnlineImport.session == null }
        assertEquals(null, expired.ended)
        assertEquals("Sesiunea s-a închis sau a expirat. Datele temporare au fost șterse.", OnlineImport.status)
        // A catalogue that becomes managed deletes the session and closes the screen.
        ImportService.lifetime = 3_600_000
        val managed = startSession(screen)
        CatalogAuthority.confirm(app)
        // Waits both for the session to end and for the screen to finish.
        until { OnlineImport.session == null && screen.isFinishing }
        assertEquals("deleted", managed.ended)
    }
}
