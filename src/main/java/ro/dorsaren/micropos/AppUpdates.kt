/*
 * Checks a remote JSON release feed for newer builds of the app, downloads a chosen APK while
 * verifying its hash and length, and hands the file to an installer. All network and file work
 * runs on one background thread. Results and progress are posted back to the main thread, which
 * updates busy, message, progress or releases and then calls every registered listener. A check
 * and a download share the busy flag, so only one runs at a time. cancel sets a shared flag and
 * disconnects whichever connection open stored last.
 */
package ro.dorsaren.micropos

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

object AppUpdates {
    private const val DEFAULT_FEED = "https://updates.example/app/updates_android.json"
    /**
     * A single thread runs cache cleanup, checks and downloads in submission order, so they never
     * overlap.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Reset at the start of each check or download, and read by open, the copy loop and the result
     * handlers.
     */
    private val cancelled = AtomicBoolean(false)
    var releases = emptyList<AppRelease>(); private set
    /**
     * Volatile because cancel reads it from another thread to abort the request in flight; it is
     * set to null after each request ends.
     */
    @Volatile private var connection: HttpURLConnection? = null
    var busy = false; private set
    var message = ""; private set
    /**
     * -1 means idle or unknown length; otherwise it holds a percentage.
     */
    var progress = -1; private set
    /**
     * Called with no arguments after each state change; notifyChanged iterates a copy, so a
     * listener may remove itself while being called.
     */
    val listeners = mutableSetOf<() -> Unit>()

    private fun prefs(context: Context) =
        context.getSharedPreferences("app-updates", Context.MODE_PRIVATE)

    fun source(context: Context): String =
        prefs(context).getString("feed", DEFAULT_FEED)!!

    /**
     * Refused while a task runs or an install is pending. Removing checkedAt resets the last check
     * time to 0, because that check belonged to the old feed. commit is synchronous, so a failed
     * write throws before the cached releases are cleared.
     */
    fun changeSource(context: Context, feed: String) {
        if (busy || AppUpdateInstaller.pending(context))
            error("Check failed.")
        UpdateCatalog.https(feed)
        check(prefs(context).edit()
            .putString("feed", feed)
            .remove("checkedAt")
            .commit()) { "Check failed." }
        releases = emptyList()
        message = ""
        notifyChanged()
    }

    /**
     * Returns the first newer entry in feed order, so the feed's ordering decides which of several
     * newer releases is offered.
     */
    fun available(): AppRelease? = releases.firstOrNull {
        it.newerThan(BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE.toLong())
    }
    fun checkedAt(context: Context): Long =
        prefs(context).getLong("checkedAt", 0)

    /**
     * Skipped for Play installs. The cleanup of leftover download-*.apk files is queued before
     * check's task on the same thread, so it finishes before the check starts.
     */
    fun start(app: PosApp) {
        if (AppUpdateInstaller.fromPlay(app)) return
        worker.execute {
            File(app.cacheDir, "app-updates").listFiles().orEmpty()
                .filter { it.isFile && it.name.startsWith("download-") &&
                    it.extension == "apk" }
                .forEach { it.delete() }
        }
        check(app)
    }

    fun check(context: Context) {
        val app = context.applicationContext as PosApp
        if (busy) return
        if (AppUpdateInstaller.fromPlay(app)) return
        busy = true
        cancelled.set(false)
        progress = -1
        message = PosLanguage.context(app).getString(R.string.update_checking)
        notifyChanged()
        // The feed is read on the calling thread, so the worker uses the source that was current
        // when the check was requested.
        val target = source(app)
        worker.execute {
            val result = runCatching {
                loadReleases(target, app.packageName)
            }
            main.post {
                busy = false
                result.onSuccess {
                    releases = it
                    prefs(app).edit()
                        .putLong("checkedAt", System.currentTimeMillis()).apply()
                    message = PosLanguage.context(app).getString(
                        when {
                            it.isEmpty() -> R.string.update_no_android
                            available() == null -> R.string.update_current
                            else -> R.string.update_found
                        }
                    )
                }.onFailure {
                    // A failure caused by cancel reports the cancelled text instead of the
                    // exception text.
                    message = if (cancelled.get()) {
                        PosLanguage.context(app).getString(R.string.update_cancelled)
                    } else {
                        PosLanguage.context(app).getString(
                            R.string.update_check_failed,
                            it.localizedMessage.orEmpty()
                        )
                    }
                }
                notifyChanged()
            }
        }
    }

