/*
 * Robolectric tests that a Z report leaves one archive in ZBackupStorage whose database restores
 * with the operator Ana Pop. The Z is started either from the AMEF screen or for a receipt that
 * failed. Further tests check that low free space asks a question before the backup, and that the
 * daily job deletes archives older than the retention. Each test drives the app through Harness
 * and waits on background work with until. Progress is read from the backup prefs: the tests treat
 * an empty zPending set as a finished backup, and `last` holds the status text.
 */
package ro.dorsaren.micropos

import android.app.AlertDialog
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.database.sqlite.SQLiteDatabase
import android.os.PersistableBundle
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import ro.dorsaren.fiscalnet.standin.FiscalNetStandIn
import ro.dorsaren.micropos.stubs.PlatformRename

@RunWith(RobolectricTestRunner::class)
class ZBackupTest {
    private val app get() = Harness.app

    @Before
    fun setUp() {
        PlatformRename.install()
        Harness.passAccessCheck()
        Harness.manager()
        // The start-up prune has run, so the test owns the backup folder from here.
        BackupStorage.executor.submit {}.get()
    }

    @After
    fun stop() {
        FiscalNetStandIn.stop()
    }

    private fun ui(id: Int) = PosLanguage.context(app).getString(id)
    /**
     * A missing zPending entry reads as an empty set, so "nothing pending" and "never written"
     * look the same to the waits below.
     */
    private fun pending() = BackupStorage.prefs(app).getStringSet("zPending", emptySet()).orEmpty()
    private fun lastStatus() = BackupStorage.prefs(app).getString("last", "").orEmpty()

    /** The archive holds the app's database: the restored copy knows the operator. */
    private fun assertRestorable(archive: File) {
        // BackupData.read gives the restored database as a File. The finally deletes it, with its
        // journal files, even when the query or an assert throws.
        val restored = BackupData.read(app, archive.inputStream())
        try {
            SQLiteDatabase.openDatabase(restored.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
                db.rawQuery("SELECT name FROM operators", null).use { assertTrue(it.moveToFirst()); assertEquals("Ana Pop", it.getString(0)) }
            }
        } finally { SQLiteDatabase.deleteDatabase(restored) }
    }

