/*
 * Uploads support packages as tickets and fetches ticket status over HTTPS, using a profile read
 * from a signature-matched provider app and cached as a fallback. settings() supplies the profile
 * that send() needs. send() saves a ticket locally, uploads a multipart form with the zip, and
 * saves the acknowledged ticket. refresh() polls the status with the ticket's token. Every call
 * goes through request(), which records the live connection in active so close() can disconnect it
 * from another thread.
 */
package ro.dorsaren.micropos

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.net.URL
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection

/**
 * open builds the connection for each URL and can be replaced by the caller.
 */
internal class SupportApi(private val context: Context, private val open: (String) -> HttpsURLConnection = { URL(it).openConnection() as HttpsURLConnection }) : AutoCloseable {
    @Volatile private var active: HttpsURLConnection? = null
    @Volatile private var closed = false
    // This is checked between steps, so close() or an interrupt stops work at the next check
    // rather than instantly.
    private fun ensureActive() { if (closed || Thread.currentThread().isInterrupted) throw IllegalStateException("Operație anulată.") }

    // Falls back to the cached profile when the FiscalNet provider cannot be read.
    fun settings(): SupportProfile = try { readSettings(FiscalNet.installedPackage(context)) } catch (error: Exception) { ensureActive(); SupportStore.profile(context) ?: throw error }

