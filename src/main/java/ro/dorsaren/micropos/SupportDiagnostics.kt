/*
 * Builds a zipped support package from the local database and scrubs secrets from the text it
 * copies. create always writes device and company metadata to context.json and, unless the kind is
 * TICKET, writes sales rows as newline-delimited JSON to journal.jsonl. The client name and each
 * row's info pass through redact, which removes the supplied key, URL credentials, Bearer/Basic
 * tokens, named secret assignments and digit runs that pass the Luhn check. Oversize or empty
 * journals fail through require with a localized message.
 */
package ro.dorsaren.micropos

import android.content.Context
import android.os.Build
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object SupportDiagnostics {
    const val MAXIMUM = 20 * 1024 * 1024
    private val assignment = Regex(
        "(\\b(?:password|passwd|parola|token|api[_-]?key|diagnostics[_-]?key|authheader|authorization|secret|licensekey|pan|cardnumber|cvv|cvc)\\b[\"']?\\s*[=:]\\s*)(?:\"[^\"\\r\\n]*\"|'[^'\\r\\n]*'|[^\\s;#&,\\r\\n]+)",
        RegexOption.IGNORE_CASE)

    fun redact(text: String, key: String): String {
        // An empty key is skipped because replacing "" would insert the marker between every
        // character.
        var result = if (key.isNotEmpty())
            text.replace(key, "[REDACTED]") else text
        // Only the user:password part before @ is replaced; the scheme is kept through $1.
        result = Regex("(https?://)[^\\s/@]+:[^\\s/@]+@",
            RegexOption.IGNORE_CASE).replace(result, "$1[REDACTED]@")
        result = Regex("\\b(?:Bearer|Basic)\\s+[A-Za-z0-9+/_.=\\-]+",
            RegexOption.IGNORE_CASE).replace(result, "[REDACTED]")
        // Keeps the name and separator and replaces only the value, whether quoted or bare up to
        // whitespace or ;#&, as in token: abc becoming token: [REDACTED].
        result = assignment.replace(result, "$1[REDACTED]")
        // Matches 13 to 19 digits, each optionally followed by one space or hyphen, with no digit
        // on either side.
        return Regex("(?<!\\d)(?:\\d[ -]?){12,18}\\d(?!\\d)").replace(result) { match ->
            // Luhn checksum: only digit runs that pass it are treated as card numbers
            val digits = match.value.filter(Char::isDigit).reversed()
            var sum = 0
            for ((index, digit) in digits.withIndex()) {
                val value = digit - '0'
                // Every second digit from the right is doubled and reduced by 9 if over 9; for
                // 0000000000018 the digits 8 and 1 give 8 + 2 = 10, so the run is redacted.
                sum += if (index % 2 == 1) {
                    ((value * 2).let { if (it > 9) it - 9 else it })
                } else value
            }
            // sum > 0 keeps all-zero runs from being redacted.
            if (sum > 0 && sum % 10 == 0) "[CARD REDACTED]" else match.value
        }
    }

    fun create(context: Context, store: Store, kind: SupportKind, period: ReportPeriod,
               key: String): SupportPackage {
        // The linked map keeps insertion order and is returned unchanged as the package metadata.
        val metadata = linkedMapOf("Version" to BuildConfig.VERSION_NAME,
            "Platform" to "Android ${Build.VERSION.RELEASE}",
            "DeviceModel" to Build.MODEL)
        store.readableDatabase.rawQuery("SELECT name,cui FROM company WHERE id=1", null).use { cursor ->
            if (cursor.moveToFirst()) {
                metadata["ClientName"] = redact(cursor.getString(0) ?: "", key)
                metadata["FiscalCode"] = cursor.getString(1) ?: ""
            }
        }
        val contextJson = JSONObject(metadata)
            .put("Application", "micropos")
            .put("ExportKind", kind.name)
        val journal = StringBuilder()
        if (kind != SupportKind.TICKET) {
            // Rows still in cart or held are always left out.
            val clauses = mutableListOf("state NOT IN ('cart','held')")
            val values = ArrayList<String>()
            if (kind == SupportKind.LAST_ERROR)
                clauses.add("state IN ('review','rejected')")
            // Without period.from a LOG export has no time filter; with it the range is from
            // inclusive, until exclusive.
            if (kind == SupportKind.LOG && period.from != null) {
                clauses.add("stamp>=? AND stamp<?")
                values.add(period.from.toString())
                values.add(period.until.toString())
                contextJson.put("From", period.from).put("Until", period.until)
            }
            // Fetching 2001 rows lets the next check detect more than 2000 matches without reading
            // them all.
            val limit = if (kind == SupportKind.LAST_ERROR) 1 else 2001
            store.readableDatabase.rawQuery(
                "SELECT id,stamp,state,info FROM sales WHERE ${clauses.joinToString(" AND ")} " +
                    "ORDER BY stamp DESC,rowid DESC LIMIT $limit", values.toTypedArray()).use { cursor ->
                require(cursor.count <= 2000) { context.getString(R.string.support_reduce_period) }
                require(cursor.count > 0) { context.getString(R.string.support_no_events) }
                while (cursor.moveToNext()) {
                    journal.append(JSONObject()
                        .put("JobId", cursor.getString(0))
                        .put("Time", cursor.getLong(1))
                        .put("State", cursor.getString(2))
                        .put("Info", redact(cursor.getString(3) ?: "", key)))
                        .append('\n')
                    // The journal text is capped at MAXIMUM / 5 = 4,194,304 characters while it is
                    // built, before zipping.
                    require(journal.length <= MAXIMUM / 5) {
                        context.getString(R.string.support_reduce_period)
                    }
                }
            }
        }
        val payloadText = contextJson.toString(2)
        val archive = ByteArrayOutputStream()
        ZipOutputStream(archive).use { zip ->
            zip.putNextEntry(ZipEntry("context.json"))
            zip.write(payloadText.toByteArray())
            zip.closeEntry()
            // A TICKET export, or any empty journal, yields an archive with context.json alone.
            if (journal.isNotEmpty()) {
                zip.putNextEntry(ZipEntry("journal.jsonl"))
                zip.write(journal.toString().toByteArray())
                zip.closeEntry()
            }
        }
        // The compressed archive must not exceed MAXIMUM, 20,971,520 bytes.
        require(archive.size() <= MAXIMUM)
        // The preview shows the whole context and only the first 6000 journal characters.
        val preview = payloadText + if (journal.isNotEmpty()) "\n${journal.take(6000)}" else ""
        return SupportPackage(archive.toByteArray(), preview, metadata)
    }
}
