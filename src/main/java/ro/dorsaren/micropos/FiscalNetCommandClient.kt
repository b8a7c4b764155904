/*
 * Sends commands to a FiscalNet service on the loopback interface over HTTP, but only after
 * confirming that the installed FiscalNet package has the same signing certificate as this app.
 * call reads an access token from FiscalNet's content provider. It then sends a JSON request to
 * the micropos-commands endpoint and returns the parsed reply. control posts an empty body to the
 * restart or close endpoint and turns the reply into a success, message, errorCode and unconfirmed
 * object. The port and the stored token come from the "fiscalnet" shared preferences.
 */
package ro.dorsaren.micropos

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import org.json.JSONObject

internal object FiscalNetCommandClient {
    fun call(app: Context, method: String, path: String = "", payload: JSONObject? = null): JSONObject {
        // The path must be empty or a UUID string that survives a round trip through UUID, so an
        // uppercase or unhyphenated form is rejected. The path segment therefore cannot carry
        // slashes or query text into the URL.
        require(path.isEmpty() || runCatching { UUID.fromString(path).toString() == path }.getOrDefault(false))
        val installed = FiscalNet.installedPackage(app) ?: error("FiscalNet indisponibil")
        check(app.packageManager.checkSignatures(app.packageName, installed) == PackageManager.SIGNATURE_MATCH)
        // A null cursor from the query ends with the update message, and so does a null token
        // column. A cursor with no rows fails the check instead.
        val accessToken = app.contentResolver.query(
            Uri.parse("content://$installed.micropos/v1/commands-access"), null, null, null, null
        )?.use { cursor ->
            check(cursor.moveToFirst())
            cursor.getString(cursor.getColumnIndexOrThrow("token"))
        } ?: error("Este necesară actualizarea API-ului FiscalNet")
        val preferences = app.getSharedPreferences("fiscalnet", Context.MODE_PRIVATE)
        // The port defaults to 65400, and a stored port outside 1..65535 throws before any
        // connection is made.
        val port = preferences.getInt("port", 65400).also { require(it in 1..65535) }
        val connection = URL("http://127.0.0.1:$port/api/micropos-commands${if (path.isEmpty()) "" else "/$path"}")
            .openConnection() as HttpURLConnection
        return try {
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.requestMethod = method
            connection.connectTimeout = 2_000
            connection.readTimeout = 10_000
            // If no token is stored, the header is sent with an empty value.
            connection.setRequestProperty("X-FiscalNet-Token", preferences.getString("token", "").orEmpty())
            connection.setRequestProperty("X-FiscalNet-MicroPOS-Token", accessToken)
            if (payload != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                val body = payload.toString().toByteArray(Charsets.UTF_8)
                // The body is limited to 64 KiB. Nothing is sent before this check, and the
                // finally block still disconnects.
                require(body.size <= 64 * 1024)
                connection.setFixedLengthStreamingMode(body.size)
                connection.outputStream.use { it.write(body) }
            }
            // A 404 returns {"missing": true} instead of throwing, so the caller can tell this
            // case apart from other HTTP failures.
            if (connection.responseCode == 404) return JSONObject().put("missing", true)
            if (connection.responseCode !in 200..299) error("API FiscalNet HTTP ${connection.responseCode}")
            val output = ByteArrayOutputStream()
            connection.inputStream.use { stream ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = stream.read(buffer)
                    if (read < 0) break
                    // The check runs before each write, so a chunk that would push the total past
                    // 8 MiB fails the whole call.
                    check(output.size() + read <= 8 * 1024 * 1024)
                    output.write(buffer, 0, read)
                }
            }
            // The response must be a JSON object, or the JSONObject constructor throws.
            JSONObject(output.toString("UTF-8"))
        } finally {
            // This runs on every exit, including the early 404 return.
            connection.disconnect()
        }
    }

    /**
     * Any other kind throws before the package, the preferences or the network are touched.
     */
    fun control(app: Context, kind: String): JSONObject {
        val endpoint = when (kind) {
            "RestartFiscalNet" -> "restart"
            "CloseFiscalNet" -> "close"
            else -> error("Control FiscalNet invalid")
        }
        val installed = FiscalNet.installedPackage(app) ?: error("FiscalNet indisponibil")
        check(app.packageManager.checkSignatures(app.packageName, installed) == PackageManager.SIGNATURE_MATCH)
        val preferences = app.getSharedPreferences("fiscalnet", Context.MODE_PRIVATE)
        val port = preferences.getInt("port", 65400).also { require(it in 1..65535) }
        val connection = URL("http://127.0.0.1:$port/api/$endpoint").openConnection() as HttpURLConnection
        val output = ByteArrayOutputStream()
        return try {
            connection.requestMethod = "POST"
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.connectTimeout = 2_000
            connection.readTimeout = 10_000
            connection.setRequestProperty("X-FiscalNet-Token", preferences.getString("token", "").orEmpty())
            connection.doOutput = true
            // A fixed length of zero, followed by closing the stream, sends a POST with an empty
            // body.
            connection.setFixedLengthStreamingMode(0)
            connection.outputStream.close()
            // For a non-2xx status the error stream is read so its Info and ErrorCode can be
            // reported. If that stream is null, the output stays empty.
            val stream = if (connection.responseCode in 200..299) connection.inputStream else connection.errorStream
            stream?.use { input ->
                val buffer = ByteArray(4_096)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    check(output.size() + read <= 64 * 1024)
                    output.write(buffer, 0, read)
                }
            }
            // An empty body becomes an empty object, so "ok" reads as false. A body that is not a
            // JSON object makes control throw instead of returning a result.
            val response = if (output.size() == 0) JSONObject() else JSONObject(output.toString("UTF-8"))
            val httpCode = connection.responseCode
            // Success needs both a 2xx status and "ok": true. For example, HTTP 200 with an empty
            // body gives success false, errorCode FISCALNET_HTTP_200 and the refusal message with
            // HTTP 200.
            val success = httpCode in 200..299 && response.optBoolean("ok")
            if (success && kind == "RestartFiscalNet") {
                // The application context is passed because the background thread can outlive this
                // call.
                ensureRestartLaunch(app.applicationContext, installed, port, preferences.getString("token", "").orEmpty())
            }
            // The unconfirmed flag is true for any status of 500 or above. Success can only be
            // true for 2xx.
            JSONObject()
                .put("success", success)
                .put(
                    "message",
                    if (success) {
                        "Solicitarea de ${if (endpoint == "restart") "repornire" else "închidere"} FiscalNet a fost acceptată."
                    } else response.optString("Info").ifBlank { "FiscalNet a refuzat solicitarea: HTTP $httpCode" }
                )
                .put(
                    "errorCode",
                    if (success) "" else response.optString("ErrorCode").ifBlank { "FISCALNET_HTTP_$httpCode" }
                )
                .put("unconfirmed", httpCode >= 500)
        } finally {
            connection.disconnect()
        }
    }

    // After an accepted restart, relaunches FiscalNet if it is still offline three seconds later.
    private fun ensureRestartLaunch(app: Context, installed: String, port: Int, token: String) {
        Thread({
            try {
                Thread.sleep(3_000)
                // A relaunch happens only when the availability is OFFLINE. Any other state ends
                // the thread.
                if (FiscalNet.availability(port, token, installed, false) != FiscalNet.Availability.OFFLINE) return@Thread
                val launch = app.packageManager.getLaunchIntentForPackage(installed) ?: return@Thread
                // startActivity is posted to the main looper. FLAG_ACTIVITY_NEW_TASK is required
                // because the context is not an Activity. Launch failures are only logged.
                Handler(Looper.getMainLooper()).post {
                    runCatching { app.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                        .onFailure { Log.w("MicroPOSCommand", "FiscalNet must be reopened locally: ${it.javaClass.simpleName}") }
                }
            } catch (e: InterruptedException) {
                // This restores the interrupt flag that Thread.sleep cleared.
                Thread.currentThread().interrupt()
            }
        }, "MicroPOS-FiscalNet-restart").start()
    }
}
