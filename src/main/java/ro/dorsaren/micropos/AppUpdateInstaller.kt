/*
 * Installs a downloaded APK update through the platform PackageInstaller and tracks the single
 * outstanding session across process restarts. The session id, the expected version code and a
 * serialized confirmation intent are kept in private SharedPreferences: install records them,
 * receive reacts to the installer's broadcast, resume launches the stored confirmation on a
 * visible activity, and finish, cancel or recover clear them. reserveAppUpdate is called when an
 * install starts or is recovered, and releaseAppUpdate whenever the record is cleared. The
 * in-memory foreground reference and confirmationInFlight flag only decide when the confirmation
 * screen is shown.
 */
package ro.dorsaren.micropos

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException

object AppUpdateInstaller {
    private const val ACTION_SUFFIX = ".APP_UPDATE_RESULT"
    private val main = Handler(Looper.getMainLooper())
    /**
     * Weak, so a finished activity is not kept alive; resume sets it and pause clears it.
     */
    private var foreground: WeakReference<Activity>? = null
    /**
     * Set once a confirmation screen has been started, so repeated resume calls do not launch it
     * again until force is passed or the record is cleared.
     */
    private var confirmationInFlight = false

    private fun prefs(context: Context) = context.getSharedPreferences("app-update-install", Context.MODE_PRIVATE)

    /**
     * A negative id, including the -1 default when nothing is stored, means no install is
     * outstanding.
     */
    fun pending(context: Context): Boolean = prefs(context).getInt("session", -1) >= 0

    fun recover(app: PosApp) {
        val context: Context = app
        val session = prefs(context).getInt("session", -1)
        val installer = app.packageManager.packageInstaller
        // Abandons every other session this app owns for its own package, leaving only the
        // recorded one.
        installer.mySessions.filter { it.appPackageName == app.packageName && it.sessionId != session }
            .forEach { runCatching { installer.abandonSession(it.sessionId) } }
        if (session < 0) return
        // With no stored version code, the Long.MAX_VALUE default makes the installed-version test
        // fail, so the outcome depends only on whether the session still exists.
        val expected = prefs(context).getLong("versionCode", Long.MAX_VALUE)
        val current = UpdateApkVerifier.code(app.packageManager.getPackageInfo(app.packageName, 0))
        val sessionInfo = installer.getSessionInfo(session)
        // Example: the record says 120 and the installed app now reports 120, so the update took
        // effect even if the result broadcast was lost, and success is reported. At 119 with the
        // session gone, the install failed. At 119 with the session still present, the reservation
        // is taken again and the record is kept.
        if (current >= expected) {
            if (sessionInfo != null) runCatching { installer.abandonSession(session) }
            finish(app, true, "")
        } else if (sessionInfo != null) app.reserveAppUpdate() else finish(app, false, "")
    }