    fun download(context: Context, selected: AppRelease) {
        val app = context.applicationContext as PosApp
        // Play installs throw here, while a busy state or a pending install returns silently.
        if (AppUpdateInstaller.fromPlay(app)) {
            error(app.getString(R.string.update_play_only))
        }
        if (busy || AppUpdateInstaller.pending(app)) return
        busy = true
        cancelled.set(false)
        progress = -1
        message = PosLanguage.context(app).getString(R.string.update_downloading)
        notifyChanged()
        val target = source(app)
        worker.execute {
            var output: File? = null
            val result = runCatching {
                // The catalog is fetched again and matched on both version and code, so the URL
                // and hash come from the live feed rather than from a stale check.
                val release = loadReleases(target, app.packageName).firstOrNull {
                    UpdateCatalog.compare(it.version, selected.version) == 0 &&
                        it.code == selected.code
                } ?: error(
                    "Versiunea selectat\u0103 nu mai exist\u0103 \u00een catalog. " +
                        "Verific\u0103 din nou actualiz\u0103rile."
                )
                // Rejects the download if the matched entry is no longer newer than the running
                // build.
                check(release.newerThan(BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE.toLong())) {
                    "Check failed."
                }
                val dir = File(app.cacheDir, "app-updates")
                if (!dir.isDirectory && !dir.mkdirs()) error("Check failed.")
                // A unique name with the download- prefix and .apk suffix, which is the pattern
                // start() deletes.
                val file = File.createTempFile("download-", ".apk", dir)
                output = file
                val source = open(release.url)
                try {
                    val total = source.contentLengthLong
                    // Example: a 40 MB body reserves 40×2+16 = 96 MB; an unknown length (-1)
                    // reserves only 16 MB.
                    val reserved = if (total > 0) total * 2 + 16L * 1024L * 1024L else 16L * 1024L * 1024L
                    check(dir.usableSpace >= reserved) {
                        "Spa\u021biu insuficient pentru desc\u0103rcarea \u0219i instalarea APK-ului."
                    }
                    source.inputStream.use { remote ->
                        file.outputStream().use { local ->
                            var lastPercent = -2
                            UpdateCatalog.copyVerified(
                                input = remote, output = local,
                                expectedSha256 = release.sha256,
                                expectedLength = total,
                                isCancelled = cancelled::get,
                            ) { copied, expected ->
                                val percent = if (expected > 0) ((copied * 100) / expected).toInt() else -1
                                // Example: 5,000,000 of 20,000,000 bytes gives 25. Posting only on
                                // change limits the updates to about one per percent. Because
                                // lastPercent starts at -2, the first callback always posts, even
                                // when the result is -1.
                                if (percent != lastPercent) {
                                    lastPercent = percent
                                    main.post {
                                        progress = percent
                                        notifyChanged()
                                    }
                                }
                            }
                            // Flushes the APK to disk before validation and install read it.
                            local.fd.sync()
                        }
                    }
                } finally {
                    // Runs on failure too, so cancel never holds a finished connection.
                    source.disconnect()
                    connection = null
                }
                // Checked again after the transfer and after validation, so a cancel that arrives
                // between steps stops the work before install.
                check(!cancelled.get()) { "Check failed." }
                main.post {
                    message = PosLanguage.context(app).getString(R.string.update_verifying)
                    notifyChanged()
                }
                UpdateApkVerifier.validate(app, file, release)
                check(!cancelled.get()) { "Check failed." }
                AppUpdateInstaller.install(app, file, release, cancelled::get)
            }
            output?.delete()
            main.post {
                busy = false
                progress = -1
                // On success, the user is asked to confirm the Android install prompt.
                message = result.fold(
                    { PosLanguage.context(app).getString(R.string.update_confirm_android) },
                    {
                        if (cancelled.get()) {
                            PosLanguage.context(app).getString(R.string.update_cancelled)
                        } else {
                            PosLanguage.context(app).getString(
                                R.string.update_download_failed,
                                it.localizedMessage.orEmpty()
                            )
                        }
                    }
                )
                notifyChanged()
            }
        }
    }

