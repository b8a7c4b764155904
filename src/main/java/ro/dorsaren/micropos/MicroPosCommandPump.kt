/*
 * Moves one stored remote command through resumable phases (Received, Started, Submitted or
 * SystemSubmitted, Finished, Acknowledged), saving each phase in the store before the step it
 * guards so a later call to advance resumes where the last one stopped. The cloud callback claims
 * commands and receives their results. The FiscalNet callbacks either run a control request
 * directly or submit a command and poll its state by id. Each outcome becomes a result object,
 * saved by result and uploaded by deliver. advance returns true only while a submitted command is
 * still running, and cloud 429 or 503 replies surface as CommandCloudBackoff with a wait in
 * milliseconds.
 */
package ro.dorsaren.micropos

import android.util.Base64
import java.security.MessageDigest
import java.time.Instant
import kotlin.math.max
import org.json.JSONObject

class MicroPosCommandPump(
    private val store: MicroPosCommandStore,
    private val cloud: (String, String, JSONObject?) -> CloudEquipment.Response,
    private val fiscalNetCommand: (String, String, JSONObject?) -> JSONObject,
    private val hasOpenReceipt: () -> Boolean,
    private val sameDevice: (JSONObject) -> Boolean,
    private val lifecycle: (String) -> Unit,
    private val fiscalNetControl: (String) -> JSONObject = { throw IllegalStateException("Control FiscalNet indisponibil") },
    private val now: () -> Long = System::currentTimeMillis,
) {
    private fun trace(id: String, stage: String) = Unit

    // Lowercase hex SHA-256 of the UTF-8 bytes, always 64 characters; the same function builds
    // textSha256 and checks it before upload.
    private fun hash(text: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))

        return digest.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    // unknown=true marks an outcome that may still have taken effect (MICROPOS_UNCONFIRMED), as
    // opposed to a plain refusal.
    private fun failed(id: String, message: String, unknown: Boolean = false) =
        JSONObject()
            .put("id", id)
            .put("success", false)
            .put("message", message)
            .put("errorCode", if (unknown) "MICROPOS_UNCONFIRMED" else "MICROPOS_REFUSED")
            .put("unconfirmed", unknown)

    // Persists first, then returns a Finished copy so the local row matches what the store now
    // holds.
    private fun result(row: MicroPosCommandStore.Row, value: JSONObject): MicroPosCommandStore.Row {
        store.result(row, value)

        return row.copy(phase = "Finished", result = value)
    }

    private fun request(method: String, path: String, payload: JSONObject?): CloudEquipment.Response {
        val response = cloud(method, path, payload)

        // Only these two codes become a backoff, with a floor of 15 s: retryAfterSeconds 3 gives
        // 15000 ms, 60 gives 60000 ms. Other codes are returned for the caller to check.
        if (response.code == 429 || response.code == 503)
            throw CommandCloudBackoff(max(15L, response.retryAfterSeconds) * 1_000)

        return response
    }

    private fun deliver(row: MicroPosCommandStore.Row) {
        val result = row.result ?: error("Rezultat lipsă")
        val text = result.optString("_text")
        // _text holds the command text internally; it is removed from a copy made through
        // toString, so the stored result keeps it.
        val response = JSONObject(result.toString()).apply { remove("_text") }

        if (text.isNotEmpty()) {
            val bytes = text.toByteArray(Charsets.UTF_8)

            if (bytes.size > 4 * 1024 * 1024)
                throw IllegalStateException("Check failed.")

            val digest = hash(text)

            if (!response.getString("textSha256").equals(digest, ignoreCase = true))
                throw IllegalStateException("Check failed.")

            val body = JSONObject()
                .put("base64", Base64.encodeToString(bytes, Base64.NO_WRAP))
                .put("sha256", digest)

            if (request("PUT", "commands/${row.id}/text", body).code != 204)
                throw IllegalStateException("Check failed.")
        }

        if (request("POST", "commands/${row.id}/result", response).code != 204)
            throw IllegalStateException("Check failed.")

        // Acknowledged only after both uploads returned 204.
        store.phase(row, "Acknowledged")
        trace(row.id, "Acknowledged")

        val kind = row.payload.getJSONObject("command").getString("kind")

        // Runs the MicroPOS restart or close only after acknowledgement, so the result upload is
        // not cut off by it.
        if (kind in listOf("RestartMicroPos", "CloseMicroPos") && response.getBoolean("success"))
            lifecycle(kind)
    }

    // Returns true only when FiscalNet reports the submitted command as not yet Completed; every
    // other path returns false or throws.
    fun advance(saved: MicroPosCommandStore.Row): Boolean {
        val command = saved.payload.getJSONObject("command")
        val kind = command.getString("kind")
        var row = saved

        if (row.phase == "Received") {
            val start = request("POST", "commands/${row.id}/start", JSONObject())

            if (start.code != 200)
                throw IllegalStateException("Check failed.")

            // The server declined to run it, so the row is closed as Acknowledged without any
            // result.
            if (!JSONObject(start.body).getBoolean("execute")) {
                store.phase(row, "Acknowledged")

                return false
            }

            store.phase(row, "Started")
            row = row.copy(phase = "Started")
            trace(row.id, "Started")
        }

        // A Finished row only needs delivery, so a failed upload is retried without running the
        // command again.
        if (row.phase == "Finished") {
            deliver(row)

            return false
        }

        if (kind in listOf("RestartFiscalNet", "CloseFiscalNet")) {
            // Reaching this phase on entry means an earlier call already asked FiscalNet to close
            // or restart but stored no result; the request is not repeated and the outcome is
            // reported as unconfirmed.
            if (row.phase == "SystemSubmitted") {
                row = result(
                    row,
                    failed(
                        row.id,
                        "FiscalNet a fost deja solicitat să se închidă sau să repornească. Rezultatul nu este confirmat; verifică local. Comanda nu a fost repetată.",
                        true,
                    ),
                )
                deliver(row)

                return false
            }

            if (hasOpenReceipt()) {
                row = result(
                    row,
                    failed(
                        row.id,
                        "Există un bon în curs pe MicroPOS. Închide bonul înainte de această operațiune.",
                    ),
                )
                deliver(row)

                return false
            }

            // An exception from sameDevice counts as a mismatch.
            if (!runCatching { sameDevice(row.payload) }.getOrDefault(false)) {
                row = result(
                    row,
                    failed(
                        row.id,
                        "FiscalNet nu este disponibil sau identitatea echipamentului s-a schimbat. Comanda nu a fost trimisă.",
                    ),
                )
                deliver(row)

                return false
            }

            store.phase(row, "SystemSubmitted")
            row = row.copy(phase = "SystemSubmitted")
            val response = runCatching {
                fiscalNetControl(kind)
            }.getOrElse {
                failed(
                    row.id,
                    "Rezultatul solicitării FiscalNet nu a fost confirmat. Verifică local înainte de o nouă comandă.",
                    true,
                )
            }

            // Only known fields are copied, with message capped at 2000 and errorCode at 120
            // characters.
            row = result(
                row,
                JSONObject()
                    .put("id", row.id)
                    .put("success", response.optBoolean("success"))
                    .put("message", response.optString("message").take(2000))
                    .put("errorCode", response.optString("errorCode").take(120))
                    .put("unconfirmed", response.optBoolean("unconfirmed")),
            )
            deliver(row)

            return false
        }

        if (kind in listOf("RestartMicroPos", "CloseMicroPos")) {
            // Only answers accepted or refused here; the actual restart or close happens in
            // deliver after acknowledgement.
            val response = if (hasOpenReceipt()) failed(
                row.id,
                "Există un bon în curs pe MicroPOS. Închide bonul înainte de această operațiune.",
            ) else JSONObject()
                .put("id", row.id)
                .put("success", true)
                .put(
                    "message",
                    if (kind == "RestartMicroPos")
                        "Solicitarea de repornire MicroPOS a fost acceptată."
                    else
                        "Solicitarea de închidere MicroPOS a fost acceptată.",
                )
                .put("errorCode", "")
                .put("unconfirmed", false)

            row = result(row, response)
            deliver(row)

            return false
        }

        // Submitted means an earlier call already handed the command to FiscalNet, so it is first
        // looked up by id.
        var resumed = row.phase == "Submitted"
        var nativeState: JSONObject? = null
        // Collects any failure so the rethrow and expiry decisions below can run.
        var transient: Exception? = null

        try {
            if (resumed) {
                if (row.origin.isBlank())
                    throw IllegalStateException("Check failed.")

                val state = fiscalNetCommand("GET", row.id, null)

                if (!state.optBoolean("missing") && state.getString("origin") != row.origin) {
                    row = result(
                        row,
                        failed(
                            row.id,
                            "Instanța locală FiscalNet s-a schimbat. Operațiunea nu este repetată.",
                            true,
                        ),
                    )
                    deliver(row)

                    return false
                }

                nativeState = state
            }

            if (nativeState == null || nativeState.optBoolean("missing")) {
                val view = fiscalNetCommand("GET", "", null)

                if (view.optBoolean("missing"))
                    throw IllegalStateException("FiscalNet necesită actualizare")

                val origin = view.getString("origin")

                // row.origin is set only after an earlier submission; a different origin means a
                // different FiscalNet instance, so the command is not repeated.
                if (row.origin.isNotEmpty() && row.origin != origin) {
                    row = result(
                        row,
                        failed(
                            row.id,
                            "Instanța locală FiscalNet s-a schimbat. Operațiunea nu este repetată.",
                            true,
                        ),
                    )
                    deliver(row)

                    return false
                }

                val kinds = view.getJSONArray("kinds")
                var available = false

                for (index in 0 until kinds.length()) {
                    if (kinds.getString(index) == kind) {
                        available = true

                        break
                    }
                }

                if (!available) {
                    row = result(
                        row,
                        failed(
                            row.id,
                            "Operațiunea nu este disponibilă în această versiune FiscalNet.",
                        ),
                    )
                    deliver(row)

                    return false
                }

                if (hasOpenReceipt()) {
                    // After a submission an open receipt only postpones: the row stays Submitted
                    // with no result and is retried on the next call.
                    if (resumed) return false

                    row = result(
                        row,
                        failed(
                            row.id,
                            "MicroPOS are un bon în curs. Operațiunea nu a început.",
                        ),
                    )
                    deliver(row)

                    return false
                }

                // The failure counts as unconfirmed only when resumed, since only then may
                // FiscalNet already hold the command.
                if (!sameDevice(row.payload)) {
                    row = result(
                        row,
                        failed(
                            row.id,
                            "Identitatea echipamentului local s-a schimbat.",
                            resumed,
                        ),
                    )
                    deliver(row)

                    return false
                }

                val native = JSONObject()
                    .put("id", row.id)
                    .put("origin", origin)
                    .put("deviceId", row.payload.getInt("localDeviceId"))
                    .put("serial", row.payload.getString("serial"))
                    .put("taxId", row.payload.getString("taxId"))
                    .put("kind", kind)

                // Optional command fields are forwarded only when present and not null.
                listOf("settingsJson", "reportJson", "from", "to").forEach { key ->
                    if (command.has(key) && !command.isNull(key))
                        native.put(key, command.get(key))
                }

                store.phase(row, "Submitted", origin)
                row = row.copy(phase = "Submitted", origin = origin)
                // From here on FiscalNet may already hold the command, so it must not expire locally
                resumed = true
                nativeState = nativeState ?: fiscalNetCommand("GET", row.id, null)

                if (nativeState.optBoolean("missing"))
                    nativeState = fiscalNetCommand("POST", row.id, native)

                trace(row.id, "NativeAccepted")
            }
        } catch (error: Exception) {
            transient = error
        }

        var terminal = false
        val state = nativeState

        if (state != null && transient == null) {
            try {
                // The reported origin must match the one stored at submission.
                if (state.getString("origin") != row.origin) throw IllegalStateException("Check failed.")

                // Still running: true tells the caller to poll again later.
                if (state.getString("state") != "Completed")
                    return true

                val nativeResult = state.getJSONObject("result")
                val text = nativeResult.optString("commandText")

                // An oversized text ends up in transient; since resumed is true the row stays
                // Submitted and is polled again on the next call.
                if (text.toByteArray(Charsets.UTF_8).size > 4 * 1024 * 1024)
                    throw IllegalStateException("Check failed.")

                val response = JSONObject()
                    .put("id", row.id)
                    .put("success", nativeResult.getBoolean("success"))
                    .put("message", nativeResult.optString("message").take(2000))
                    .put("errorCode", nativeResult.optString("errorCode").take(120))
                    .put("unconfirmed", nativeResult.optBoolean("unconfirmed"))

                if (nativeResult.has("settingsJson") && !nativeResult.isNull("settingsJson"))
                    response.put("settingsJson", nativeResult.getString("settingsJson"))

                if (text.isNotEmpty())
                    // The text travels under _text beside its hash; deliver strips it and uploads
                    // it separately.
                    response.put("textSha256", hash(text)).put("_text", text)

                row = result(row, response)
                trace(row.id, "NativeCompleted")
                terminal = true
            } catch (error: Exception) {
                transient = error
            }
        }

        if (!terminal) {
            // Backoff is rethrown so the caller can wait; other errors end here without a result.
            if (row.phase == "Finished" || transient is CommandCloudBackoff)
                throw transient!!

            // A missing or unparseable expiresAt means the command never expires.
            val expires = runCatching {
                Instant.parse(command.getString("expiresAt")).toEpochMilli()
            }.getOrDefault(Long.MAX_VALUE)

            // Expiry applies only before submission; once FiscalNet may hold the command, the code
            // waits for its answer instead.
            if (!resumed && now() > expires) {
                row = result(
                    row,
                    failed(
                        row.id,
                        "FiscalNet local nu a fost disponibil înainte de expirare. Operațiunea nu a fost trimisă.",
                    ),
                )
            }
        }

        // Delivers a result recorded during this call, such as the completed command or the expiry
        // failure.
        if (row.phase == "Finished")
            deliver(row)

        return false
    }
}
