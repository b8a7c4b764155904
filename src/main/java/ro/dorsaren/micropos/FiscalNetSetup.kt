/*
 * Downloads, checks and hands off the install of a separate driver APK, keeping the shared status
 * that screens show. prepare checks its preconditions and then works on one background thread.
 * open follows redirects by hand, the body is copied with progress, and validate checks the file
 * before it is renamed to a fixed cache path. Results go back to the main thread, which updates
 * busy, ready, progress and message and calls every listener. After a ready download,
 * installIntent builds the installer request, launched records a pending flag before it runs, and
 * returned clears that flag.
 */
package ro.dorsaren.micropos

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.system.Os
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

object FiscalNetSetup {
    const val APK_URL = "https://updates.example/app/FiscalNet/FiscalNet.apk"
    const val PLAY_URL = "https://play.google.com/store/apps/details?id=com.dorsaren.fiscalnet"
    private const val CERTIFICATE = "9e94d2169f8fd275ee537430f87f97c90d1c50d95a924b3b3ca7892ce33bd58b"
    /**
     * A declared Content-Length above 128 MiB fails the require in prepare.
     */
    private const val MAX_APK = 128L * 1024L * 1024L
    val listeners = mutableSetOf<() -> Unit>()
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private val cancelled = AtomicBoolean()
    /**
     * Volatile so that cancel, called from another thread, sees the request that is open at that
     * moment and can disconnect it.
     */
    @Volatile private var connection: HttpURLConnection? = null
    var busy = false
        private set
    var ready = false
        private set
    /**
     * -1 means the percentage is not known, either before the first chunk or when the server sends
     * no length.
     */
    var progress = -1
        private set
    var message = ""
        private set

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("fiscalnet-install", Context.MODE_PRIVATE)
    fun pending(context: Context) = prefs(context).getBoolean("pending", false)
    fun file(context: Context) = File(context.cacheDir, "fiscalnet-install/FiscalNet.apk")
    fun uri(context: Context): Uri = Uri.parse("content://${context.packageName}.fiscalnet-apk/FiscalNet.apk")
    fun playIntent(): Intent = Intent(Intent.ACTION_VIEW, Uri.parse(PLAY_URL)).setPackage("com.android.vending")

    private fun changed() {
        // Works on a copy, so a listener may add or remove itself while it is being notified.
        listeners.toList().forEach { it() }
    }

    private fun text(context: Context, id: Int, vararg values: Any): String =
        PosLanguage.context(context).getString(id, *values)

    @Suppress("DEPRECATION")
    fun validate(context: Context, apk: File) {
        val flags = if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES
        else PackageManager.GET_SIGNATURES
        val info = context.packageManager.getPackageArchiveInfo(apk.path, flags)
            ?: error(text(context, R.string.driver_install_invalid))
        if (info.packageName != "com.dorsaren.fiscalnet" || UpdateApkVerifier.code(info) <= 0) {
            error(text(context, R.string.driver_install_invalid))
        }
        val signers = if (Build.VERSION.SDK_INT >= 28)
            info.signingInfo?.apkContentsSigners.orEmpty()
        else info.signatures.orEmpty()
        // Zero or several signers give null, which never matches, so they are rejected. Each byte
        // is masked to 0..255, so -1 becomes "ff" instead of a sign-extended value.
        val actual = if (signers.size == 1) MessageDigest.getInstance("SHA-256").digest(signers[0].toByteArray())
            .joinToString("") { "%02x".format(it.toInt() and 0xff) } else null
        if (actual != CERTIFICATE) error(text(context, R.string.driver_install_signature))
        if ((info.applicationInfo?.minSdkVersion ?: 1) > Build.VERSION.SDK_INT)
            error(text(context, R.string.driver_install_android))
    }

    /**
     * The cache file can be deleted from under a ready flag, so both must hold.
     */
    fun hasReadyFile(context: Context) = ready && file(context).isFile

