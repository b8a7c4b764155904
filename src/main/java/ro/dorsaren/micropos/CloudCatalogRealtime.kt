/*
 * Keeps a SignalR long-polling connection to the hub at the cloud session's origin and turns hub
 * messages into catalog-sync and remote-command retries. `start` launches `connect` once on a
 * single-thread scheduler. `connect` negotiates, handshakes and polls while the hub session stays
 * the same. On any exit it deletes the connection and reschedules itself with a backoff.
 * `connected` and `lastNotification` are volatile so other threads can read them, and `request`
 * carries out every HTTP call with the session's bearer token.
 */
package ro.dorsaren.micropos

import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import org.json.JSONObject

object CloudCatalogRealtime {
    @Volatile var connected = false
        private set
    @Volatile var lastNotification = 0L
        private set

    private val worker = Executors.newSingleThreadScheduledExecutor()
    /**
     * Only read and written inside the synchronized `start`, so repeated `start` calls launch a
     * single `connect` chain.
     */
    private var started = false

    @Synchronized
    fun start(pos: PosApp) {
        if (started) return
        started = true
        // `connect` reschedules itself in its `finally` block, so this one call begins a reconnect
        // loop that never stops.
        worker.execute { connect(pos, 0) }
    }

    private fun request(
        session: CloudEquipment.HubSession,
        method: String,
        url: String,
        body: String? = null,
    ): Pair<Int, String> {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 5_000
            connection.readTimeout = 30_000
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.setRequestProperty("Authorization", "Bearer ${session.token}")
            connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8")
            if (body != null) {
                connection.doOutput = true
                val bytes = body.toByteArray(Charsets.UTF_8)
                connection.setFixedLengthStreamingMode(bytes.size)
                connection.outputStream.use { it.write(bytes) }
            }
            val status = connection.responseCode
            // The body is read only on status 200; every other status yields an empty string, and
            // callers reject it through their status checks.
            val text = if (status == 200) {
                connection.inputStream.use { stream ->
                    val output = ByteArrayOutputStream()
                    val buffer = ByteArray(4096)
                    while (true) {
                        val count = stream.read(buffer)
                        if (count < 0) break
                        // Responses are capped at 64 KiB
                        check(output.size() + count <= 64 * 1024)
                        // A failed size check throws `IllegalStateException`, which `connect`
                        // catches as a failed attempt.
                        output.write(buffer, 0, count)
                    }
                    output.toString("UTF-8")
                }
            } else ""
            return status to text
        } finally {
            connection.disconnect()
        }
    }

    // SignalR JSON messages are each terminated by the record separator (0x1E)
    private fun frames(text: String): List<JSONObject> {
        // An empty poll result is allowed and gives no messages; for example, "a␞b␞" splits into
        // "a", "b" and "", and the blank last piece is dropped.
        require(text.isEmpty() || text.endsWith('\u001E'))
        return text.split('\u001E')
            .filter(String::isNotBlank)
            .map(::JSONObject)
    }

    private fun connect(pos: PosApp, failures: Int) {
        var attempt = failures
        var session: CloudEquipment.HubSession? = null
        var endpoint = ""
        try {
            // With no hub session this returns straight into `finally` with `session` still null,
            // so the next try comes after a flat 10 seconds.
            session = CloudEquipment.hubSession(pos) ?: return
            val root = "${session.origin}/hubs/micropos-app"
            val negotiated = request(session, "POST", "$root/negotiate?negotiateVersion=1", "")
            check(negotiated.first == 200)
            val information = JSONObject(negotiated.second)
            // A redirect url or an error in the negotiate reply counts as a failure, and only the
            // LongPolling transport is accepted.
            check(!information.has("url") && !information.has("error"))
            val transports = information.getJSONArray("availableTransports")
            check((0 until transports.length()).any {
                transports.getJSONObject(it).getString("transport") == "LongPolling"
            })
            val token = information.getString("connectionToken")
            require(token.isNotBlank() && token.length <= 4_096)
            // `endpoint` is set only after the token is validated, and `finally` sends a DELETE
            // only when it is non-empty.
            endpoint = "$root?id=${URLEncoder.encode(token, "UTF-8")}"

            check(request(session, "GET", endpoint).first == 200)
            check(request(session, "POST", endpoint, """{"protocol":"json","version":1}${'\u001E'}""").first == 200)
            var lastPing = SystemClock.elapsedRealtime()
            // The handshake reply must come within 30 seconds; this is checked after each poll.
            var handshakeDeadline = lastPing + 30_000
            var handshakeCompleted = false

            // Long-poll until the hub session changes or an error occurs
            while (CloudEquipment.hubSession(pos) == session) {
                val received = request(session, "GET", endpoint)
                check(received.first == 200)
                for (message in frames(received.second)) {
                    // A message without a type is the handshake response
                    if (!message.has("type")) {
                        check(!message.has("error"))
                        connected = true
                        // Resetting `attempt` gives the next reconnect the shortest backoff.
                        attempt = 0
                        handshakeCompleted = true
                        CloudCatalogSync.retry(pos)
                        MicroPosRemoteCommands.retry(pos)
                        continue
                    }
                    when (message.getInt("type")) {
                        // For type 1 messages, CatalogPublished triggers a sync only when its
                        // first argument is positive.
                        1 -> if (message.optString("target") == "CommandsAvailable") {
                            MicroPosRemoteCommands.retry(pos)
                        } else if (message.optString("target") == "CatalogPublished" &&
                            message.getJSONArray("arguments").getLong(0) > 0
                        ) {
                            lastNotification = System.currentTimeMillis()
                            CloudCatalogSync.retry(pos)
                        }
                        // A type 7 close throws, and the catch treats it as a failed attempt;
                        // other types, such as pings, are ignored.
                        7 -> error("SignalR closed")
                    }
                }
                val now = SystemClock.elapsedRealtime()
                check(handshakeCompleted || now < handshakeDeadline)
                // Keep-alive ping
                if (now - lastPing >= 10_000) {
                    // Pings go out at most once per poll, so the gap can stretch past 10 seconds
                    // by up to one poll's 30 second read timeout.
                    check(request(session, "POST", endpoint, """{"type":6}${'\u001E'}""").first == 200)
                    lastPing = now
                }
            }
        } catch (_: Exception) {
            // The cap of 6 bounds the shift below. When the loop ends because the session changed,
            // no exception is thrown and `attempt` stays the same.
            attempt = minOf(attempt + 1, 6)
        } finally {
            connected = false
            if (session != null && endpoint.isNotEmpty()) {
                runCatching { request(session, "DELETE", endpoint) }
            }
            val exponentialDelay = if (session == null) 10L
            else 2L.shl(attempt).coerceAtMost(120L) + Random.nextLong(1, 6)
            // The executor has one thread, so two `connect` runs never overlap.
            worker.schedule({ connect(pos, attempt) }, exponentialDelay, TimeUnit.SECONDS)
        }
    }
}
