// Stand-in for updates.example (update feed and APK host): serves the files in a folder as they are,
// and writes feed entries whose Sha256 and size come from the APK bytes published.
package ro.dorsaren.micropos.stubs

import org.json.JSONArray
import org.json.JSONObject
import ro.dorsaren.micropos.BuildConfig
import java.io.File
import java.security.MessageDigest
import java.time.LocalDate
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Static file host under [root] (-Dstubs.out/stubs/updates); GET and HEAD only. */
object UpdateHost {
    const val HOST = "updates.example"
    /** Read by AppUpdates (its DEFAULT_FEED). */
    const val FEED = "/app/updates_android.json"
    /** UpdateCatalog.DEFAULT_FEED; kept in step with [FEED]. */
    const val MICROPOS_FEED = "/app/MicroPos/updates_android.json"
    const val MICROPOS_APK = "/app/MicroPos/MicroPos.apk"
    /** FiscalNetSetup.APK_URL. */
    const val FISCALNET_APK = "/app/FiscalNet/FiscalNet.apk"
    const val MICROPOS_PACKAGE = "com.dorsaren.micropos"
    val root = File(System.getProperty("stubs.out", "target"), "stubs/updates")
    /** While set, every answer waits for it (at most 10 s): a transfer in flight, as the app can cancel it. */
    @Volatile var hold: CountDownLatch? = null

    /**
     * Routes [HOST] on [HttpsHost] and starts it. An empty folder is first given the FiscalNet
     * stand-in APK and a MicroPOS stand-in of the version under test, listed in both feeds.
     */
    @Synchronized
    fun start() {
        if (!file(FISCALNET_APK).isFile) publish(FISCALNET_APK, StandInApk.build(StandInApk.fiscalNet))
        if (!file(FEED).isFile) publishMicroPos(BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE)
        HttpsHost.route(HOST, ::serve)
        HttpsHost.start()
    }

    /** Empties the folder; the next [start] seeds it again. */
    @Synchronized
    fun reset() {
        root.deleteRecursively()
    }

    fun url(path: String) = "https://$HOST$path"

    @Synchronized
    fun publish(path: String, bytes: ByteArray) {
        file(path).apply { parentFile.mkdirs() }.writeBytes(bytes)
    }

    /**
     * Writes [apk] at [path] and lists it in [feeds], dropping the entries for that file or for the
     * same release. Returns the entry written.
     */
    @Synchronized
    fun publishRelease(
        apk: ByteArray,
        versionName: String,
        versionCode: Long?,
        path: String = MICROPOS_APK,
        packageName: String = MICROPOS_PACKAGE,
        updateInfo: String = "",
        releaseDate: String = LocalDate.now().toString(),
        feeds: List<String> = listOf(FEED, MICROPOS_FEED),
    ): JSONObject {
        publish(path, apk)
        val entry = JSONObject()
            .put("OperatingSystem", "Android").put("Framework", "Kotlin")
            .put("PackageName", packageName).put("VersionName", versionName)
            .put("VersionCode", versionCode ?: JSONObject.NULL)
            .put("DownloadLink", url(path))
            .put("Sha256", MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) })
            .put("Size", apk.size).put("UpdateInfo", updateInfo).put("ReleaseDate", releaseDate)
        for (feed in feeds) {
            val old = file(feed).takeIf(File::isFile)?.let { JSONArray(it.readText()) } ?: JSONArray()
            // An entry for the file just replaced, or for the same release, no longer holds.
            val kept = (0 until old.length()).map(old::getJSONObject).filterNot {
                it.optString("DownloadLink") == url(path) || it.optString("PackageName") == packageName &&
                    it.optString("VersionName") == versionName && it.opt("VersionCode") == entry.opt("VersionCode")
            }
            publish(feed, JSONArray(kept + entry).toString(2).toByteArray())
        }
        return entry
    }

    /** Builds a MicroPOS stand-in APK of that version (stand-in signer) and publishes it. */
    fun publishMicroPos(versionName: String, versionCode: Int, updateInfo: String = ""): ByteArray =
        StandInApk.build(StandInApk.microPos, versionCode, versionName).also {
            publishRelease(it, versionName, versionCode.toLong(), updateInfo = updateInfo)
        }

    private fun file(path: String): File {
        val file = File(root, path.trimStart('/')).canonicalFile
        require(file.path.startsWith(root.canonicalPath + File.separator)) { "Outside the update folder: $path" }
        return file
    }

    private fun serve(request: Request): Response {
        if (request.method != "GET" && request.method != "HEAD") return Response.text("Method not allowed.", 405)
        hold?.await(10, TimeUnit.SECONDS)
        val file = runCatching { file(request.path) }.getOrNull()?.takeIf(File::isFile)
            ?: return Response.text("Not found: ${request.path}", 404)
        val type = when (file.extension) {
            "json" -> "application/json; charset=utf-8"
            "apk" -> "application/vnd.android.package-archive"
            else -> "application/octet-stream"
        }
        return Response(200, file.readBytes(), mapOf("Content-Type" to type))
    }
}
