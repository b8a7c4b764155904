/*
 * Turns the JSON update feed into AppRelease entries, compares dotted version strings, checks
 * HTTPS links, and streams a download while hashing it. parse uses version and https to filter and
 * check each entry, then uses compare to remove duplicates and order the list. copyVerified checks
 * a stream against an expected length and a 64-character hex SHA-256, which is the Sha256 form
 * that parse accepts. MAX_FEED and MAX_APK are byte caps on the feed text and on the download.
 */
package ro.dorsaren.micropos

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import java.io.InputStream
import java.io.OutputStream
import java.net.URI
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

object UpdateCatalog {
    const val DEFAULT_FEED = "https://updates.example/app/MicroPos/updates_android.json"
    const val DEFAULT_APK = "https://updates.example/app/MicroPos/MicroPos.apk"
    const val MAX_FEED = 1024L * 1024L
    const val MAX_APK = 128L * 1024L * 1024L

    /**
     * Accepts an optional v or V prefix and one to four all-digit parts, padded with zeros to four
     * parts: "v2.5" becomes [2,5,0,0]. "2.5-beta", "1..2" or a part beyond Int range gives null.
     */
    fun version(value: String): List<Int>? {
        val parts = value.trim().removePrefix("v").removePrefix("V").split('.')
        if (parts.size !in 1..4) return null
        if (parts.any { it.isEmpty() || it.all { c -> c in '0'..'9' }.not() || it.toIntOrNull() == null }) return null
        return parts.map { it.toInt() } + List(4 - parts.size) { 0 }
    }

    /**
     * Parts are compared in order and the first difference decides, so "1.10" versus "1.9" is
     * positive. Either string being invalid throws.
     */
    fun compare(first: String, second: String): Int {
        val a = version(first) ?: throw IllegalArgumentException("Versiune nevalidă.")
        val b = version(second) ?: throw IllegalArgumentException("Versiune nevalidă.")
        repeat(4) { i -> if (a[i] != b[i]) return a[i].compareTo(b[i]) }
        return 0
    }

    /**
     * Requires the https scheme and a host, with no user-info and no fragment. With apk=true the
     * path must end in .apk in any case; the query string is not checked.
     */
    fun https(value: String, apk: Boolean = false): URI {
        val uri = URI(value)
        require(uri.scheme == "https" && !uri.host.isNullOrBlank() &&
            uri.rawUserInfo == null && uri.fragment == null) { "Introdu un link HTTPS valid." }
        require(!apk || uri.path.endsWith(".apk", ignoreCase = true)) {
            "Actualizarea Android trebuie să fie un fișier APK."
        }
        return uri
    }

    fun play(installer: String?) = installer == "com.android.vending"

