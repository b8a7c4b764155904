package ro.dorsaren.micropos

import android.content.Context
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * The terminal's enrolment with MicroPOSCloud and its signed requests. A request is sent with a
 * random id and resent with the same id until the company's admin accepts or rejects it; the
 * accepted token is then kept in the preferences.
 */
object CloudEquipment {
    data class HubSession(val origin: String, val token: String)

    /**
     * HTTP error codes come back here instead of being thrown. Retry-After is in seconds.
     */
    class Response(val code: Int, val body: String, val retryAfterSeconds: Long)

    private const val base = "/api/agent/v1/micropos-app/"

    /**
     * A single thread sends every enrolment request in turn, so runs never overlap.
     */
    private val worker = Executors.newSingleThreadScheduledExecutor()
    private var started = false
    /**
     * Wall time before which the periodic run does nothing. Read and written only on the worker.
     */
    private var next = 0L
    @Volatile var status = ""
        private set

    private fun settings(c: Context) = c.getSharedPreferences("cloud-equipment", Context.MODE_PRIVATE)
    /**
     * True from the moment a request is stored, whether or not it was accepted yet.
     */
    fun configured(c: Context) = settings(c).contains("origin")
    fun confirmed(c: Context) = settings(c).contains("token")
    fun name(c: Context): String? = settings(c).getString("name", null)

    fun hubSession(c: Context): HubSession? {
        val prefs = settings(c)
        val token = prefs.getString("token", null) ?: return null
        return HubSession(prefs.getString("origin", "").orEmpty(), token)
    }

    /**
     * Null until the terminal is confirmed. The returned function throws on network failures.
     */
    fun authorizedRequest(c: Context): ((String, String, JSONObject?) -> Response)? {
        val session = hubSession(c) ?: return null
        return { method, path, body -> exchange(session.origin, session.token, method, path, body) }
    }

    /**
     * Calling this again is a no-op. Runs come 15 seconds apart; a confirmed terminal returns at
     * once.
     */
    @Synchronized fun start(app: PosApp) {
        if (started) return
        started = true
        worker.scheduleWithFixedDelay({ enroll(app) }, 15, 15, TimeUnit.SECONDS)
    }

    /**
     * Clears any server-requested wait and sends the request now.
     */
    fun retry(app: PosApp) {
        worker.execute { next = 0; enroll(app) }
    }

    fun requestEnrollment(app: PosApp, origin: String, taxNumber: String, terminalName: String) {
        // 32 random bytes give a 64-character lowercase hex id. It also guards the token, so it
        // never appears in a URL.
        val request = ByteArray(32).also(SecureRandom()::nextBytes).joinToString("") { "%02x".format(it) }
        // The write is synchronous and must succeed; the worker sends it from the preferences.
        check(settings(app).edit().clear().putString("origin", origin).putString("request", request)
            .putString("taxNumber", taxNumber).putString("name", terminalName).commit())
        status = ""
        start(app)
        retry(app)
    }

    private fun enroll(app: PosApp) {
        val prefs = settings(app)
        if (prefs.contains("token") || System.currentTimeMillis() < next) return
        val request = prefs.getString("request", null) ?: return
        try {
            val response = exchange(prefs.getString("origin", "").orEmpty(), null, "POST", "enrollment", JSONObject()
                .put("requestId", request)
                .put("taxNumber", prefs.getString("taxNumber", "").orEmpty())
                .put("terminalName", prefs.getString("name", "").orEmpty()))
            when (response.code) {
                200 -> {
                    val value = JSONObject(response.body)
                    when (value.getString("status")) {
                        "pending" -> status = ""
                        "accepted" -> {
                            val token = value.getString("token")
                            require(token.isNotBlank())
                            check(prefs.edit().putString("token", token).remove("request").remove("taxNumber").commit())
                            status = ""
                        }
                        "rejected" -> {
                            // Clearing makes the terminal independent again, so a new request can
                            // be sent.
                            check(prefs.edit().clear().commit())
                            status = "Solicitarea de înrolare a fost respinsă."
                        }
                        else -> error("Răspuns necunoscut")
                    }
                }
                // 408, 429 and every code of 500 or above wait at least 15 seconds.
                408, 429, in 500..Int.MAX_VALUE -> {
                    next = System.currentTimeMillis() + maxOf(15L, response.retryAfterSeconds) * 1_000
                    status = "Server ocupat. Solicitarea va fi verificată automat."
                }
                // Any other 4xx is a final refusal of this request.
                in 400..499 -> {
                    check(prefs.edit().clear().commit())
                    status = "Solicitarea de înrolare a fost refuzată (${response.code})."
                }
                else -> error("Cloud indisponibil")
            }
        } catch (_: Exception) {
            // The stored request stays, so the next run sends it again with the same id.
            status = "Cloud indisponibil. Solicitarea va fi retrimisă automat."
        }
    }

    private fun exchange(origin: String, token: String?, method: String, path: String, body: JSONObject?): Response {
        val connection = URL(origin + base + path).openConnection() as HttpURLConnection
        try {
            // Redirects are not followed, so the bearer token goes only to the stored origin.
            connection.requestMethod = method; connection.instanceFollowRedirects = false; connection.useCaches = false
            connection.connectTimeout = 5000; connection.readTimeout = 60000
            token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) {
                val bytes = body.toString().toByteArray(Charsets.UTF_8)
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.setFixedLengthStreamingMode(bytes.size)
                connection.outputStream.use { it.write(bytes) }
            }
            val code = connection.responseCode
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            // Bodies over 4 MiB throw; a 2 MiB catalog image encodes to about 2.7 MiB.
            val text = stream?.use { input -> ByteArrayOutputStream().also { out -> val b = ByteArray(8192); while (true) { val r = input.read(b); if (r < 0) break; check(out.size() + r <= 4 * 1024 * 1024); out.write(b, 0, r) } }.toString("UTF-8") }.orEmpty()
            // Only numeric Retry-After values count, clamped to 0–86400 s.
            return Response(code, text, connection.getHeaderField("Retry-After")?.toLongOrNull()?.coerceIn(0L, 86_400L) ?: 0L)
        } finally { connection.disconnect() }
    }
}
