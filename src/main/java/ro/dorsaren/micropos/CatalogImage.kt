/*
 * Turns an image from a stream opener or an HTTPS link into a compact encoded image. optimize
 * opens the stream twice, first to read only the dimensions and then to decode a downsampled
 * bitmap, so the opener must return a fresh stream on each call. download meets this by buffering
 * the whole body and wrapping it in a new ByteArrayInputStream on each call. Bad input fails
 * through require or error rather than returning null.
 */
package ro.dorsaren.micropos

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.max

/** Scales an image down to a small PNG, falling back to JPEG when the PNG is too large. */
object CatalogImage {
    private const val MAX_EDGE = 768
    private const val MAX_DOWNLOAD_BYTES = 12 * 1024 * 1024
    private const val MAX_OUTPUT_BYTES = 1_000_000

    fun optimize(open: () -> InputStream): ByteArray {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        open().use { BitmapFactory.decodeStream(it, null, bounds) }
        require(bounds.outWidth > 0 && bounds.outHeight > 0) { "Fișierul nu este o imagine." }
        val options = BitmapFactory.Options().apply {
            inSampleSize = 1
            // Doubles the sample size while the longest edge is still above 768 after integer
            // division; e.g. 4000x3000 gives 4000, 2000, 1000, 500, so the size is 8 and the
            // decoded bitmap is about 500x375.
            while (max(bounds.outWidth, bounds.outHeight) / inSampleSize > MAX_EDGE) inSampleSize *= 2
        }
        val bitmap = open().use { BitmapFactory.decodeStream(it, null, options) }
            ?: error("Imaginea nu poate fi deschisă.")
        // The bitmap is recycled in finally, after either return or a failed compress.
        try {
            ByteArrayOutputStream().use { output ->
                require(bitmap.compress(Bitmap.CompressFormat.PNG, 100, output))
                // The PNG is kept when it fits in 1,000,000 bytes; otherwise the buffer is cleared
                // and a JPEG at quality 84 is returned without a further size check.
                if (output.size() <= MAX_OUTPUT_BYTES) return output.toByteArray()
                output.reset()
                require(bitmap.compress(Bitmap.CompressFormat.JPEG, 84, output))
                return output.toByteArray()
            }
        } finally { bitmap.recycle() }
    }

    /** Downloads a size-limited HTTPS image and passes it through the same optimizer. */
    @Throws(IOException::class)
    fun download(link: String): ByteArray {
        // The link is trimmed and its scheme is checked before any connection is opened.
        val connection = URL(link.trim()).apply {
            require(protocol == "https") { "Imaginea trebuie să aibă o adresă HTTPS." }
        }.openConnection() as HttpURLConnection
        connection.connectTimeout = 8000
        connection.readTimeout = 8000
        try {
            // Reading responseCode sends the request; any non-2xx status fails here.
            require(connection.responseCode in 200..299) { "Serverul nu a trimis imaginea." }
            val downloaded = connection.inputStream.use { input ->
                ByteArrayOutputStream().use { output ->
                    val buffer = ByteArray(8192)
                    while (true) {
                        val count = input.read(buffer)
                        if (count < 0) break
                        // The check runs before each write, so the buffer never exceeds 12 * 1024
                        // * 1024 = 12,582,912 bytes.
                        require(output.size() + count <= MAX_DOWNLOAD_BYTES) { "Imaginea depășește 12 MB." }
                        output.write(buffer, 0, count)
                    }
                    output.toByteArray()
                }
            }
            // Disconnect runs in finally, so the connection is released even when the size check
            // or optimize throws.
            return optimize { ByteArrayInputStream(downloaded) }
        } finally { connection.disconnect() }
    }
}