    @Test
    fun aZFromTheAmefScreenLeavesAVerifiedArchive() {
        val screen = Harness.start(AmefActivity::class.java)
        screen.press(R.string.amef_z)
        // The Z does not run on the press alone; the latest dialog must first show the
        // amef_confirm_z message.
        assertEquals(screen.getString(R.string.amef_confirm_z), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        screen.behindTheCheck()
        assertEquals("Z", FiscalNetStandIn.reports.single().kind)
        until("archive") { pending().isEmpty() && ZBackupStorage.files(app).isNotEmpty() }
        assertRestorable(ZBackupStorage.files(app).single())
        assertTrue(lastStatus(), lastStatus().endsWith(ui(R.string.backup_z_saved)))
    }

    @Test
    fun aZIssuedForAFailedReceiptIsBackedUp() {
        // Moving the last Z 25 hours back is what leaves the receipt below with needsReportZ true
        // for its cart.
        FiscalNetStandIn.lastZ = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(25)
        val catalog = CatalogStore(app.store)
        val espresso = catalog.article(app.store.product(catalog.saveArticle(Article(Product(0, "Espresso", 1000, 1, "Cafea"))))!!)
        CatalogCart.add(app.store, espresso, 1000, 1000, emptyList())
        val cart = app.store.checkoutCart()
        app.send(cart, listOf(Payment(Tender.CASH, 1000)), 65400, "")
        until("receipt") { app.active == null }
        assertTrue(app.store.needsReportZ(cart.id))

        app.issueReportZ(cart.id)
        // Waiting for app.active to be null as well means the Z work has ended before the single
        // report and the archive are checked.
        until("archive") { app.active == null && pending().isEmpty() && ZBackupStorage.files(app).isNotEmpty() }
        assertEquals("Z", FiscalNetStandIn.reports.single().kind)
        assertFalse(app.store.needsReportZ(cart.id))
        assertRestorable(ZBackupStorage.files(app).single())
    }

    @Test
    fun lowFreeSpaceAsksBeforeTheBackup() {
        Harness.start(AmefActivity::class.java)
        val folder = ZBackupStorage.directory(app)
        // The aside folder sits beside the backup folder, so the rename stays within one parent
        // directory.
        val aside = File(folder.parentFile, "aside")
        // The backup folder is swapped for one on a file system with no free space (/proc) and back.
        fun full() { check(folder.renameTo(aside)); Files.createSymbolicLink(folder.toPath(), File("/proc").toPath()) }
        fun room() { Files.delete(folder.toPath()); check(aside.renameTo(folder)) }
        fun space() = ShadowAlertDialog.getLatestAlertDialog()
            ?.takeIf { it.isShowing && shadowOf(it).title == ui(R.string.backup_z_space_title) }

        // First round: the question appears with exactly one backup pending. Room is restored
        // before the positive answer, so that answer ends in a written archive.
        full()
        app.runAmef(R.string.amef_z, "Z")
        until("space question") { space() != null }
        assertEquals(1, pending().size)
        room()
        space()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        until("archive") { pending().isEmpty() && ZBackupStorage.files(app).size == 1 }

        // Second round: the negative answer drops the pending backup and records it as skipped.
        // There is still one archive, yet FiscalNet saw two Z reports, so skipping the backup does
        // not stop the Z itself.
        full()
        app.runAmef(R.string.amef_z, "Z")
        until("space question") { space() != null }
        space()!!.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        until("skipped") { pending().isEmpty() }
        assertTrue(lastStatus().endsWith(ui(R.string.backup_z_skipped)))
        room()
        assertEquals(1, ZBackupStorage.files(app).size)
        assertEquals(2, FiscalNetStandIn.reports.count { it.kind == "Z" })
    }

    @Test
    fun theDailyJobPrunesArchivesPastTheRetention() {
        // The maintenance job must already be scheduled by app start; the !! fails the test when
        // it is not.
        val job = app.getSystemService(JobScheduler::class.java).getPendingJob(ZBackupStorage.MAINTENANCE_JOB)!!
        ZBackupStorage.setRetentionDays(app, 7)
        val now = System.currentTimeMillis()
        // event stamps a name with a time. With a 7-day retention, the 8-day-old archive is past
        // it and the 6-day-old one is within it.
        fun archive(job: String, days: Long) = ZBackupStorage.archive(app, ZBackupStorage.event(job, now - TimeUnit.DAYS.toMillis(days)))
            .apply { writeText("z") }
        val old = archive("z-old", 8)
        val kept = archive("z-kept", 6)

        val service = Robolectric.buildService(BackupJobService::class.java).create().get()
        // onStartJob returning true means the work goes on in the background, hence the wait for
        // isJobFinished before checking files.
        assertTrue(service.onStartJob(parameters(job)))
        until("job") { shadowOf(service).isJobFinished }
        assertFalse(old.exists())
        assertTrue(kept.exists())
    }

    /** The parameters the scheduler hands the service for [job] (its id and extras). */
    private fun parameters(job: JobInfo): JobParameters {
        // JobParameters has no public constructor, so the one taking a PersistableBundle with the
        // most parameters is picked by reflection. Its arguments are then filled by type rather
        // than by position.
        val constructor = JobParameters::class.java.declaredConstructors
            .filter { PersistableBundle::class.java in it.parameterTypes }.maxBy { it.parameterCount }
        constructor.isAccessible = true
        // The bundle gets the job's extras and every int parameter gets the job id. Booleans are
        // false, longs 0, and any other type null.
        return constructor.newInstance(*constructor.parameterTypes.map {
            when (it) {
                PersistableBundle::class.java -> job.extras
                Int::class.javaPrimitiveType -> job.id
                Boolean::class.javaPrimitiveType -> false
                Long::class.javaPrimitiveType -> 0L
                else -> null
            }
        }.toTypedArray()) as JobParameters
    }
}
