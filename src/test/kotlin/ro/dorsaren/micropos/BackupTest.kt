/*
 * Robolectric tests of BackupActivity and the backup storage behind it, run on a temporary folder
 * that LocalDocuments serves as device storage, with the job scheduler shadowed. The tests drive
 * the screen as a user would: they click buttons by label, answer document pickers with
 * LocalDocuments URIs through receiveResult, pick list items and confirm dialogs, and after each
 * step call idle to let BackupStorage.executor and the main looper finish. They then check what
 * reached the disk, what the screen shows and, after a restore, that the product names match, a
 * recovery copy exists, nobody is signed in and MainActivity has been started. runJob plays the
 * scheduler's part for BackupJobService.
 */
package ro.dorsaren.micropos

import android.app.Activity
import android.app.AlertDialog
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import ro.dorsaren.fiscalnet.standin.FiscalNetStandIn
import ro.dorsaren.micropos.stubs.LocalDocuments
import ro.dorsaren.micropos.stubs.PlatformRename
import ro.dorsaren.micropos.stubs.SystemJobScheduler
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import java.util.zip.ZipFile

/** Local backup: save now, the daily copy, restore from every source, the refusals and Z retention. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LocalDocuments.PlatformQuery::class, SystemJobScheduler::class])
class BackupTest {
    /**
     * JUnit creates a new folder for each test and deletes it afterwards, so files never carry
     * over between tests.
     */
    @get:Rule val temp = TemporaryFolder()
    private val app get() = Harness.app
    private lateinit var storage: File

    @Before
    fun storage() {
        // PlatformRename is installed before the storage exists; paths such as Download/x below
        // are files under the storage folder that LocalDocuments.install maps documents onto.
        PlatformRename.install()
        Harness.passAccessCheck()
        storage = temp.newFolder("storage")
        LocalDocuments.install(storage)
    }

    @After
    fun stop() = FiscalNetStandIn.stop()

    @Test
    fun saveNowWritesAVerifiedZipOfTheDatabaseWithItsHash() {
        // With a manager and the catalogue in place, the assertion below expects three products in
        // the saved database.
        Harness.manager(); Harness.catalogue()
        val screen = screen()
        screen.click(R.string.backup_save_now)
        val request = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        // The picker creates the document under the title the app proposes.
        val title = request.intent.getStringExtra(Intent.EXTRA_TITLE)!!
        // The picker's answer is a document at Download under the proposed title, so the zip is
        // read back from that same file.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(LocalDocuments.document("Download/$title", true)))
        idle()
        assertTrue(screen.shows(screen.getString(R.string.backup_verified)))
        ZipFile(File(storage, "Download/$title")).use { zip ->
            assertEquals(listOf("micropos.db3", "micropos.sha256"), zip.entries().toList().map { it.name })
            val db = zip.getInputStream(zip.getEntry("micropos.db3")).readBytes()
            // Lowercase hex of the SHA-256 digest, two digits per byte; the stored hash must match
            // this text exactly.
            val hash = MessageDigest.getInstance("SHA-256").digest(db).joinToString("") { "%02x".format(it) }
            assertEquals(hash, zip.getInputStream(zip.getEntry("micropos.sha256")).readBytes().decodeToString())
            // Opening the extracted bytes read-only shows that they form a usable SQLite database
            // that still holds the three products.
            val copy = temp.newFile("copy.db3").apply { writeBytes(db) }
            SQLiteDatabase.openDatabase(copy.path, null, SQLiteDatabase.OPEN_READONLY).use {
                assertEquals(3, it.rawQuery("SELECT name FROM products", null).use { c -> c.count })
            }
        }
    }

    @Test
    fun dailyCopyKeepsTheGrantWritesTheCopyFromTheJobShowsItAndStops() {
        Harness.manager(); Harness.catalogue()
        // The Backups folder is created before tree() names it.
        File(storage, "Backups").mkdirs()
        val tree = LocalDocuments.tree("Backups")
        var screen = screen()
        screen.picked(R.string.backup_choose_daily, tree)
        // The chosen tree must keep a persisted read and write grant, so the job can later write
        // there without the screen being open.
        assertTrue(app.contentResolver.persistedUriPermissions.any { it.uri == tree && it.isReadPermission && it.isWritePermission })
        // dailyJob skips the zRetention job, so this runs the daily copy alone.
        runJob(dailyJob()!!)
        val copy = File(storage, "Backups").listFiles()!!.single()
        // The copy's name is MicroPOS- followed by digits, underscores or dashes, then .zip.
        assertTrue(copy.name, copy.name.matches(Regex("MicroPOS-[0-9_-]+\\.zip")))
        // The copy is read back and inspected the way a restore would read it, and must list three
        // products.
        val read = BackupData.read(app, copy.inputStream())
        assertEquals(3L, BackupData.inspect(app.store, read).products)
        screen = screen()
        // A newly opened screen shows the verified result of the job.
        assertTrue(screen.shows("Copie automată verificată."))
        screen.click(R.string.backup_stop)
        // Stopping cancels the daily job, and the screen offers to choose a folder again.
        assertNull(dailyJob())
        assertTrue(screen.shows(screen.getString(R.string.backup_stopped)))
        assertTrue(screen.shows(screen.getString(R.string.backup_choose_daily)))
    }

    @Test
    fun restoresFromEverySourceWithPreviewRecoveryCopyAndSignOut() {
        // Every source is prepared from the same data (the catalogue plus one held receipt): an
        // exported file, a Z archive, a copy taken at import time and the Backups folder set as
        // backup directory.
        val ana = Harness.manager().id
        heldEspresso()
        val kept = names()
        val file = exported("Backups/MicroPOS-kept.zip")
        ZBackupStorage.create(app, app.store, ZBackupStorage.event("z-1", System.currentTimeMillis()))
        ImportBackupStorage.create(app, app.store)
        BackupStorage.selectDirectory(app, LocalDocuments.tree("Backups"))
        // One step per source: the file picker, the backup files list, the copy kept before
        // import, and the Z archive list.
        val sources = listOf<(BackupActivity) -> Unit>(
            { it.picked(R.string.backup_choose_file, file) },
            { it.click(R.string.backup_files); choose(0) },
            { it.click(R.string.backup_before_import_restore); choose(0) },
            { it.click(R.string.backup_z_restore); choose(0) },
        )
        for (source in sources) {
            // Tea is added before each restore, so the restore must remove it; the operator is set
            // again because each restore signs out.
            CatalogStore(app.store).saveArticle(Article(Product(0, "Ceai", 800, 1, "Cafea")))
            app.operatorId = ana
            val screen = screen()
            source(screen)
            val preview = screen.confirm()
            // The preview counts the three catalogue products and the one held receipt.
            assertTrue(preview, preview.contains(screen.getString(R.string.catalog_products) + ": 3"))
            assertTrue(preview, preview.contains(screen.getString(R.string.ui_receipts) + ": 1"))
            restored(screen, kept)
        }
        // The copy kept before the last restore holds the tea added just before it.
        app.operatorId = ana
        // After recovery the products are the kept names plus Ceai, sorted as names() sorts them.
        screen().also { it.click(R.string.backup_recover); it.confirm(); restored(it, (kept + "Ceai").sorted()) }
    }

    @Test
    fun refusesAnotherCompanyANewerVersionANonBackupAManagedCatalogueAndARunningFiscalJob() {
        Harness.manager(); Harness.catalogue()
        val good = exported("Download/good.zip")
        val newer = File(storage, "Download/newer.db3")
        ZipFile(File(storage, "Download/good.zip")).use { newer.writeBytes(it.getInputStream(it.getEntry("micropos.db3")).readBytes()) }
        // Raising the SQLite user version makes this copy newer than the database version the app
        // expects.
        SQLiteDatabase.openDatabase(newer.path, null, SQLiteDatabase.OPEN_READWRITE).use { it.version += 1 }
        File(storage, "Download/notes.zip").writeText("not a backup")
        // Tea is added after exporting, so an unchanged product list means that no refusal
        // restored anything.
        CatalogStore(app.store).saveArticle(Article(Product(0, "Ceai", 800, 1, "Cafea")))
        val before = names()
        val screen = screen()
        // A refusal shows its reason, leaves the products as they were and keeps the screen open.
        fun refused(uri: Uri, reason: String, confirmed: Boolean = false) {
            screen.picked(R.string.backup_choose_file, uri)
            if (confirmed) screen.confirm()
            assertTrue(reason, screen.shows(reason))
            assertEquals(before, names())
            assertFalse(screen.isFinishing)
        }
        refused(LocalDocuments.document("Download/newer.db3"), "Versiune de backup incompatibilă.")
        refused(LocalDocuments.document("Download/notes.zip"), screen.getString(R.string.backup_invalid))
        val company = app.operators.company()
        // Changing the company's CUI makes the good copy belong to another company; the company is
        // put back afterwards.
        app.operators.saveCompany(company.copy(cui = "RO87654321"))
        refused(good, "Copia aparține altei societăți.")
        app.operators.saveCompany(company)
        val active = PosApp::class.java.getDeclaredField("active").apply { isAccessible = true }
        // Setting PosApp's private active field to a receipt id makes a fiscal job appear to be
        // running; this refusal comes only after the preview is confirmed.
        active.set(app, "receipt-1")
        refused(good, screen.getString(R.string.backup_wait_fiscal), true)
        active.set(app, null)
        // Once the catalogue is confirmed through CatalogAuthority, a restore is refused with
        // CatalogAuthority's message.
        CatalogAuthority.confirm(app)
        refused(good, CatalogAuthority.message, true)
    }

    @Test
    fun firstRunRestoresFromOperatorSetupWithNoOperator() {
        val ana = Harness.manager()
        heldEspresso()
        // A copy made after an online import holds its receipt table.
        onlineImport()
        val kept = names()
        val file = exported("Download/MicroPOS-kept.zip")
        // A new device: an empty database and no operator.
        app.store.close(); app.deleteDatabase("micropos.sqlite"); app.operatorId = null
        assertTrue(app.operators.list().isEmpty())
        val setup = Harness.start(OperatorActivity::class.java)
        // The setup screen's restore button starts BackupActivity; the test opens that same
        // started intent.
        setup.window.decorView.tree().filterIsInstance<Button>().first { it.text == setup.getString(R.string.ui_restore_from_backup) }.performClick()
        val screen = Harness.start(BackupActivity::class.java, shadowOf(setup).nextStartedActivity)
        screen.picked(R.string.backup_choose_file, file)
        val preview = screen.confirm()
        assertTrue(preview, preview.contains(screen.getString(R.string.ui_receipts) + ": 1"))
        restored(screen, kept)
        // The restored operator signs in with an empty password, and the held receipt keeps its
        // Masa 4 reference.
        assertEquals(listOf("Ana Pop"), app.operators.list().map { it.name })
        assertTrue(app.operators.authenticate(ana.id, ""))
        assertEquals(listOf("Masa 4"), app.store.history().map { it.reference })
        // The receipt of the online import made before the export survives the restore.
        assertTrue(OnlineImportData.hasReceipt(app, "session-1", "save-1"))
    }

    @Test
    fun aBackupMadeBeforeAnOnlineImportRestoresAfterIt() {
        Harness.manager(); Harness.catalogue()
        val kept = names()
        val file = exported("Download/before.zip")
        onlineImport()
        // The import renamed a product, so the restore below must bring back the names from before
        // it.
        assertTrue(names().contains("Espresso dublu"))
        val screen = screen()
        screen.picked(R.string.backup_choose_file, file)
        screen.confirm()
        restored(screen, kept)
    }

    @Test
    fun zRetentionDaysAreSavedAndTheJobPrunesOlderArchives() {
        Harness.manager()
        val now = System.currentTimeMillis()
        // One archive is three days old and one is an hour old, so a two-day limit keeps only the
        // newer one.
        ZBackupStorage.create(app, app.store, ZBackupStorage.event("z-old", now - TimeUnit.DAYS.toMillis(3)))
        val fresh = ZBackupStorage.create(app, app.store, ZBackupStorage.event("z-new", now - TimeUnit.HOURS.toMillis(1)))
        val screen = screen()
        screen.click(R.string.backup_z_retention)
        val form = ShadowAlertDialog.getLatestAlertDialog()
        // Retention is set to two days through the form's only field.
        form.window!!.decorView.tree().filterIsInstance<EditText>().single().setText("2")
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(screen.shows(screen.getString(R.string.backup_z_retention_saved)))
        assertTrue(screen.shows(screen.getString(R.string.backup_z_days) + ": 2"))
        // The retention job is found by its zRetention extra and run like the daily one.
        runJob(scheduler().allPendingJobs.single { it.extras.getBoolean("zRetention") })
        assertEquals(listOf(fresh.name), ZBackupStorage.files(app).map { it.name })
    }

    /**
     * Each call starts a new BackupActivity, so it shows what was stored rather than state held in
     * memory.
     */
    private fun screen() = Harness.start(BackupActivity::class.java)

    /** Renames the first article through an online import saved as session-1/save-1. */
    private fun onlineImport() {
        // The import is made against the current snapshot's revision and expires a minute after
        // now.
        val base = OnlineImportData.snapshot(app.store, false)
        val products = base.catalog.getJSONArray("products")
        products.getJSONObject(0).put("name", "Espresso dublu")
        OnlineImportData.apply(app, app.store, "session-1", JSONObject().put("saveId", "save-1")
            .put("expiresUnixMilliseconds", System.currentTimeMillis() + 60_000).put("baseRevision", base.revision)
            .put("products", JSONArray(products.toString())))
    }

    /** The catalogue with one espresso receipt held as "Masa 4". */
    private fun heldEspresso() {
        val catalogue = Harness.catalogue()
        // One Espresso is added and held as Masa 4: this is the single receipt that the previews
        // count.
        CatalogCart.add(app.store, catalogue.article(app.store.products().single { it.name == "Espresso" }), 1000, 1000, emptyList())
        app.store.hold("Masa 4")
    }

    /**
     * Names are sorted, so comparisons do not depend on row order.
     */
    private fun names() = app.store.products(true).map { it.name }.sorted()

    /**
     * The export is written into a document at the given path under storage.
     */
    private fun exported(path: String) = LocalDocuments.document(path, true).also { BackupStorage.exportTo(app, it) }

    private fun scheduler() = app.getSystemService(JobScheduler::class.java)

    /**
     * singleOrNull gives null once the daily job is cancelled, and fails if more than one such job
     * exists.
     */
    private fun dailyJob() = scheduler().allPendingJobs.singleOrNull {
        it.service.className == BackupJobService::class.java.name && !it.extras.getBoolean("zRetention")
    }

    /** Runs the job as the scheduler does: onStartJob with the job's extras, then the work it queued. */
    private fun runJob(job: JobInfo) {
        val service = Robolectric.buildService(BackupJobService::class.java).create().get()
        // onStartJob must return true, meaning the work goes on after it returns; after idle the
        // service must have reported the job finished.
        assertTrue(service.onStartJob(JobParameters(null, null, job.id, job.extras, null, null, 0, false, false, false, null, null, null)))
        idle()
        assertTrue(shadowOf(service).isJobFinished)
    }

    /** Waits for the backup executor and the main looper until both are quiet. */
    private fun idle() = repeat(4) {
        // Waits for an empty task on BackupStorage.executor, then settles the looper; four rounds
        // let work pass between the executor and the looper several times.
        BackupStorage.executor.submit {}.get()
        Harness.settle(2)
    }

    /**
     * Matches a substring, so texts that hold more lines than the one sought still count.
     */
    private fun Activity.shows(text: String) =
        window.decorView.tree().filterIsInstance<TextView>().any { it.text.contains(text) }

    private fun Activity.click(title: Int) {
        window.decorView.tree().filterIsInstance<Button>().first { it.text == getString(title) }.performClick()
        idle()
    }

    /** Clicks [button] and answers its picker with [uri], as the Storage Access Framework would. */
    private fun Activity.picked(button: Int, uri: Uri) {
        click(button)
        val request = shadowOf(this).nextStartedActivityForResult
        // The result carries read and write grant flags, as a system picker's result would.
        shadowOf(this).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION))
        idle()
    }

    private fun choose(index: Int) {
        val list = ShadowAlertDialog.getLatestAlertDialog().window!!.decorView.tree().filterIsInstance<ListView>().single()
        // The item view is built from the adapter, so the click reaches the dialog's list listener
        // just as a tap would.
        list.performItemClick(list.adapter.getView(index, null, list), index, 0)
        idle()
    }

    /** Answers the latest confirmation with its positive button and returns its message. */
    private fun Activity.confirm(): String {
        // If no dialog exists, the failure lists the screen's texts, so the test shows what
        // appeared instead.
        val dialog = checkNotNull(ShadowAlertDialog.getLatestAlertDialog()) {
            "no confirmation: " + window.decorView.tree().filterIsInstance<TextView>().joinToString(" | ") { it.text }
        }
        val message = shadowOf(dialog).message.toString()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        return message
    }

    /** The restore replaced the data with [products], kept a recovery copy and signed out. */
    private fun restored(screen: Activity, products: List<String>) {
        // After a restore: the product names match, a toast confirms it, nobody is signed in, a
        // recovery copy exists on disk, and MainActivity is started while this screen finishes.
        assertEquals(products, names())
        assertEquals(screen.getString(R.string.backup_restored), ShadowToast.getTextOfLatestToast())
        assertNull(app.operator())
        assertTrue(BackupStorage.lastCopy(app).isFile)
        assertEquals(MainActivity::class.java.name, shadowOf(screen).nextStartedActivity.component?.className)
        assertTrue(screen.isFinishing)
    }
}