    @Throws(PackageManager.NameNotFoundException::class, IOException::class)
    fun install(app: PosApp, file: File, release: AppRelease, cancelled: () -> Boolean = { false }) {
        val context: Context = app
        if (fromPlay(context)) throw IllegalStateException(app.getString(R.string.update_play_only))
        if (pending(context)) throw IllegalStateException(app.getString(R.string.update_pending))
        if (app.operator()?.manager != true) throw IllegalStateException(app.getString(R.string.update_manager_only))
        // From API 26 the user must allow this app to install packages, and this is checked before
        // any session is created.
        if (Build.VERSION.SDK_INT >= 26 && !app.packageManager.canRequestPackageInstalls()) {
            throw IllegalStateException(app.getString(R.string.update_allow_install))
        }
        UpdateApkVerifier.validate(context, file, release)
        // Reserved before the session exists, so any failure below can release it in the catch
        // block.
        app.reserveAppUpdate()
        val installer = app.packageManager.packageInstaller
        var sessionId = -1
        try {
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
                setAppPackageName(app.packageName)
                setSize(file.length())
                if (Build.VERSION.SDK_INT >= 31) {
                    // On API 31+ this forces the system confirmation dialog, so the first result
                    // broadcast is STATUS_PENDING_USER_ACTION.
                    setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED)
                }
            }
            sessionId = installer.createSession(params)
            installer.openSession(sessionId).use { session ->
                session.openWrite("base.apk", 0, file.length()).use { output ->
                    file.inputStream().use { it.copyTo(output, 32768) }
                    // fsync makes the written bytes durable before the session is committed.
                    session.fsync(output)
                }
                val archive = app.packageManager.getPackageArchiveInfo(file.absolutePath, 0)
                    ?: throw IllegalStateException("APK nevalid.")
                // Written with a synchronous commit before the session is committed, so recover
                // and receive can match the result even if the process dies; check throws if the
                // write fails.
                check(prefs(context).edit()
                    .putInt("session", sessionId)
                    .putLong("versionCode", UpdateApkVerifier.code(archive))
                    .remove("confirmation")
                    .commit())
                val intent = Intent(context, AppUpdateInstallReceiver::class.java)
                    .setAction(app.packageName + ACTION_SUFFIX)
                    .setData(Uri.parse("micropos-update://session/$sessionId"))
                // On API 31+ the installer adds status extras to the broadcast, which needs a
                // mutable PendingIntent.
                val mutable = if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0
                if (cancelled()) throw CancellationException()
                session.commit(PendingIntent.getBroadcast(
                    context,
                    sessionId,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or mutable
                ).intentSender)
            }
        } catch (error: Exception) {
            if (sessionId >= 0) {
                runCatching { installer.abandonSession(sessionId) }
                // A session that could not be abandoned stays recorded as pending.
                if (runCatching { installer.getSessionInfo(sessionId) != null }.getOrDefault(true)) {
                    check(prefs(context).edit().putInt("session", sessionId).commit())
                    throw IllegalStateException(app.getString(R.string.update_pending), error)
                }
            }
            // Otherwise nothing is outstanding, so the record is cleared, the reservation is
            // released and the original error is rethrown.
            prefs(context).edit()
                .remove("session")
                .remove("versionCode")
                .remove("confirmation")
                .commit()
            app.releaseAppUpdate()
            throw error
        }
    }

    fun cancel(app: PosApp) {
        val context: Context = app
        val session = prefs(context).getInt("session", -1)
        // Only a session the installer still knows is abandoned; the record is cleared either way.
        if (session >= 0 && app.packageManager.packageInstaller.getSessionInfo(session) != null) {
            app.packageManager.packageInstaller.abandonSession(session)
        }
        check(prefs(context).edit()
            .remove("session")
            .remove("versionCode")
            .remove("confirmation")
            .commit())
        confirmationInFlight = false
        app.releaseAppUpdate()
        AppUpdates.installerResult(context, R.string.update_cancelled)
    }

    fun resume(activity: Activity, force: Boolean = false) {
        foreground = WeakReference(activity)
        val context: Context = activity
        // Reads as !pending || (confirmationInFlight && !force): there is no outstanding session,
        // or a confirmation was already shown and the call is not forced.
        if (!pending(context) || confirmationInFlight && !force) return
        val uri = prefs(context).getString("confirmation", null) ?: return
        runCatching {
            // Rebuilds the confirmation intent that receive saved as a URI string.
            activity.startActivity(Intent.parseUri(uri, Intent.URI_INTENT_SCHEME))
            confirmationInFlight = true
        }.onFailure {
            AppUpdates.installerResult(context, R.string.update_confirmation_failed)
        }
    }

    fun pause(activity: Activity) {
        // Identity check, so a late pause from an older activity does not clear a newer one set by
        // resume.
        if (foreground?.get() === activity) foreground = null
    }

    fun receive(app: PosApp, intent: Intent) {
        val context: Context = app
        val expected = prefs(context).getInt("session", -1)
        // Broadcasts are dropped unless a session is recorded and the action, scheme, host and id
        // all match it, so results from abandoned sessions are ignored.
        if (expected < 0 || intent.action != app.packageName + ACTION_SUFFIX) return
        val uri = intent.data
        if (uri?.scheme != "micropos-update" || uri?.host != "session") return
        val sessionId = intent.data?.lastPathSegment?.toIntOrNull() ?: return
        if (sessionId != expected) return
        // A missing status counts as a failure.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            val confirmation = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
            if (confirmation != null) {
                // Stored as a URI string so it outlives the process and resume can relaunch it.
                check(prefs(context).edit().putString("confirmation", confirmation.toUri(Intent.URI_INTENT_SCHEME)).commit())
                // On the main thread, the confirmation is shown at once on the remembered activity
                // if it is neither finishing nor destroyed; otherwise the next resume call shows
                // it.
                main.post { (foreground?.get()?.takeIf { !it.isFinishing && !it.isDestroyed })?.let(::resume); AppUpdates.installerResult(context, R.string.update_confirm_android) }
            } else AppUpdates.installerResult(context, R.string.update_confirmation_failed)
            return
        }
        finish(app, status == PackageInstaller.STATUS_SUCCESS, intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE).orEmpty())
    }

    /**
     * Clears the whole record and resets the in-flight flag before reporting, so a new install can
     * start.
     */
    private fun finish(app: PosApp, success: Boolean, reason: String) {
        val context: Context = app
        check(prefs(context).edit()
            .remove("session")
            .remove("versionCode")
            .remove("confirmation")
            .commit())
        confirmationInFlight = false
        app.releaseAppUpdate()
        AppUpdates.installerResult(context, if (success) R.string.update_success else R.string.update_install_failed, reason)
    }

    fun fromPlay(context: Context): Boolean {
        // API 30+ uses getInstallSourceInfo and older versions use the deprecated
        // getInstallerPackageName; any exception yields null, which is passed on to
        // UpdateCatalog.play.
        val installer = runCatching {
            if (Build.VERSION.SDK_INT >= 30) context.packageManager.getInstallSourceInfo(context.packageName).installingPackageName
            else @Suppress("DEPRECATION") context.packageManager.getInstallerPackageName(context.packageName)
        }.getOrNull()
        return UpdateCatalog.play(installer)
    }
}