    fun parse(source: String, packageName: String): List<AppRelease> {
        // The cap is counted in UTF-8 bytes, not in characters.
        require(source.toByteArray(Charsets.UTF_8).size <= MAX_FEED) { "Catalogul de actualizări este prea mare." }
        // A leading BOM is stripped first. The root may be a bare array, or an object whose
        // "updates" key is matched ignoring case.
        val value = JSONTokener(source.trimStart('\uFEFF')).nextValue()
        val releases = when (value) {
            is JSONArray -> value
            is JSONObject -> value.keys().asSequence().firstOrNull { it.equals("updates", ignoreCase = true) }
                .orEmpty().let(value::optJSONArray)
            else -> null
        } ?: throw IllegalStateException("Catalogul nu conține lista de versiuni.")
        // Field names are matched ignoring case; a missing field or a JSON null yields "", and
        // values are trimmed.
        fun text(item: JSONObject, name: String) = item.keys().asSequence()
            .firstOrNull { it.equals(name, ignoreCase = true) }
            ?.takeIf { !item.isNull(it) }?.let(item::optString)?.trim().orEmpty()
        val parsed = buildList {
            for (index in 0 until releases.length()) {
                val item = releases.optJSONObject(index) ?: continue
                // Entries that are not objects, have the wrong OS or framework, name another
                // package or carry a bad version are skipped. A bad link, hash or code throws and
                // stops the whole parse.
                if (!text(item, "OperatingSystem").equals("Android", true) ||
                    !text(item, "Framework").equals("Kotlin", true)) continue
                val packageReference = text(item, "PackageName")
                if (packageReference.isNotEmpty() && packageReference != packageName) continue
                val name = text(item, "VersionName").ifBlank { text(item, "VersionNumber") }
                if (version(name) == null) continue
                // An empty DownloadLink falls back to DEFAULT_APK; https is called here only to
                // check the link.
                val link = text(item, "DownloadLink").ifBlank { DEFAULT_APK }.also { https(it, true) }
                val hash = text(item, "Sha256")
                require(hash.isEmpty() || hash.matches(Regex("[a-fA-F0-9]{64}"))) { "SHA-256 nevalid în catalog." }
                // An empty VersionCode gives null, while "0", a negative value or non-numeric text
                // throws.
                val code = text(item, "VersionCode").takeIf(String::isNotEmpty)?.toLongOrNull()
                    ?.takeIf { it > 0 } ?: if (text(item, "VersionCode").isNotEmpty())
                    throw IllegalStateException("VersionCode nevalid în catalog.") else null
                add(AppRelease(name, code, link, text(item, "UpdateInfo"), text(item, "ReleaseDate"), hash))
            }
        }
        // Entries are grouped by parsed version and code, so "1.2" and "v1.2.0" with the same code
        // collapse into one. The result is sorted newest first by version, then by code, with a
        // null code counted as 0.
        return parsed.groupBy { version(it.version) to it.code }.values
            .map { group -> group.sortedWith { a, b ->
                when (val base = compare(b.version, a.version)) {
                    0 -> (b.code ?: 0L).compareTo(a.code ?: 0L)
                    else -> base
                }
            }.first() }
            .sortedWith { a, b -> when (val base = compare(b.version, a.version)) {
                0 -> (b.code ?: 0L).compareTo(a.code ?: 0L)
                else -> base
            } }
    }

    fun copyVerified(
        input: InputStream,
        output: OutputStream,
        expectedSha256: String,
        expectedLength: Long,
        maxBytes: Long = MAX_APK,
        isCancelled: () -> Boolean = { false },
        progress: (Long, Long) -> Unit = { _, _ -> },
    ): Long {
        // A negative expectedLength means the length is unknown; it passes here and the final
        // length check is skipped.
        require(expectedLength <= maxBytes) { "Pachetul depășește limita de descărcare." }
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(32768)
        // The ten-minute deadline is only checked between reads, so one blocking read can run past
        // it.
        val deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(10)
        var downloaded = 0L
        while (!isCancelled() && !Thread.currentThread().isInterrupted) {
            if (System.nanoTime() >= deadline) {
                throw IllegalStateException("Descărcarea a depășit timpul de așteptare.")
            }
            val read = input.read(buffer)
            if (read == 0) continue
            if (read > 0) {
                downloaded += read
                // The cap is enforced while reading, so a stream of unknown length is still
                // bounded.
                require(downloaded <= maxBytes) { "Pachetul depășește limita de descărcare." }
                digest.update(buffer, 0, read)
                output.write(buffer, 0, read)
                progress(downloaded, expectedLength)
                continue
            }
            // Sfârșitul fluxului: se verifică lungimea și suma de control.
            require(downloaded > 0 && (expectedLength < 0 || downloaded == expectedLength)) {
                "Descărcare incompletă."
            }
            // The lowercase hex digest is compared ignoring case, and a blank expected hash skips
            // the check. The length check just above also rejects an empty stream.
            val actual = digest.digest().joinToString("") { "%02x".format(it.toInt() and 255) }
            require(expectedSha256.isBlank() || actual.equals(expectedSha256, true)) {
                "SHA-256 nu corespunde pachetului publicat."
            }
            // Cancelling after the last byte still throws, so the caller never gets a count for a
            // cancelled download.
            if (isCancelled()) throw CancellationException()
            return downloaded
        }
        // Reached only when cancellation or a thread interrupt stops the loop before the end of
        // the stream.
        throw CancellationException()
    }
}
