/*
 * Looks up pictures on Wikimedia Commons for a search term and downloads a chosen one as catalog
 * image bytes. search turns the API's JSON pages into Hit title and thumbnail pairs. photo
 * downloads a Hit's URL and passes it through CatalogImage.optimize. Both go through fetch, and
 * both lock the object, so the two caches and retryAt are changed by one caller at a time.
 */
package ro.dorsaren.micropos

import android.net.Uri
import android.os.SystemClock
import android.util.LruCache
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL

object CommonsImages {
    data class Hit(val title: String, val url: String)

    /**
     * Holds up to 32 result lists, keyed by the trimmed lowercase term, so "Cafea " and "cafea"
     * share an entry.
     */
    private val queries = LruCache<String, List<Hit>>(32)
    /**
     * Bounded by total bytes rather than entry count: sizeOf charges each array's length against a
     * 2 MiB budget.
     */
    private val images = object : LruCache<String, ByteArray>(2 * 1024 * 1024) {
        override fun sizeOf(key: String, value: ByteArray): Int = value.size
    }

    // Elapsed-realtime moment before which requests are refused after the service asked to back off.
    private var retryAt = 0L

    @Synchronized
    fun search(term: String): List<Hit> {
        val key = term.trim().lowercase()
        // Only non-empty results are stored below, so a term that found nothing is queried again
        // next time.
        queries[key]?.let { return it }
        val url = Uri.parse("https://commons.wikimedia.org/w/api.php").buildUpon()
            .appendQueryParameter("action", "query")
            .appendQueryParameter("format", "json")
            .appendQueryParameter("formatversion", "2")
            .appendQueryParameter("generator", "search")
            .appendQueryParameter("gsrnamespace", "6")
            .appendQueryParameter("gsrlimit", "6")
            .appendQueryParameter("gsrsearch", "${term.trim()} filetype:bitmap")
            .appendQueryParameter("prop", "imageinfo")
            .appendQueryParameter("iiprop", "url|mime")
            .appendQueryParameter("iiurlwidth", "500")
            .build().toString()
        val json = JSONObject(String(fetch(url, 512 * 1024)))
        if (json.has("error")) throw IllegalStateException("Serviciul de imagini este temporar indisponibil.")
        val pages = json.optJSONObject("query")?.optJSONArray("pages") ?: return emptyList()
        // Pages are sorted by their index field and only HTTPS thumbnails are kept. Titles lose
        // the File: prefix and the extension, so File:Espresso cup.jpg becomes Espresso cup.
        return (0 until pages.length())
            .map { pages.getJSONObject(it) }
            .sortedBy { it.optInt("index") }
            .mapNotNull { page ->
                val info = page.optJSONArray("imageinfo")?.optJSONObject(0) ?: return@mapNotNull null
                val source = info.optString("thumburl")
                if (Uri.parse(source).scheme == "https") Hit(
                    page.optString("title").removePrefix("File:").substringBeforeLast('.'),
                    source,
                ) else null
            }.distinctBy { it.url }.also { if (it.isNotEmpty()) queries.put(key, it) }
    }

    @Synchronized
    fun photo(hit: Hit): ByteArray =
        images[hit.url] ?: fetch(hit.url, 4 * 1024 * 1024).let { bytes ->
            CatalogImage.optimize { ByteArrayInputStream(bytes) }
        }.also { images.put(hit.url, it) }

    private fun fetch(url: String, maxBytes: Int): ByteArray {
        // Inside the back-off window no connection is opened at all.
        if (SystemClock.elapsedRealtime() < retryAt) throw IllegalStateException("Serviciul de imagini este temporar indisponibil.")
        return with(URL(url).openConnection() as HttpURLConnection) {
            try {
                connectTimeout = 8_000
                readTimeout = 10_000
                setRequestProperty("User-Agent", "MicroPOS/${BuildConfig.VERSION_NAME} (https://shop.example/)")
                if (responseCode == HttpURLConnection.HTTP_UNAVAILABLE ||
                    responseCode == 429
                ) {
                    // Retry-After is read as seconds first, so 120 gives 120000 ms. Otherwise it
                    // is read as an HTTP date minus the wall clock, and the delay falls back to 60
                    // s when the header is absent or the date has passed.
                    val delay = getHeaderField("Retry-After")?.toLongOrNull()
                        ?.coerceIn(1L, Int.MAX_VALUE.toLong())
                        ?.times(1000)
                        ?: (getHeaderFieldDate("Retry-After", 0L) - System.currentTimeMillis())
                            .takeIf { it > 0 }
                        ?: 60_000L
                    retryAt = SystemClock.elapsedRealtime() + delay
                }
                // Throttled responses also fail here, after the window has been set.
                if (responseCode != HttpURLConnection.HTTP_OK)
                    throw IllegalStateException("Serviciul de imagini este temporar indisponibil.")
                inputStream.use { input ->
                    val output = ByteArrayOutputStream()
                    val buffer = ByteArray(8 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        // Aborts once the body would exceed maxBytes: 512 KiB for search JSON, 4
                        // MiB for a photo.
                        if (output.size() + read > maxBytes)
                            throw IllegalStateException("Serviciul de imagini este temporar indisponibil.")
                        output.write(buffer, 0, read)
                    }
                    output.toByteArray()
                }
            } finally {
                disconnect()
            }
        }
    }
}