    // A missing provider, or one signed differently from this app, is rejected before any query. A
    // null cursor and any IllegalArgumentException from the query both become the update-provider
    // message.
    private fun readSettings(provider: String?): SupportProfile { if (provider == null) throw IllegalStateException(context.getString(R.string.support_update_fiscalnet)); if (context.packageManager.checkSignatures(context.packageName, provider) != PackageManager.SIGNATURE_MATCH) throw IllegalStateException(context.getString(R.string.support_update_fiscalnet)); val uri = Uri.parse("content://$provider.micropos/v1/support-settings"); val raw = try { context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
        if (!cursor.moveToFirst() || cursor.count != 1 || cursor.getInt(cursor.getColumnIndexOrThrow("schemaVersion")) != 1) throw IllegalStateException("Check failed.")
        // The error column is optional. Any non-empty value is reported only as a generic
        // unavailable message.
        cursor.getColumnIndex("error").takeIf { it >= 0 }?.let { cursor.getString(it) }?.takeIf { it.isNotEmpty() }?.let { throw IllegalStateException(context.getString(R.string.support_service_unavailable)) }
        cursor.getString(cursor.getColumnIndexOrThrow("profile"))
    } ?: throw IllegalStateException(context.getString(R.string.support_update_fiscalnet)) } catch (error: IllegalArgumentException) { throw IllegalStateException(context.getString(R.string.support_update_fiscalnet), error) }
        // The profile is cached only after it parses, so the fallback in settings() holds the last
        // good profile.
        return SupportProfile.envelope(raw).also { profile -> SupportStore.cacheProfile(context, profile) } }

    fun send(profile: SupportProfile, pack: SupportPackage, title: String, description: String, contact: String): SupportTicket {
        // The contact may be at most 320 characters with no control characters. The package must
        // be 1 to 20,971,520 bytes.
        ensureActive(); profile.validate(); require(contact.length <= 320 && contact.none(Char::isISOControl) && pack.bytes.size in 1..20 * 1_048_576)
        // The ticket is stored before the upload, so it survives a failed request.
        val ticket = SupportTicket.create(profile, title, description); SupportStore.save(context, ticket)
        val boundary = "MicroPOS${UUID.randomUUID().toString().replace("-", "")}"
        // Map plus lets pack.metadata override any fixed field with the same name.
        val fields = linkedMapOf("Application" to "micropos", "Title" to title, "Description" to description, "Contact" to contact, "ClientTicketId" to ticket.id, "AccessToken" to ticket.token) + pack.metadata
        // Every field except AccessToken is redacted against the API key. The zip goes out in 8
        // KiB slices, so a 20,000-byte pack is written as 8192, 8192 and 3616.
        val (code, body) = request("POST", profile.apiUrl, mapOf("X-Crm-Application" to "micropos", "X-Crm-Diagnostics-Key" to profile.apiKey, "Content-Type" to "multipart/form-data; boundary=$boundary"), write = { output ->
            fun text(value: String) { ensureActive(); output.write(value.toByteArray()) }
            fields.forEach { (name, value) -> text("--$boundary\r\nContent-Disposition: form-data; name=\"$name\"\r\n\r\n${if (name == "AccessToken") value else SupportDiagnostics.redact(value, profile.apiKey)}\r\n") }
            text("--$boundary\r\nContent-Disposition: form-data; name=\"files\"; filename=\"MicroPOS-support.zip\"\r\nContent-Type: application/zip\r\n\r\n")
            var position = 0; while (position < pack.bytes.size) { ensureActive(); val size = minOf(8 * 1024, pack.bytes.size - position); output.write(pack.bytes, position, size); position += size }
            text("\r\n--$boundary--\r\n")
        }).run { first to second }
        return ticket.acknowledge(code, body).also { SupportStore.save(context, it) }
    }

    fun refresh(ticket: SupportTicket): SupportTicket {
        // A ticket without access is returned unchanged, with no request made.
        if (!ticket.access) return ticket; val origin = UpdateCatalog.https(ticket.origin)
        // The origin must have no path or query. The id must round-trip through UUID unchanged, so
        // an uppercase id fails, since toString gives lowercase.
        require(origin.rawQuery == null && origin.path.isNullOrEmpty()); require(UUID.fromString(ticket.id).toString() == ticket.id)
        val (code, body) = request("GET", "${ticket.origin}/api/interactions/technical-tickets/${ticket.id}", mapOf("X-Crm-Application" to "micropos", "X-Crm-Ticket-Token" to ticket.token))
        return ticket.refreshed(code, body).also { SupportStore.save(context, it) }
    }

    // Returns the status code and, only for 2xx responses, a body capped at maximum bytes; any
    // other status gives an empty body.
    private fun request(method: String, url: String, headers: Map<String, String>, maximum: Int = 64 * 1024, write: ((OutputStream) -> Unit)? = null): Pair<Int, String> {
        ensureActive(); UpdateCatalog.https(url); val connection = open(url).also { active = it }
        // Redirects are off, so the request stays on the URL checked above.
        connection.instanceFollowRedirects = false; connection.useCaches = false; connection.connectTimeout = 10_000; connection.readTimeout = 15_000; connection.requestMethod = method
        // This disconnects after 60 seconds overall, bounding a slow response that keeps resetting
        // the read timeout.
        val watchdog = Executors.newSingleThreadScheduledExecutor().apply { schedule({ connection.disconnect() }, 60, TimeUnit.SECONDS) }
        try { headers.forEach { (name, value) -> require(value.none(Char::isISOControl)); connection.setRequestProperty(name, value) }
            if (write != null) { connection.doOutput = true; connection.setChunkedStreamingMode(8 * 1024); connection.outputStream.use(write) }
            ensureActive(); val code = connection.responseCode
            // With the 65,536 default, a read that would take 64,000 buffered bytes past the limit
            // throws.
            val body = if (code in 200..299) connection.inputStream.use { input -> ByteArrayOutputStream().also { output -> val buffer = ByteArray(8192); while (true) { ensureActive(); val count = input.read(buffer); if (count < 0) break; if (output.size() + count > maximum) throw IllegalArgumentException("Răspunsul de suport depășește limita permisă."); output.write(buffer, 0, count) } }.toString("UTF-8") } else ""
            return code to body
        } finally { watchdog.shutdownNow(); if (active === connection) active = null; connection.disconnect() }
    }
    // closed is set first, so loops stop at their next check once disconnect breaks blocking I/O.
    override fun close() { closed = true; active?.disconnect() }
}