    /**
     * Throws at once when called from a store build, when the driver is already installed, or
     * while operations or an app update are pending. It returns quietly if a download is already
     * running. connect lets the caller replace how connections are opened.
     */
    fun prepare(
        context: Context,
        connect: (URL) -> HttpURLConnection = { it.openConnection() as HttpURLConnection },
    ) {
        val app = context.applicationContext as PosApp
        check(!AppUpdateInstaller.fromPlay(app))
        check(FiscalNet.installedPackage(app) == null)
        if (app.active != null || AppUpdateInstaller.pending(app)) {
            error(text(app, R.string.update_wait_operations))
        }
        if (busy) return
        busy = true
        ready = false
        progress = -1
        cancelled.set(false)
        message = text(app, R.string.driver_install_downloading)
        changed()
        worker.execute {
            var temp: File? = null
            val result = runCatching {
                val target = file(app)
                // A previously launched install reuses the already downloaded file.
                if (pending(app) && target.isFile) {
                    validate(app, target)
                    check(!cancelled.get())
                    return@runCatching
                }
                // Removes temp files left by earlier interrupted downloads, and leaves
                // FiscalNet.apk itself alone.
                check(target.parentFile.isDirectory || target.parentFile.mkdirs())
                target.parentFile.listFiles().orEmpty()
                    .filter { it.isFile && it.name.startsWith("download-") && it.extension == "apk" }
                    .forEach { it.delete() }
                val out = File.createTempFile("download-", ".apk", target.parentFile)
                temp = out
                val connection = open(APK_URL, connect)
                try {
                    val size = connection.contentLengthLong
                    require(size <= MAX_APK)
                    // Room for the download plus the installer's own copy.
                    val required = if (size > 0) size * 2 + (16L shl 20) else 32L shl 20
                    if (out.usableSpace < required)
                        error(text(app, R.string.driver_install_space))
                    connection.inputStream.use { input ->
                        FileOutputStream(out).use { output ->
                            var last = -2
                            UpdateCatalog.copyVerified(
                                input, output, "", size, isCancelled = cancelled::get,
                            ) { done, total ->
                                val percent = if (total > 0) (done * 100 / total).toInt() else -1
                                if (percent != last) {
                                    last = percent
                                    main.post { progress = percent; changed() }
                                }
                            }
                            // Forces the bytes to disk before the rename, so the target never
                            // names a half-written file.
                            output.fd.sync()
                        }
                    }
                } finally {
                    connection.disconnect()
                    // Cleared so a later cancel does not disconnect a request that has already
                    // finished.
                    this.connection = null
                }
                // A cancel that arrives between steps turns the run into a failure, so ready stays
                // false.
                check(!cancelled.get())
                validate(app, out)
                check(!cancelled.get())
                Os.rename(out.path, target.path)
                check(!cancelled.get())
            }
            // After a successful rename the temp path no longer exists, so this only removes
            // partial or rejected downloads.
            temp?.delete()
            main.post {
                busy = false
                progress = -1
                ready = result.isSuccess
                if (result.isFailure) {
                    // Without the flag, the next prepare downloads again instead of reusing the
                    // file.
                    prefs(app).edit().remove("pending").apply()
                }
                message = result.fold({ text(app, R.string.driver_install_ready) }) {
                    // A failure caused by cancel gets its own message, not the exception text.
                    if (cancelled.get()) text(app, R.string.driver_install_cancelled)
                    else text(app, R.string.driver_install_failed, it.localizedMessage.orEmpty())
                }
                changed()
            }
        }
    }

    private fun open(
        value: String,
        connect: (URL) -> HttpURLConnection,
    ): HttpURLConnection {
        // Only this first address is checked with true. Redirect targets use the default check.
        var address = UpdateCatalog.https(value, true).toURL()
        // Redirects are followed by hand so each target goes through the HTTPS check.
        repeat(5) {
            // Checked before each request so a cancel stops further redirect hops.
            if (cancelled.get()) error("Check failed.")
            val candidate = connect(address)
            connection = candidate
            candidate.instanceFollowRedirects = false
            candidate.useCaches = false
            candidate.connectTimeout = 15_000
            candidate.readTimeout = 15_000
            candidate.setRequestProperty("Cache-Control", "no-cache, no-store")
            try {
                val status = candidate.responseCode
                if (status in listOf(301, 302, 303, 307, 308)) {
                    // The Location header is resolved against the current address, so relative
                    // redirects work.
                    val next = address.toURI()
                        .resolve(candidate.getHeaderField("Location") ?: error("Redirecționare fără destinație."))
                        .toString()
                    address = UpdateCatalog.https(next).toURL()
                    candidate.disconnect()
                } else {
                    // Any other status fails here. The catch disconnects before it rethrows.
                    check(status in 200..299) { "HTTP $status" }
                    return candidate
                }
            } catch (e: Exception) {
                candidate.disconnect()
                throw e
            }
        }
        // Reached after five responses that were all redirects.
        error("Prea multe redirecționări.")
    }

    fun cancel() {
        // The flag is set first, so the stream error caused by the disconnect is reported as a
        // cancellation.
        cancelled.set(true)
        connection?.disconnect()
    }

    fun installIntent(context: Context): Intent {
        check(!AppUpdateInstaller.fromPlay(context))
        check(ready && !busy && file(context).isFile)
        check(FiscalNet.installedPackage(context) == null)
        // From Android 8 the app must be allowed to request package installs.
        check(Build.VERSION.SDK_INT < 26 || context.packageManager.canRequestPackageInstalls())
        // The APK is shared through the content URI with a read grant, and EXTRA_RETURN_RESULT
        // asks the installer to report its outcome.
        return Intent(Intent.ACTION_INSTALL_PACKAGE)
            .setDataAndType(uri(context), "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            .putExtra(Intent.EXTRA_RETURN_RESULT, true)
    }

    fun launched(context: Context) {
        // commit writes at once, and the check throws if the write fails. The flag lets prepare
        // reuse the file after the app restarts.
        check(prefs(context).edit().putBoolean("pending", true).commit())
    }

    fun returned(context: Context, reason: String? = null) {
        prefs(context).edit().remove("pending").apply()
        // A caller's reason is used only when the package is still not installed.
        message = if (FiscalNet.installedPackage(context) != null) text(context, R.string.driver_install_done)
        else reason ?: text(context, R.string.driver_install_unconfirmed)
        changed()
    }
}