    /**
     * Does not clear busy; the running task ends, and its main-thread post resets the state.
     */
    fun cancel() {
        cancelled.set(true)
        connection?.disconnect()
    }

    /**
     * Lets installer callbacks, which may run off the main thread, set the message through the
     * main thread.
     */
    fun installerResult(context: Context, messageId: Int, vararg values: Any) {
        val app = context.applicationContext
        main.post {
            message = PosLanguage.context(app).getString(messageId, *values)
            notifyChanged()
        }
    }

    private fun notifyChanged() { listeners.toList().forEach { it() } }

    /**
     * Buffers the catalog in memory, capped at 1 shl 20 = 1,048,576 bytes, and decodes it as UTF-8
     * for parsing against the package name.
     */
    private fun loadReleases(target: String, packageName: String): List<AppRelease> {
        val source = open(target)
        try {
            val buffer = ByteArrayOutputStream()
            source.inputStream.use {
                UpdateCatalog.copyVerified(
                    input = it, output = buffer, expectedSha256 = "",
                    expectedLength = source.contentLengthLong,
                    maxBytes = 1L shl 20,
                    isCancelled = cancelled::get,
                )
            }
            return UpdateCatalog.parse(buffer.toString("UTF-8"), packageName)
        } finally {
            source.disconnect()
            connection = null
        }
    }

    /**
     * Makes at most 5 requests; a sixth hop throws. Each Location is resolved against the current
     * URL, so relative redirects work.
     */
    private fun open(value: String): HttpURLConnection {
        var url = UpdateCatalog.https(value).toURL()
        // Redirects are followed by hand so that every target is checked again.
        repeat(5) {
            if (cancelled.get()) throw CancellationException()
            connection = (url.openConnection() as HttpURLConnection).apply {
                instanceFollowRedirects = false
                useCaches = false
                connectTimeout = 15_000
                readTimeout = 15_000
                setRequestProperty("Cache-Control", "no-cache, no-store")
            }
            try {
                // Reading responseCode performs the request.
                val code = connection!!.responseCode
                // 301, 302, 303, 307 and 308 are redirects; any other code outside 2xx throws.
                if (code !in listOf(HttpURLConnection.HTTP_MOVED_PERM,
                        HttpURLConnection.HTTP_MOVED_TEMP,
                        HttpURLConnection.HTTP_SEE_OTHER, 307, 308)) {
                    check(code in 200..299) { "Serverul de actualiz\u0103ri a r\u0103spuns HTTP $code." }
                    return connection!!
                }
                val location = connection!!.getHeaderField("Location")
                    ?: error("Redirec\u021bionare f\u0103r\u0103 destina\u021bie.")
                url = UpdateCatalog.https(url.toURI().resolve(location).toString()).toURL()
                // The redirect response is closed before the next hop opens.
                connection!!.disconnect()
            } catch (error: Exception) {
                // Any failure disconnects before it is rethrown, so no connection is left open.
                connection?.disconnect()
                throw error
            }
        }
        error("Prea multe redirec\u021bion\u0103ri la desc\u0103rcare.")
    }
}
