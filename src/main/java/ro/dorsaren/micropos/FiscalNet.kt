package ro.dorsaren.micropos

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.SystemClock
import android.provider.Settings
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object FiscalNet {
    const val CURRENT = "com.dorsaren.fiscalnet"
    private const val PREVIOUS_TEST = "com.dorsaren.fiscalnet.kotlin"

    fun installedPackage(context: Context): String? = installedDriver(context)?.packageName

    internal fun installedDriver(context: Context): PackageInfo? {
        // The sequence is lazy, so PREVIOUS_TEST is looked up only when CURRENT is not installed,
        // and CURRENT wins if both are present. The result is null when neither package exists.
        return sequenceOf(CURRENT, PREVIOUS_TEST).firstNotNullOfOrNull { name ->
            try {
                context.packageManager.getPackageInfo(name, 0)
            } catch (_: PackageManager.NameNotFoundException) {
                null
            }
        }
    }

    /**
     * Throws IllegalStateException with the localized install message when no driver package is
     * found.
     */
    fun destination(context: Context, port: Int, simulatorId: Int? = null): String {
        val packageName = installedPackage(context)
            ?: throw IllegalStateException(context.getString(R.string.msg_install_fiscalnet))
        val driver = context.packageManager.getPackageInfo(packageName, 0)
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        // Without a simulator the route is empty, so port 65400 makes the result end in "/65400".
        val route = simulatorId?.let { "/simulator/$it" }.orEmpty()
        // For example, "abc/com.dorsaren.fiscalnet/1700000000000/65400/simulator/2". Reinstalling
        // the driver changes firstInstallTime and so the result.
        return "$androidId/$packageName/${driver.firstInstallTime}/$port$route"
    }

    /**
     * Without waitForStartup the deadline equals the start time, so exactly one probe runs. With
     * it, OFFLINE results are retried every 300 ms until 8,000 ms have passed, and any other state
     * returns at once. Interruption during the sleep propagates as InterruptedException.
     */
    @Throws(InterruptedException::class)
    fun availability(port: Int, token: String, installed: String, waitForStartup: Boolean): Availability {
        val deadline = SystemClock.elapsedRealtime() + if (waitForStartup) START_WAIT_MILLIS else 0L
        do {
            val state = probe(port, token, installed)
            // The deadline is checked after probing, so at least one probe always runs. A slow
            // probe can end past the deadline before this check.
            if (state != Availability.OFFLINE || SystemClock.elapsedRealtime() >= deadline) return state
            Thread.sleep(START_POLL_MILLIS)
        } while (true)
    }

    /**
     * A 200 status counts as READY only when the body is a JSON object whose application is
     * "FiscalNet" and whose status is "ok". A 503 status or any IOException, such as a refused
     * connection or a timeout, gives OFFLINE, which availability keeps polling.
     */
    private fun probe(port: Int, token: String, installed: String): Availability {
        val connection = URL("http://127.0.0.1:$port/api/health").openConnection() as HttpURLConnection
        return try {
            connection.connectTimeout = 800
            connection.readTimeout = 1_000
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            if (token.isNotBlank()) connection.setRequestProperty("X-FiscalNet-Token", token)
            when (connection.responseCode) {
                HttpURLConnection.HTTP_OK -> {
                    val body = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                    // runCatching turns a non-JSON body into null, so it maps to UNEXPECTED
                    // instead of throwing.
                    val health = runCatching { JSONObject(body) }.getOrNull()
                    if (
                        health?.optString("application") == "FiscalNet" &&
                        health.optString("status") == "ok"
                    ) Availability.READY else Availability.UNEXPECTED
                }
                HttpURLConnection.HTTP_UNAVAILABLE -> Availability.OFFLINE
                HttpURLConnection.HTTP_UNAUTHORIZED,
                HttpURLConnection.HTTP_FORBIDDEN -> Availability.TOKEN_REJECTED
                else -> Availability.UNEXPECTED
            }
        } catch (_: IOException) {
            Availability.OFFLINE
        } finally {
            connection.disconnect()
        }
    }

    fun returnToCallerWhenReady(port: Int, token: String, installed: String) {
        // Only the two known driver package names are acted on; any other value returns without a
        // request.
        if (installed !in setOf(CURRENT, PREVIOUS_TEST)) return
        try {
            if (availability(port, token, installed, true) != Availability.READY) return
            // Skips the POST if the thread was interrupted during the wait.
            if (Thread.currentThread().isInterrupted) return
            val connection = URL("http://127.0.0.1:$port/api/showhide").openConnection() as HttpURLConnection
            try {
                connection.requestMethod = "POST"
                connection.instanceFollowRedirects = false
                connection.connectTimeout = 1_000
                connection.readTimeout = 2_000
                connection.doOutput = true
                // The body length is fixed at zero, so closing the output stream sends an empty
                // POST.
                connection.setFixedLengthStreamingMode(0)
                if (token.isNotBlank()) connection.setRequestProperty("X-FiscalNet-Token", token)
                connection.outputStream.close()
                // Reading the response waits for the driver to answer. For error statuses
                // HttpURLConnection throws IOException here, which the catch below ignores.
                connection.inputStream.use { it.readBytes() }
            } finally {
                connection.disconnect()
            }
        } catch (_: InterruptedException) {
            // Restores the interrupt flag cleared by the sleep in availability, so the caller can
            // still see the interruption.
            Thread.currentThread().interrupt()
        } catch (_: IOException) {
            // Failing to switch back is ignored.
        }
    }

    @Throws(IOException::class, JSONException::class)
    internal fun equipmentStates(context: Context): JSONArray {
        val packageName = installedPackage(context)
            ?: throw IOException("FiscalNet indisponibil.")
        val packageManager = context.packageManager
        // The inventory is read only if the driver package is signed with the same certificate as
        // this app; otherwise IOException is thrown.
        if (
            packageManager.checkSignatures(context.packageName, packageName) !=
            PackageManager.SIGNATURE_MATCH
        ) throw IOException("Semnătura FiscalNet nu poate fi confirmată.")

        val preferences = context.getSharedPreferences("fiscalnet", Context.MODE_PRIVATE)
        val port = preferences.getInt("port", 65400)
        // A stored port outside 1..65535 throws IllegalArgumentException before any connection is
        // made.
        require(port in 1..65535)
        val token = preferences.getString("token", "").orEmpty()
        val connection = URL("http://127.0.0.1:$port/api/devices").openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "GET"
            connection.connectTimeout = 1_600
            connection.readTimeout = 2_200
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            if (token.isNotBlank()) connection.setRequestProperty("X-FiscalNet-Token", token)
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("Inventarul FiscalNet nu este disponibil.")
            }
            val body = connection.inputStream.bufferedReader(Charsets.UTF_8).use { reader ->
                val output = StringBuilder()
                val buffer = CharArray(4_096)
                while (true) {
                    val read = reader.read(buffer)
                    if (read < 0) break
                    // The length is checked before appending, so the body never exceeds 262,144
                    // chars. For example, 260,000 chars already read plus a 4,096-char read gives
                    // 264,096 and throws.
                    if (output.length + read > 256 * 1024) {
                        throw IOException("Inventarul FiscalNet este prea mare.")
                    }
                    output.append(buffer, 0, read)
                }
                output.toString()
            }
            val source = JSONArray(body)
            // More than 128 devices throws IllegalArgumentException.
            require(source.length() <= 128)
            val normalized = JSONArray()
            val ids = LinkedHashSet<Int>()
            for (index in 0 until source.length()) {
                val item = source.getJSONObject(index)
                val id = item.getInt("DeviceId")
                // IsConnected must be a JSON boolean; a string such as "true" fails the cast and
                // throws.
                val connected = item.get("IsConnected") as? Boolean
                    ?: throw IllegalStateException("Stare FiscalNet invalidă.")
                // Ids must be positive and unique. The set add returns false for a repeated id, so
                // a duplicate throws IllegalArgumentException.
                require(id > 0 && ids.add(id))
                val name = item.sanitizedField("FriendlyName", 120)
                    .ifBlank { "Echipament $id" }
                normalized.put(
                    JSONObject()
                        .put("id", id)
                        .put("name", name)
                        .put("driver", item.sanitizedField("DeviceName", 80))
                        .put("serial", item.sanitizedField("SerialNumber", 100))
                        .put("connected", connected)
                )
            }
            return normalized
        } finally {
            connection.disconnect()
        }
    }

    @Throws(IOException::class)
    private fun JSONObject.sanitizedField(name: String, limit: Int): String =
        (opt(name) as? String).orEmpty().filterNot(Char::isISOControl).trim().take(limit)

    data class CardMode(val automatic: Boolean, val requiresForeground: Boolean)

    @Throws(IOException::class, JSONException::class)
    internal fun cardMode(port: Int, token: String): CardMode {
        // Kept nullable so that finally only disconnects a connection that was actually opened.
        var connection: HttpURLConnection? = null
        return try {
            connection = (URL("http://127.0.0.1:$port/api/card-checkout/mode").openConnection() as HttpURLConnection).apply {
                connectTimeout = 2_500
                readTimeout = 3_000
                instanceFollowRedirects = false
                if (token.isNotBlank()) setRequestProperty("X-FiscalNet-Token", token)
            }
            // Any status other than 200 throws IllegalStateException with a fixed message, and the
            // body is not read.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IllegalStateException(
                    "Modul de plată cu cardul nu este disponibil. Verifică versiunea și conexiunea FiscalNet."
                )
            }
            val body = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            val mode = JSONObject(body)
            // A missing automatic field throws JSONException, while requiresForeground defaults to
            // true.
            CardMode(
                automatic = mode.getBoolean("automatic"),
                requiresForeground = mode.optBoolean("requiresForeground", true)
            )
        } finally {
            connection?.disconnect()
        }
    }

    data class BankReply(
        val approved: Boolean,
        val declined: Boolean,
        val message: String
    )

    @Throws(IOException::class)
    internal fun authorizeCard(port: Int, token: String, commands: List<String>): BankReply {
        /**
         * The read timeout of 420,000 ms leaves up to seven minutes for the bank reply.
         */
        val (status, body) = request(port, token, commands, 420_000, "card-checkout/authorize")
        val reply = runCatching { JSONObject(body) }.getOrNull()
        /**
         * approved must be the JSON boolean true in a 2xx reply.
         */
        val approved = status in 200..299 && reply?.opt("approved") == true
        /**
         * declined is set only for an explicit decline, so a reply with neither flag is reported
         * as neither approved nor declined.
         */
        val definiteCardDecline = !approved && reply?.opt("declined") == true
        /**
         * The reply's own non-blank message is preferred; otherwise errorMessage builds one from
         * the status and body.
         */
        val message = reply?.optString("message")?.takeIf { it.isNotBlank() }
            ?: errorMessage(status, body, reply)
        return BankReply(approved, definiteCardDecline, message)
    }

    @Throws(IOException::class)
    fun send(
        port: Int,
        token: String,
        commands: List<String>,
        cardStage: String = "",
        simulatorId: Int? = null
    ): FiscalResult {
        require(port in 1..65535)
        // Any other stage throws IllegalArgumentException.
        require(cardStage in setOf("", "issue", "automatic"))
        // A simulator id takes precedence over cardStage. Plain receipts use "receipt" with
        // 125,000 ms, and card stages post to card-checkout/issue or card-checkout/automatic with
        // 420,000 ms.
        val (status, body) = when {
            simulatorId != null -> request(port, token, commands, 125_000, "simulator/$simulatorId")
            cardStage.isEmpty() -> request(port, token, commands, 125_000)
            else -> request(port, token, commands, 420_000, "card-checkout/$cardStage")
        }
        val reply = runCatching { JSONObject(body) }.getOrNull()
        // Success needs both a 2xx status and ReceiptStatus true in the JSON reply.
        val success = status in 200..299 && reply?.optBoolean("ReceiptStatus") == true
        val errorCode = reply?.optString("ErrorCode")
        return FiscalResult(
            issued = success,
            message = if (success) reply?.optString("ReceiptNumber").orEmpty()
            else errorMessage(status, body, reply),
            licenseRejected = !success && errorCode in setOf(
                "DEVICE_LICENSE_INVALID",
                "GLOBAL_LICENSE_INVALID"
            ),
            notStarted = !success && reply?.opt("ReceiptNotStarted") == true
        )
    }

    @Throws(IOException::class)
    fun performOperation(port: Int, token: String, commands: List<String>, simulatorId: Int? = null): String {
        // Without a simulator the path is "receipt", the same endpoint that send uses for plain
        // receipts.
        val (status, body) = request(
            port,
            token,
            commands,
            125_000,
            simulatorId?.let { "simulator/$it" } ?: "receipt"
        )
        val reply = runCatching { JSONObject(body) }.getOrNull()
        // Failure throws IllegalStateException carrying errorMessage text instead of returning a
        // result object.
        if (status !in 200..299 || reply?.optBoolean("ReceiptStatus") != true) {
            throw IllegalStateException(errorMessage(status, body, reply))
        }
        return reply.optString("ReceiptInfo").trim()
    }

    @Throws(IOException::class)
    fun readWeight(context: Context, scaleId: Int?): String {
        if (installedPackage(context) == null) {
            throw IllegalStateException(context.getString(R.string.msg_install_fiscalnet))
        }
        val preferences = context.getSharedPreferences("fiscalnet", Context.MODE_PRIVATE)
        val port = preferences.getInt("port", 65400)
        val token = preferences.getString("token", "").orEmpty()
        // Sends a single command, "SCALE" or, for scale 2, "SCALE^2", with a 15,000 ms read
        // timeout.
        val command = scaleId?.let { "SCALE^$it" } ?: "SCALE"
        val (status, body) = try {
            request(port, token, listOf(command), 15_000)
        } catch (error: IOException) {
            // Transport failures are rethrown with the localized connection message, keeping the
            // original as the cause.
            throw IOException(context.getString(R.string.peripherals_connection), error)
        }
        val reply = runCatching { JSONObject(body) }.getOrNull()
        if (status !in 200..299 || reply?.optBoolean("ReceiptStatus") != true) {
            throw IllegalStateException(errorMessage(status, body, reply))
        }
        // ReceiptInfo must start with "WEIGHT="; for "WEIGHT=1.250", "1.250" goes to parseMilli. A
        // missing prefix or a null from either step throws the localized scale_invalid message.
        return reply.optString("ReceiptInfo").trim()
            .takeIf { it.startsWith("WEIGHT=") }
            ?.substringAfter('=')
            ?.let(::parseMilli)
            ?.let(::milliText)
            ?: throw IllegalStateException(context.getString(R.string.scale_invalid))
    }

    /**
     * Joins the trimmed, non-blank values of five reply fields, in the order listed, skipping
     * values that read as the text null. For a reply with ErrorInfo "Paper out" and ErrorCode "E1"
     * and status 500, the result is "Paper out · E1 · HTTP 500".
     */
    private fun errorMessage(status: Int, raw: String, reply: JSONObject?): String {
        val parts = buildList {
            listOf("ErrorInfo", "ReceiptInfo", "Info", "Message", "ErrorCode").forEach {
                reply?.optString(it)?.trim()
                    ?.takeIf(String::isNotBlank)
                    ?.takeIf { value -> value != "null" }
                    ?.let(::add)
            }
            val body = raw.trim()
            // Raw body text is added, up to 1,500 chars, only when it was not JSON and does not
            // start with "<".
            if (reply == null && !body.startsWith("<") && body.isNotBlank()) add(body.take(1_500))
        }.distinct()
        // The HTTP status is always the last part, even when no other text was found.
        return (parts + "HTTP $status").joinToString(" · ")
    }

    @Throws(IOException::class)
    private fun request(
        port: Int, token: String, commands: List<String>, timeout: Int,
        path: String = "receipt"
    ): Pair<Int, String> {
        // Commands are posted as a JSON array of strings, for example ["SCALE^2"], under
        // /api/path.
        val connection = URL("http://127.0.0.1:$port/api/$path").openConnection() as HttpURLConnection
        return try {
            val bytes = JSONArray(commands).toString().toByteArray(Charsets.UTF_8)
            connection.requestMethod = "POST"
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 5_000
            connection.readTimeout = timeout
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            if (token.isNotBlank()) connection.setRequestProperty("X-FiscalNet-Token", token)
            // Fixed-length streaming sends the exact UTF-8 byte count.
            connection.setFixedLengthStreamingMode(bytes.size)
            connection.outputStream.use { it.write(bytes) }
            val status = connection.responseCode
            // Non-2xx statuses read the error stream, which may be null and then gives an empty
            // body. HTTP errors are returned rather than thrown; only transport failures raise
            // IOException.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            status to (stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty())
        } finally {
            connection.disconnect()
        }
    }

    private const val START_WAIT_MILLIS = 8_000L
    private const val START_POLL_MILLIS = 300L

    /**
     * OFFLINE is the only state that availability retries.
     */
    enum class Availability {
        READY,
        OFFLINE,
        TOKEN_REJECTED,
        UNEXPECTED
    }
}
