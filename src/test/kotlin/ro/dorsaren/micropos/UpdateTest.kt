/*
 * Tests the in-app update. Covered are the feed check at start and on demand, the download, verify
 * and install flow in AppUpdateActivity, the feed address form, the Play-installed case, and the
 * settling of an install left by an earlier run. UpdateTest also calls UpdateCatalog,
 * AppRelease.newerThan and UpdateApkVerifier directly. UpdateHost serves the feeds over HTTPS from
 * before the app is created. The seeded feed files are recorded once and published again after
 * each test, so every app start reads the same feeds. AppUpdates is shared across tests, so each
 * test waits until it is idle both before and after.
 */
package ro.dorsaren.micropos

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.Signature
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import ro.dorsaren.fiscalnet.standin.FiscalNetStandIn
import ro.dorsaren.micropos.stubs.HttpsHost
import ro.dorsaren.micropos.stubs.ShadowArchiveSigners
import ro.dorsaren.micropos.stubs.StandInApk
import ro.dorsaren.micropos.stubs.UpdateHost
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.CountDownLatch

/** Settings › Update: the feed check, download and install, the feed address, and what the app's start settles. */
// AppUpdates lives as long as its sandbox, and a check that another class's app started keeps it busy
// when Robolectric drops that check's posted result at the end of that test; native graphics give
// this class a sandbox of its own.
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowArchiveSigners::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UpdateTest {
    companion object {
        /**
         * The feed files as first published, by path, so the feeds can be restored after a test
         * changes them.
         */
        private lateinit var seeded: Map<String, ByteArray>

        /** The host serves before the app exists, since PosApp.onCreate already checks the feed. */
        @BeforeClass @JvmStatic fun host() {
            UpdateHost.reset(); UpdateHost.start()
            // Both feeds are read from the host's root right after it starts, before any test
            // publishes over them.
            seeded = listOf(UpdateHost.FEED, UpdateHost.MICROPOS_FEED).associateWith { File(UpdateHost.root, it).readBytes() }
        }
        @AfterClass @JvmStatic fun stopHost() { HttpsHost.stop(); UpdateHost.reset() }
    }

    private val app get() = Harness.app
    /**
     * The package installer of Robolectric's package manager, whose sessions the tests create and
     * inspect.
     */
    private val installer get() = app.packageManager.packageInstaller
    /**
     * Formats a string in the app's language with the given arguments.
     */
    private fun t(id: Int, vararg values: Any) = PosLanguage.context(app).getString(id, *values)

    /** AppUpdates lives as long as the sandbox: each test starts and ends with its check done. */
    @Before fun startupCheckDone() = waitFor { !AppUpdates.busy }
    @After fun stop() {
        waitFor { !AppUpdates.busy }
        FiscalNetStandIn.stop()
        // The next app's start reads the feed before its test begins.
        seeded.forEach { (path, bytes) -> UpdateHost.publish(path, bytes) }
    }

    /**
     * Buttons are TextViews too, so their labels are included.
     */
    private fun View.texts() = tree().filter { it.isShown }.filterIsInstance<TextView>().map { it.text.toString() }
    /**
     * Matching by prefix lets a message formatted with an empty argument match any reason, as long
     * as the argument ends the string.
     */
    private fun Activity.shows(text: String) = window.decorView.texts().any { it.startsWith(text) }
    /**
     * Unlike the start tests, the shown filter is applied inside first, to every Button in the
     * tree.
     */
    private fun Activity.button(id: Int) =
        window.decorView.tree().filterIsInstance<Button>().first { it.isShown && it.text.toString() == t(id) }
    /**
     * Menu entries are found by content description, which for the update entry names a found
     * version.
     */
    private fun View.described(text: String) = tree().first { it.contentDescription?.toString() == text }

    /** Runs what the main thread has queued (dialog buttons and listeners are delivered through it). */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun waitFor(condition: () -> Boolean) {
        repeat(200) { if (condition()) return; Harness.settle(2) }
        assertTrue("condition not reached", condition())
    }

    /**
     * Each check ends before the test looks at the screen.
     */
    private fun check(screen: Activity) {
        screen.button(R.string.update_check).performClick()
        waitFor { !AppUpdates.busy }
    }

    /** The sales menu's Settings group, as a manager opens it; returns the update entry. */
    private fun updateEntry(main: MainActivity, description: String): View {
        main.window.decorView.described(t(R.string.ui_menu)).performClick()
        val menu = ShadowDialog.getLatestDialog().window!!.decorView
        menu.described(t(R.string.ui_settings)).performClick()
        return menu.described(description)
    }

    /**
     * Builds a feed as a bare JSON array.
     */
    private fun feed(vararg entries: JSONObject) = JSONArray(entries.toList()).toString().toByteArray()
    /**
     * Every entry starts as an Android, Kotlin release; a later pair with the same key replaces
     * the default, since mapOf keeps the last value.
     */
    private fun entry(vararg values: Pair<String, Any>) =
        JSONObject(mapOf<String, Any>("OperatingSystem" to "Android", "Framework" to "Kotlin", *values))

    /** The install an earlier run of the app left: its installer session and its record (as AppUpdateInstaller.install writes it). */
    private fun leftSession(versionCode: Long): Int = session().also {
        app.getSharedPreferences("app-update-install", 0).edit().putInt("session", it).putLong("versionCode", versionCode).commit()
    }
    /**
     * A full install session for the app's own package, as the update itself would open.
     */
    private fun session() = installer.createSession(
        PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply { setAppPackageName(app.packageName) }
    )

    /**
     * Lower-case hex, 64 characters, the form the feed and copyVerified compare.
     */
    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    @Test
    fun checkingShowsTheInstalledVersionAFoundReleaseInTheScreenAndMenuOrWhyTheCheckFailed() {
        // Anyone may open the screen while no operator exists; a cashier may not.
        Harness.passAccessCheck()
        // With no operator yet, the screen stays open.
        assertFalse(Harness.start(AppUpdateActivity::class.java).isFinishing)
        val manager = Harness.manager().id
        app.operatorId = app.operators.save(Operator(0, "Ion Casier", false, "Casier", true, false), null)
        // A cashier is turned away: the screen finishes at once.
        assertTrue(Harness.start(AppUpdateActivity::class.java).isFinishing)
        app.operatorId = manager
        Harness.catalogue()
        val main = Harness.start(MainActivity::class.java)
        updateEntry(main, t(R.string.update_title)).performClick()
        // The main screen may have started other screens first, so started intents are drained
        // until the update screen's.
        val opened = generateSequence { shadowOf(main).nextStartedActivity }.first { it.component?.className == AppUpdateActivity::class.java.name }
        val screen = Harness.start(AppUpdateActivity::class.java, opened)
        // 4.0.17 is the version the test app reports as installed.
        assertTrue(screen.shows(t(R.string.update_installed_version, "4.0.17")))
        // The app's start found only the installed version.
        assertTrue(screen.shows(t(R.string.update_current)))
        UpdateHost.publishRelease("apk".toByteArray(), "4.0.18", 4018, updateInfo = "Bonuri mai rapide.", releaseDate = "2025-03-01")
        check(screen)
        assertTrue(screen.shows(t(R.string.update_found)))
        assertTrue(screen.window.decorView.texts().containsAll(listOf(t(R.string.update_release_version, "4.0.18"), "2025-03-01", "Bonuri mai rapide.")))
        // A found release also changes the menu entry to name its version.
        assertNotNull(updateEntry(main, t(R.string.update_menu_available, "4.0.18")))
        // A feed that does not parse, a plain-HTTP link, a release of another package.
        listOf(
            "{]".toByteArray() to t(R.string.update_check_failed, ""),
            feed(entry("VersionName" to "4.0.19", "DownloadLink" to "http://updates.example/m.apk")) to
                t(R.string.update_check_failed, "Introdu un link HTTPS valid."),
            feed(entry("VersionName" to "4.0.19", "PackageName" to "com.example.other")) to t(R.string.update_no_android),
        ).forEach { (body, message) ->
            UpdateHost.publish(UpdateHost.FEED, body)
            check(screen)
            assertTrue(message, screen.shows(message))
        }
    }

    @Test
    fun downloadIsConfirmedCheckedAndHandedToTheInstallerWhoseResultReachesTheReceiver() {
        Harness.passAccessCheck(); Harness.manager()
        val apk = UpdateHost.publishMicroPos("4.0.18", 4018)
        val packages = shadowOf(app.packageManager)
        val screen = Harness.start(AppUpdateActivity::class.java)
        check(screen)
        fun install() {
            screen.button(R.string.update_download_install).performClick()
            val confirm = ShadowAlertDialog.getLatestAlertDialog()
            assertEquals(t(R.string.update_confirm_download, "4.0.18"), shadowOf(confirm).message)
            confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            idle()
        }
        fun failed(reason: String) { waitFor { !AppUpdates.busy }; assertTrue(reason, screen.shows(t(R.string.update_download_failed, reason))) }
        // Android must first let the app install packages.
        screen.button(R.string.update_download_install).performClick()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(screen).nextStartedActivity.action)
        packages.setCanRequestPackageInstalls(true)
        // While it downloads, the check button cancels.
        val hold = CountDownLatch(1).also { UpdateHost.hold = it }
        try {
            install(); Harness.settle(4)
            assertTrue(AppUpdates.busy)
            screen.button(R.string.update_cancel_download).performClick()
        } finally { hold.countDown(); UpdateHost.hold = null }
        waitFor { !AppUpdates.busy }
        assertTrue(screen.shows(t(R.string.update_cancelled)))
        // Bytes other than the feed lists; an APK signed by another signer.
        UpdateHost.publish(UpdateHost.MICROPOS_APK, apk + 0.toByte())
        install(); failed("SHA-256 nu corespunde pachetului publicat.")
        UpdateHost.publish(UpdateHost.MICROPOS_APK, apk)
        // The installed app now reports another signer.
        packages.getInternalMutablePackageInfo(app.packageName).signingInfo = ShadowArchiveSigners.signingInfo(Signature("0badc0de"))
        install(); failed("Semnătura APK diferă de cea a aplicației instalate.")
        // Neither refused download created an installer session.
        assertTrue(installer.allSessions.isEmpty())
        // Same package and signer, higher code: written into an installer session.
        packages.getInternalMutablePackageInfo(app.packageName).signingInfo = ShadowArchiveSigners.signingInfo()
        val seen = mutableListOf<Pair<Int, String>>()
        // The listener records progress and message on each change; finally removes it since
        // AppUpdates outlives the test.
        val listener: () -> Unit = { seen += AppUpdates.progress to AppUpdates.message }
        AppUpdates.listeners += listener
        try {
            install()
            waitFor { !AppUpdates.busy && !AppUpdateInstaller.pending(app) }
        } finally { AppUpdates.listeners -= listener }
        // The download reached 100 percent, and the verifying step was announced.
        assertTrue(seen.any { it.first == 100 } && seen.any { it.second == t(R.string.update_verifying) })
        assertEquals(app.packageName, installer.allSessions.single().appPackageName)
        // Robolectric's installer reports its result without a status, which the receiver records as a failure.
        assertTrue(screen.shows(t(R.string.update_install_failed, "")))
        // The installed update holds no fiscal slot and leaves no downloaded file in the cache.
        assertNull(app.active)
        assertTrue(File(app.cacheDir, "app-updates").listFiles().orEmpty().isEmpty())
    }

    @Test
    fun theFeedAddressIsCheckedBeforeItIsUsedAndAPlayInstallOnlyOpensPlay() {
        Harness.passAccessCheck(); Harness.manager()
        UpdateHost.publishRelease("apk".toByteArray(), "4.0.19", 4019, feeds = listOf(UpdateHost.MICROPOS_FEED))
        val screen = Harness.start(AppUpdateActivity::class.java)
        // The source before the edits, to show that refused addresses are not saved.
        val before = AppUpdates.source(app)
        screen.button(R.string.update_change_source).performClick()
        idle()
        val form = ShadowAlertDialog.getLatestAlertDialog()
        val address = form.window!!.decorView.tree().filterIsInstance<EditText>().single()
        // Plain HTTP, an address with user info and one without a scheme are each refused, and the
        // form stays open.
        for (wrong in listOf("http://updates.example/app/MicroPos/updates_android.json", "https://user@updates.example/f.json", "updates.example")) {
            address.setText(wrong)
            form.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            idle()
            assertTrue(wrong, form.isShowing)
        }
        assertEquals(before, AppUpdates.source(app))
        address.setText(UpdateHost.url(UpdateHost.MICROPOS_FEED))
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(form.isShowing)
        assertEquals(UpdateHost.url(UpdateHost.MICROPOS_FEED), AppUpdates.source(app))
        // Saving a new source resets the last check time to zero.
        assertEquals(0L, AppUpdates.checkedAt(app))
        check(screen)
        assertTrue(screen.shows(t(R.string.update_release_version, "4.0.19")))
        // Installed from Play: the screen only sends the user there.
        shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, "com.android.vending", "com.android.vending")
        val play = Harness.start(AppUpdateActivity::class.java)
        // After the first shown button, Open Play is the only one, so the screen offers no
        // download.
        assertEquals(listOf(t(R.string.update_open_play)), play.window.decorView.tree().filterIsInstance<Button>().filter { it.isShown }.map { it.text.toString() }.drop(1))
        assertTrue(play.shows(t(R.string.update_play_only)))
        play.button(R.string.update_open_play).performClick()
        val opened = shadowOf(play).nextStartedActivity
        // The intent goes to the Play package with the app's details page.
        assertEquals(listOf("com.android.vending", Uri.parse("https://play.google.com/store/apps/details?id=${app.packageName}")), listOf(opened.`package`, opened.data))
    }

    @Test
    fun atStartTheFeedIsCheckedAndALeftInstallHoldsTheFiscalSlotUntilResumedOrCancelled() {
        // PosApp.onCreate already checked the feed for this app.
        assertTrue(AppUpdates.checkedAt(app) > 0)
        assertEquals(t(R.string.update_current), AppUpdates.message)
        Harness.passAccessCheck(); Harness.manager()
        val catalog = Harness.catalogue()
        CatalogCart.add(app.store, catalog.article(app.store.products().first { it.name == "Espresso" }), 1000, 1000, emptyList())
        // Left by an earlier run: its pending install, a stray session and a download.
        val left = leftSession(4018)
        // This session has no record, and the cached file is a download left from an earlier run.
        val stray = session()
        val download = File(app.cacheDir, "app-updates/download-1.apk").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(8)) }
        // What PosApp.onCreate runs when the app starts again.
        AppUpdateInstaller.recover(app); AppUpdates.start(app)
        waitFor { !AppUpdates.busy }
        // The recorded session is kept, while the unrecorded session and the old download are
        // removed.
        assertEquals(listOf(true, false, false), listOf(installer.getSessionInfo(left) != null, installer.getSessionInfo(stray) != null, download.exists()))
        assertTrue(app.updatingApp)
        // Receipts wait while the update holds the fiscal slot.
        val refused = runCatching { app.send(app.store.checkoutCart(), listOf(Payment(Tender.CASH, 1000)), FiscalNetStandIn.port, "") }
        assertEquals(t(R.string.ui_sending_to_fiscalnet), refused.exceptionOrNull()?.message)
        assertTrue(FiscalNetStandIn.receipts.isEmpty())
        val screen = Harness.start(AppUpdateActivity::class.java)
        assertTrue(screen.shows(t(R.string.update_pending)))
        // Check is disabled while an install is pending.
        assertFalse(screen.button(R.string.update_check).isEnabled)
        // The installer asks for the user's confirmation: the screen in front opens it, and Resume opens it again.
        val confirmation = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // The broadcast has the form the installer's result takes. Its action is the package name
        // plus the result suffix, its data names the session, and its status asks for user action
        // with the confirmation intent attached.
        app.sendBroadcast(Intent(app, AppUpdateInstallReceiver::class.java).setAction(app.packageName + ".APP_UPDATE_RESULT")
            .setData(Uri.parse("micropos-update://session/$left"))
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirmation))
        Harness.settle()
        // The screen in front starts the confirmation right away.
        assertEquals(confirmation.action, shadowOf(screen).nextStartedActivity?.action)
        assertTrue(screen.shows(t(R.string.update_confirm_android)))
        screen.button(R.string.update_resume_install).performClick()
        assertEquals(confirmation.action, shadowOf(screen).nextStartedActivity?.action)
        // Cancel abandons the session, clears the pending record and fiscal slot, and enables
        // Check again.
        screen.button(R.string.update_cancel_install).performClick()
        Harness.settle()
        assertNull(installer.getSessionInfo(left))
        assertEquals(listOf(false, null), listOf(AppUpdateInstaller.pending(app), app.active))
        assertTrue(screen.shows(t(R.string.update_cancelled)))
        assertTrue(screen.button(R.string.update_check).isEnabled)
    }

    /** recover: an installed code that reached the recorded one is a success; a session the installer forgot is a failure. */
    @Test
    fun aLeftInstallIsSettledByTheInstalledCodeAndTheInstallersSessions() {
        // The recorded code 4017 equals the installed code, so recover reports success and removes
        // the session.
        val done = leftSession(4017)
        AppUpdateInstaller.recover(app); Harness.settle(2)
        assertEquals(listOf(t(R.string.update_success), false, false), listOf(AppUpdates.message, AppUpdateInstaller.pending(app), app.updatingApp))
        assertNull(installer.getSessionInfo(done))
        // The session is abandoned before recover, so the installer no longer knows it, and the
        // install is reported as failed.
        installer.abandonSession(leftSession(4018))
        AppUpdateInstaller.recover(app); Harness.settle(2)
        assertEquals(listOf(t(R.string.update_install_failed, ""), false, false), listOf(AppUpdates.message, AppUpdateInstaller.pending(app), app.updatingApp))
    }

    @Test
    fun feedRulesArrayOrObjectKeysInAnyCaseForeignEntriesSkippedAndBadValuesRefused() {
        val pkg = app.packageName
        val entries = listOf(
            JSONObject().put("operatingsystem", "android").put("FRAMEWORK", "kotlin").put("versionName", "4.0.18").put("VersionCode", 4018).put("UpdateInfo", "a"),
            entry("VersionName" to "4.1", "PackageName" to "com.example.other"),
            entry("VersionName" to "4.1", "OperatingSystem" to "iOS"),
            entry("VersionName" to "4.1", "Framework" to "Maui"),
            entry("VersionName" to "4.x"),
            entry("VersionNumber" to "v4.0.19", "DownloadLink" to "https://updates.example/m.apk", "PackageName" to pkg),
            entry("VersionName" to "4.0.18.0", "VersionCode" to "4018", "UpdateInfo" to "b"),
        )
        // A leading byte order mark and an object holding the list under Updates are both
        // accepted; the first entry's keys are in other cases.
        val parsed = UpdateCatalog.parse("\uFEFF" + JSONObject().put("Updates", JSONArray(entries)), pkg)
        // Of seven entries only two come back, newest first: a version taken from VersionNumber
        // with no code, and 4.0.18 with notes from the first entry.
        assertEquals(listOf("v4.0.19" to null, "4.0.18" to 4018L), parsed.map { it.version to it.code })
        // An entry without DownloadLink gets UpdateCatalog.DEFAULT_APK.
        assertEquals(listOf("https://updates.example/m.apk", UpdateCatalog.DEFAULT_APK, "a"), listOf(parsed[0].url, parsed[1].url, parsed[1].notes))
        // The same entries as a bare array parse to the same list.
        assertEquals(parsed, UpdateCatalog.parse(JSONArray(entries).toString(), pkg))
        // Refused with a message: no list under a known key, a link not ending in an APK, a
        // malformed hash and a VersionCode of 0.
        listOf(
            JSONObject().put("versions", JSONArray(entries)).toString() to "Catalogul nu conține lista de versiuni.",
            String(feed(entry("VersionName" to "4.0.19", "DownloadLink" to "https://updates.example/m.zip"))) to "Actualizarea Android trebuie să fie un fișier APK.",
            String(feed(entry("VersionName" to "4.0.19", "Sha256" to "abc"))) to "SHA-256 nevalid în catalog.",
            String(feed(entry("VersionName" to "4.0.19", "VersionCode" to 0))) to "VersionCode nevalid în catalog.",
        ).forEach { (body, message) -> assertEquals(message, runCatching { UpdateCatalog.parse(body, pkg) }.exceptionOrNull()?.message) }
        // Newer: a higher name (with a higher code if one is known), or the same name with a higher code.
        fun newer(version: String, code: Long?) = AppRelease(version, code, "", "", "", "").newerThan("4.0.17", 4017)
        // 4.0.18 with code 4017 is not newer, since the known code is not higher. 4.0.9 with code
        // 5000 is not newer, since 9 is below 17 when parts are compared as numbers.
        assertEquals(listOf(true, true, false, true, false, false),
            listOf(newer("4.0.18", null), newer("4.0.18", 4018), newer("4.0.18", 4017), newer("4.0.17", 4018), newer("4.0.17", null), newer("4.0.9", 5000)))
    }

    @Test
    fun downloadsAreCheckedForTheirLengthAndChecksumWithinTheLimit() {
        val bytes = "MicroPOS".toByteArray()
        // The defaults describe a valid copy: 8 bytes, their hash, length 8, the normal limit, not
        // cancelled.
        fun copy(input: ByteArray = bytes, sha: String = sha256(bytes), length: Long = 8, max: Long = UpdateCatalog.MAX_APK, cancel: Boolean = false) =
            runCatching { UpdateCatalog.copyVerified(input.inputStream(), ByteArrayOutputStream(), sha, length, max, { cancel }) }
        // A length of -1 means unknown and an empty hash skips the check; each copy still returns
        // 8 bytes.
        assertEquals(listOf(8L, 8L, 8L), listOf(copy(), copy(length = -1), copy(sha = "")).map { it.getOrNull() })
        // Failures in order: wrong hash, 8 bytes where 9 were announced, no bytes with unknown
        // length, and 8 bytes over a limit of 7 with known or unknown length.
        assertEquals(
            listOf("SHA-256 nu corespunde pachetului publicat.", "Descărcare incompletă.", "Descărcare incompletă.",
                "Pachetul depășește limita de descărcare.", "Pachetul depășește limita de descărcare."),
            listOf(copy(sha = sha256(bytes + 0.toByte())), copy(length = 9), copy(input = ByteArray(0), length = -1),
                copy(length = 8, max = 7), copy(length = -1, max = 7)).map { it.exceptionOrNull()?.message },
        )
        // The cancel check is passed as a function, and a true answer ends the copy with
        // CancellationException.
        assertTrue(copy(cancel = true).exceptionOrNull() is CancellationException)
    }

    @Test
    fun theVerifierRefusesAnotherPackageOrSignerAndAnOlderOrMismatchedVersion() {
        val packages = shadowOf(app.packageManager)
        // The installed app's signer is set to the default, so signer checks pass until changed
        // below.
        packages.getInternalMutablePackageInfo(app.packageName).signingInfo = ShadowArchiveSigners.signingInfo()
        // Writes the bytes into a temporary file in the cache and returns the refusal message, or
        // null when validate accepts it.
        fun refusal(apk: ByteArray, version: String, code: Long?): String? {
            val file = File.createTempFile("download-", ".apk", app.cacheDir).apply { writeBytes(apk) }
            return runCatching { UpdateApkVerifier.validate(app, file, AppRelease(version, code, "", "", "", "")) }.exceptionOrNull()?.message
        }
        val good = StandInApk.build(StandInApk.microPos, 4018, "4.0.18")
        // A matching APK passes with or without a catalogue code.
        assertEquals(listOf(null, null), listOf(refusal(good, "4.0.18", 4018), refusal(good, "4.0.18", null)))
        // Refused in order: another package, a code no higher than installed, a code other than
        // the catalogue's, a version name other than the catalogue's, a version name below
        // installed, and a truncated file.
        assertEquals(
            listOf("APK-ul aparține altei aplicații.", "APK-ul trebuie să aibă un VersionCode mai mare decât cel instalat.",
                "VersionCode diferă de catalog.", "Versiunea APK diferă de catalog.",
                "APK-ul conține o versiune anterioară celei instalate.", "Fișierul descărcat nu este un APK valid."),
            listOf(
                refusal(StandInApk.build(StandInApk.fiscalNet, 4018, "4.0.18"), "4.0.18", 4018),
                refusal(StandInApk.build(StandInApk.microPos, 4017, "4.0.18"), "4.0.18", null),
                refusal(good, "4.0.18", 4019),
                refusal(good, "4.0.19", 4018),
                refusal(StandInApk.build(StandInApk.microPos, 4018, "4.0.16"), "4.0.16", 4018),
                refusal(good.copyOf(good.size / 2), "4.0.18", 4018),
            ),
        )
        // With another installed signer, a valid APK is refused.
        packages.getInternalMutablePackageInfo(app.packageName).signingInfo = ShadowArchiveSigners.signingInfo(Signature("0badc0de"))
        assertEquals("Semnătura APK diferă de cea a aplicației instalate.", refusal(good, "4.0.18", 4018))
    }
}
