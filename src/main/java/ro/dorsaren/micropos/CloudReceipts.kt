/*
 * Pairs the terminal with a cloud service, then uploads issued sales as JSON receipts on one
 * background thread every 15 seconds. associate stores the origin, a random token, the grant and
 * the pairing time in private preferences, then starts the schedule. Each runOnce pass first
 * redeems the grant, then copies new sales into a separate SQLite journal, posts the pending ones
 * and records each outcome. A payload is built once, when its sale enters the journal. The status
 * string is the only state read from outside, and most passes rewrite it.
 */
package ro.dorsaren.micropos

import android.content.Context
import android.util.Log
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

object CloudReceipts {
    const val production = "https://cloud.micropos.ro"
    const val local = "https://127.0.0.1:7186"
    private const val receiptsPath = "/api/v1/receipts"
    private const val pairPath = "/api/v1/pair"
    /**
     * A single thread means scheduled passes and retry passes never run at the same time.
     */
    private val worker = Executors.newSingleThreadScheduledExecutor()
    private var started = false
    @Volatile var status = ""
        private set
    private fun settings(c: Context) = c.getSharedPreferences("cloud-terminal", Context.MODE_PRIVATE)
    fun configured(c: Context) = settings(c).contains("token")
    fun origin(c: Context) = settings(c).getString("origin", "").orEmpty()
    /**
     * Only the production origin passes this check, so associate and post reject local.
     */
    private fun allowed(value: String) = value == production
    /**
     * Later calls return at once, so only one fixed-delay schedule is ever created.
     */
    @Synchronized fun start(app: PosApp) { if (started) return; started = true; worker.scheduleWithFixedDelay({ runOnce(app) }, 0, 15, TimeUnit.SECONDS) }
    fun associate(app: PosApp, origin: String, grant: String) {
        // The grant must be exactly 24 uppercase hexadecimal characters.
        require(allowed(origin)); require(grant.matches(Regex("[0-9A-F]{24}")))
        // Pairing again is refused while a token is stored. The settings are cleared only when the
        // cloud reports that the token is unknown.
        check(!configured(app))
        val bytes = ByteArray(32).also(SecureRandom()::nextBytes)
        // The 32 random bytes become a 64-character lowercase hex token, which is later sent as
        // the bearer credential.
        val token = bytes.joinToString("") { "%02x".format(it) }
        // since limits uploads to sales stamped at or after pairing. commit writes synchronously,
        // and the check fails if it does not succeed.
        check(settings(app).edit().putString("origin", origin).putString("token", token).putString("grant", grant).putLong("since", System.currentTimeMillis()).commit())
        start(app)
        // Queues an immediate pass in addition to the one the schedule runs.
        retry(app)
    }
    fun retry(app: PosApp) { worker.execute { runOnce(app) } }
    private fun post(origin: String, path: String, payload: String, token: String? = null): Pair<Int, String> {
        require(allowed(origin)); val connection = URL(origin + path).openConnection() as HttpURLConnection
        try {
            // Redirects are not followed, so the request and its bearer token go only to the
            // checked origin.
            connection.connectTimeout = 5000; connection.readTimeout = 8000; connection.instanceFollowRedirects = false
            connection.requestMethod = "POST"; connection.doOutput = true; connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            token?.let { connection.setRequestProperty("Authorization", "Bearer $token") }
            connection.outputStream.use { it.write(payload.toByteArray(Charsets.UTF_8)) }
            val code = connection.responseCode
            // Only 2xx responses are read. Other codes return an empty body.
            val body = if (code in 200..299)
                connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            else ""
            return Pair(code, body)
        } finally { connection.disconnect() }
    }
    private fun runOnce(app: PosApp) {
        val c: Context = app; val prefs = settings(c); val token = prefs.getString("token", null) ?: return; val origin = origin(c)
        try {
            val grant = prefs.getString("grant", null)
            if (grant != null) {
                // Redeems the grant by sending it together with the token.
                val code = post(origin, pairPath, JSONObject().put("code", grant).put("token", token).toString()).first
                if (code == 401) {
                    // 401 on the probe means the token is unknown to the cloud; 404 means it is still accepted
                    val probe = URL("$origin/api/v1/receipts/status?localId=pair-probe").openConnection() as HttpURLConnection
                    val absent = try {
                        probe.instanceFollowRedirects = false; probe.connectTimeout = 5000; probe.readTimeout = 8000
                        probe.setRequestProperty("Authorization", "Bearer $token")
                        // Any other code throws, which keeps the grant so pairing is retried on
                        // the next pass.
                        when (probe.responseCode) { 401 -> false; 404 -> true; else -> throw IllegalStateException("Cloud indisponibil") }
                    } finally { probe.disconnect() }
                    if (!absent) {
                        // Clearing every setting removes the token. Later passes then return early
                        // until associate runs again.
                        prefs.edit().clear().commit(); status = "Asocierea a expirat. Autentifică-te din nou."; return
                    }
                } else if (code != 200) throw IllegalStateException("Asociere în așteptare")
                // The grant is dropped only after pairing succeeds or the token is confirmed
                // known, so no receipts are sent before that.
                check(prefs.edit().remove("grant").commit())
            }
            app.awaitStartupCatalog()
            val salesPath = app.store.readableDatabase.path
            app.openOrCreateDatabase("cloud-receipts.sqlite", Context.MODE_PRIVATE, null).use { journal ->
                journal.execSQL("CREATE TABLE IF NOT EXISTS transfers(id TEXT PRIMARY KEY, payload TEXT, state TEXT NOT NULL)")
                // Attaching the sales database lets one query exclude sales that are already
                // journaled.
                journal.execSQL("ATTACH DATABASE ? AS pos", arrayOf(salesPath))
                // If since is missing, the default of Long.MAX_VALUE matches no sale.
                val since = prefs.getLong("since", Long.MAX_VALUE)
                // Takes at most 64 new sales per pass, oldest first. Each must have a non-empty
                // info value, which is sent as the receipt number.
                val ids = journal.rawQuery("""
                    SELECT s.id FROM pos.sales s
                    WHERE s.state='issued' AND s.info<>'' AND s.stamp>=?
                    AND NOT EXISTS(SELECT 1 FROM transfers t WHERE t.id=s.id)
                    ORDER BY s.stamp,s.id LIMIT 64""", arrayOf(since.toString())).use {
                    buildList { while (it.moveToNext()) add(it.getString(0)) }
                }
                for (id in ids) {
                    val sale = app.store.savedSale(id)
                    // The sale is re-read and re-checked before its payload is built. INSERT OR
                    // IGNORE keeps each id in the journal only once.
                    if (sale != null && sale.state == "issued" && sale.info.isNotBlank())
                        journal.execSQL("INSERT OR IGNORE INTO transfers VALUES(?,?,'pending')", arrayOf(id, payload(app.store, sale)))
                }
                // Pending receipts are sent in insertion order, up to 64 per pass.
                val queue = journal.rawQuery("SELECT id,payload FROM transfers WHERE state='pending' ORDER BY rowid LIMIT 64", null).use {
                    buildList { while (it.moveToNext()) add(Pair(it.getString(0), it.getString(1))) }
                }
                for ((id, payload) in queue) {
                    val (code, body) = post(origin, receiptsPath, payload, token)
                    when (code) {
                        // Only a reply of "imported" marks the row done and drops its payload. Any
                        // other 200 reply leaves the row pending.
                        200 -> if (JSONObject(body).optString("status") == "imported")
                            journal.execSQL("UPDATE transfers SET state='imported',payload=NULL WHERE id=?", arrayOf(id))
                        // 202 leaves the row pending, so it is posted again on a later pass.
                        202 -> {}
                        // Rejected receipts are parked for review and are not sent again.
                        409, 413, 400 -> journal.execSQL("UPDATE transfers SET state='review' WHERE id=?", arrayOf(id))
                        // Stops the pass without clearing the settings. The remaining rows stay
                        // pending.
                        401 -> { status = "Acces revocat sau expirat."; return }
                        else -> throw IllegalStateException("Cloud indisponibil")
                    }
                }
                // Counts journal rows in one state for the status summary.
                fun count(state: String) = journal.rawQuery("SELECT count(*) FROM transfers WHERE state=?", arrayOf(state)).use { it.moveToFirst(); it.getInt(0) }
                status = "Importate: ${count("imported")} · În așteptare: ${count("pending")} · De verificat: ${count("review")}"
            }
        } catch (error: Exception) {
            // Any failure logs only the exception class. Journal rows keep their state, so the
            // next pass retries them.
            Log.w("MicroPOSCloud", "Sincronizare amânată: ${error.javaClass.simpleName}")
            status = "Sincronizare în așteptare. Reîncerc automat."
        }
    }
    private fun payload(store: Store, sale: Sale): String {
        // The amounts are integer hundredths, as the scale of 2 used later shows. Lines marked as
        // excluded take no share of the discount.
        val lines = store.lines(sale.id); val discountBase = lines.filterNot { it.product.excluded }.sumOf { it.amount() }
        // The sale discount is spread over the non-excluded lines in proportion to their amounts, rounding cumulatively
        val discount = (total(lines) - sale.amount).coerceIn(0, discountBase)
        var runningBase = 0L; var used = 0L
        val items = lines.map { line ->
            val product = line.product; var lineTotal = line.amount()
            if (!product.excluded && discount > 0) {
                runningBase += lineTotal
                // Cumulative rounding makes the shares add up exactly to the discount. For
                // example, with a discount of 10 and lines of 10 and 20, the first line takes
                // round(10·10/30)=3 and becomes 7. The second takes 10−3=7 and becomes 13.
                BigDecimal.valueOf(runningBase).multiply(BigDecimal.valueOf(discount)).divide(BigDecimal.valueOf(discountBase), 0, RoundingMode.HALF_UP).longValueExact()
                    .also { value -> lineTotal -= value - used; used = value }
            }
            // Quantity is stored in thousandths and unit price in hundredths.
            JSONObject().put("name", product.name).put("quantity", BigDecimal.valueOf(line.milli.toLong(), 3)).put("unitPrice", BigDecimal.valueOf(product.price.toLong(), 2))
                .put("vatGroup", product.vat).put("amount", BigDecimal.valueOf(lineTotal, 2))
        }
        var remaining = sale.amount
        val tenders = JSONArray().apply {
            store.payments(sale.id).forEach {
                // Tenders are capped at the sale amount. For example, with a sale of 4550 and 5000
                // received in cash, 4550 is reported, and any later tender comes to 0 and is
                // omitted.
                val portion = min(remaining, it.received); remaining -= portion
                if (portion > 0) put(JSONObject().put("name", it.label.ifBlank { it.tender.label }).put("amount", BigDecimal.valueOf(portion, 2)))
            }
        }
        // The issue time is formatted as an ISO-style UTC timestamp with milliseconds.
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT); format.timeZone = TimeZone.getTimeZone("UTC")
        return JSONObject().put("localId", sale.id).put("number", sale.info).put("issuedAt", format.format(Date(sale.time)))
            .put("total", BigDecimal.valueOf(sale.amount, 2)).put("lines", JSONArray(items)).put("payments", tenders).toString()
    }
}
