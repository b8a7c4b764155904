/*
 * Runs a device-side session through which a browser edits this terminal's product catalog via a
 * remote import service. `create` uploads a snapshot of the local catalog and persists the
 * returned session, and `resume` then polls it every three seconds through `synchronize`, which
 * copies the remote state into volatile fields for the UI to read. When the browser sends a save,
 * the terminal asks for confirmation in a dialog, downloads missing images, applies the catalog
 * under `databaseGate` and acknowledges the result. Network and preference work runs on one worker
 * thread; dialogs are built and dismissed only on the main looper, tracking the resumed activity.
 * Every way a session ends leads into `forget`.
 */
package ro.dorsaren.micropos

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Intent
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import kotlin.concurrent.withLock

import org.json.JSONArray
import org.json.JSONObject

object OnlineImport {
    @JvmField val production = "https://import.catalog-vendor.example"
    @JvmField val local = "https://127.0.0.1:7298"
    /**
     * A single thread runs all polling, approvals, saves and closes one at a time, so no two of
     * these steps ever overlap.
     */
    private val worker = Executors.newSingleThreadScheduledExecutor()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Guarded by the synchronized `resume`, so lifecycle callbacks and polling are registered once
     * per process.
     */
    private var started = false
    /**
     * Holds the server's session response plus the added "origin" key, mirrored in preferences
     * under "session". A null value means no session.
     */
    @Volatile var session: JSONObject? = null
        private set
    @Volatile var status = "Pornește o sesiune pentru a edita produsele în browser."
        private set
    @Volatile var challenge: String? = null
        private set
    @Volatile var connected = false
        private set
    @Volatile var saving = false
        private set
    @Volatile var running = false
        private set
    /**
     * Set by `synchronize` when a save needs terminal approval. `decideSave` compares against it
     * to ignore a dialog whose save has since changed.
     */
    @Volatile private var pendingSaveId: String? = null
    @Volatile private var pendingSaveSummary = ""
    /**
     * Non-null while a success dialog is owed for this applied save id.
     */
    @Volatile private var completedSaveId: String? = null
    /**
     * These three fields are touched only from lifecycle callbacks and posted main-thread work.
     */
    private var foreground: WeakReference<Activity>? = null
    private var confirmation: AlertDialog? = null
    private var successDialog: AlertDialog? = null

    private fun prefs(pos: PosApp) = pos.getSharedPreferences("online-catalog-import", Activity.MODE_PRIVATE)
    /**
     * The only accepted origin is `production`. `endpoint` re-checks the origin stored in a
     * restored session before every request.
     */
    private fun allowed(origin: String) = origin == production
    @Synchronized
    fun resume(pos: PosApp) {
        if (started) return
        started = true
        pos.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                // Each resume retries both dialogs, because pausing the previous activity
                // dismissed them while their ids stayed set.
                foreground = WeakReference(activity); showSaveConfirmation(pos); showImportSuccess(pos)
            }
            override fun onActivityPaused(activity: Activity) {
                // Compares by identity, so a late pause from an activity that already lost focus
                // does not clear the newly resumed one. Dialogs are dismissed so they do not
                // outlive their activity's window.
                if (foreground?.get() === activity) {
                    foreground = null
                    confirmation?.dismiss(); confirmation = null
                    successDialog?.dismiss(); successDialog = null
                }
            }
            override fun onActivityCreated(activity: Activity, state: Bundle?) = Unit
            override fun onActivityStarted(activity: Activity) = Unit
            override fun onActivityStopped(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
        })
        worker.execute {
            // If the stored JSON is unreadable, `runCatching` yields null and the terminal starts
            // without a session.
            session = runCatching { prefs(pos).getString("session", null)?.let(::JSONObject) }.getOrNull()
            synchronize(pos)
        }
        // The first poll is already queued above. Repeats start after 3 seconds and, on one
        // thread, never run concurrently.
        worker.scheduleWithFixedDelay({ synchronize(pos) }, 3, 3, TimeUnit.SECONDS)
    }
    fun create(pos: PosApp, origin: String) {
        // `require` throws on the caller's thread for any origin other than `production`. `resume`
        // makes sure polling is running.
        require(allowed(origin)); resume(pos)
        worker.execute {
            // Only one session at a time: `create` does nothing while one exists.
            if (session != null) return@execute
            running = true; status = "Se încarcă nomenclatorul…"
            var response: JSONObject? = null
            try {
                // The manager check and the catalog read happen under the database lock inside a
                // transaction, so the uploaded snapshot is consistent.
                val snapshot = pos.databaseGate.withLock {
                    if (pos.operator()?.manager != true) error("Este necesar un administrator.")
                    pos.store.requireLocalCatalog(); val db = pos.store.readableDatabase
                    db.beginTransaction()
                    try { OnlineImportData.snapshot(pos.store).also { db.setTransactionSuccessful() } }
                    finally { db.endTransaction() }
                }
                val model = Build.MODEL.take(100)
                val body = JSONObject().put("deviceName", model.ifBlank { "MicroPOS Android" }).put("baseRevision", snapshot.revision).put("catalog", snapshot.catalog).put("localImagesOnly", true)
                response = request("$origin/api/device/sessions", "POST", null, body)
                // A missing schemaVersion counts as 1. Servers below 2, or without
                // localImageReferences, are rejected, and the catch then deletes the just-created
                // remote session.
                if (response.optInt("schemaVersion", 1) < 2) error("Actualizează serverul MicroPOS Import pentru transferul complet al produselor.")
                if (!response.optBoolean("localImageReferences")) error("Actualizează serviciul MicroPOS Import pentru editarea nomenclatorului fără transferul pozelor.")
                val endpoint = "$origin/api/device/sessions/${response.getString("sessionId")}"
                request("$endpoint/ready", "POST", response.getString("deviceToken"), null)
                response.put("origin", origin)
                // `commit` writes synchronously, so the session is on disk before it is published.
                // A failed write is treated like any other error and deletes the remote session.
                if (!prefs(pos).edit().putString("session", response.toString()).commit()) error("Sesiunea nu a putut fi memorată.")
                session = response; status = "Introdu codul pe import.catalog-vendor.example sau scanează codul QR."
            } catch (failure: Exception) {
                // Best-effort removal of a half-created remote session. Its own failures are
                // swallowed so the original error message reaches `status`.
                response?.let { runCatching { request("$origin/api/device/sessions/${it.getString("sessionId")}", "DELETE", it.getString("deviceToken"), null) } }
                status = failure.message ?: "Conectarea nu a reușit."
            } finally { running = false }
        }
    }
    fun approve(pos: PosApp, expected: String, allow: Boolean) {
        worker.execute {
            // Drops an answer to a challenge the latest poll has already replaced or cleared.
            val current = session ?: return@execute; if (challenge != expected) return@execute
            try {
                check(pos.operator()?.manager == true && !CatalogAuthority.managed(pos))
                request("${endpoint(current)}/approval", "POST", current.getString("deviceToken"), JSONObject().put("challenge", expected).put("allow", allow))
                // A denial forgets the session locally. An approval syncs right away instead of
                // waiting for the next poll.
                challenge = null; if (!allow) forget(pos) else synchronize(pos)
            } catch (failure: Exception) { status = failure.message ?: "Confirmarea nu a reușit." }
        }
    }
    fun close(pos: PosApp) {
        worker.execute {
            val current = session ?: return@execute
            // A 410 or 401 means the server no longer knows the session, so local data is
            // forgotten anyway.
            try { request(endpoint(current), "DELETE", current.getString("deviceToken"), null); forget(pos) }
            catch (failure: HttpError) { if (failure.code == 410 || failure.code == 401) forget(pos) else status = failure.message.orEmpty() }
            catch (_: Exception) { status = "Conexiunea este întreruptă. Închide sesiunea din nou după reconectare sau așteaptă expirarea." }
        }
    }
    private fun synchronize(pos: PosApp) {
        val current = session ?: return
        try {
            // Expiry is checked against the device clock before any network call.
            if (System.currentTimeMillis() >= current.getLong("expiresUnixMilliseconds")) { forget(pos); return }
            // Once the catalog is managed by `CatalogAuthority`, the session is closed remotely
            // and locally. A failed DELETE falls to the handlers at the end.
            if (CatalogAuthority.managed(pos)) { request(endpoint(current), "DELETE", current.getString("deviceToken"), null); forget(pos); return }
            val state = request(endpoint(current), "GET", current.getString("deviceToken"), null)
            connected = state.getString("state") == "connected"
            val value = state.optString("challenge")
            // A missing key gives "", and a JSON null can come back as the text "null". Both mean
            // no challenge.
            challenge = value.takeUnless { it.isEmpty() || it == "null" }
            saving = !state.isNull("pending")
            if (!saving) clearSaveConfirmation()
            // Order of precedence: a pending save outranks connected, which outranks a challenge
            // awaiting approval.
            status = when {
                saving -> "Se aplică nomenclatorul primit din browser…"
                connected -> "Browser conectat. Poți edita și salva nomenclatorul online."
                challenge != null -> "Verifică codul de mai jos în browser și permite conectarea."
                else -> "Introdu codul în browser și confirmă conectarea aici."
            }
            if (!saving) return
            // `saving` stays true here, so each poll re-evaluates until a manager is signed in, no
            // operation is active and the cart is empty.
            if (pos.operator()?.manager != true || pos.active != null || !pos.store.cart().isEmpty()) {
                status = "Autentifică administratorul și închide bonul în curs pentru a aplica nomenclatorul."; return
            }
            val pending = state.getJSONObject("pending"); val saveId = pending.getString("saveId")
            val hasReceipt = pos.databaseGate.withLock { OnlineImportData.hasReceipt(pos, current.getString("sessionId"), saveId) }
            // Confirmation is skipped when a receipt exists or when "approvedSave" already holds
            // this id. Returning keeps the save pending, so the next poll repeats this step until
            // `decideSave` runs.
            if (!hasReceipt && prefs(pos).getString("approvedSave", null) != saveId) {
                pendingSaveId = saveId
                pendingSaveSummary = pending.optJSONObject("summary")?.let {
                    "${it.getInt("added")} produse noi și ${it.getInt("modified")} produse modificate."
                } ?: "Browserul a trimis un nomenclator pentru salvare."
                status = "Confirmă pe terminal salvarea nomenclatorului trimis din browser."
                // Posted because the dialog must be built on the main thread.
                main.post { showSaveConfirmation(pos) }
                return
            }
            val result = try {
                val imageBytes = mutableMapOf<String, ByteArray>()
                // Images are fetched only for schema 2+ payloads that have no receipt yet.
                if (!hasReceipt && pending.optInt("schemaVersion", 1) >= 2) {
                    // Every product must carry details.imageHash. A missing key throws
                    // JSONException, which becomes a negative ack rather than a retry.
                    fun hashes(products: JSONArray) = (0 until products.length()).map {
                        products.getJSONObject(it).getJSONObject("details").getString("imageHash")
                    }
                    val localHashes = pos.databaseGate.withLock {
                        hashes(OnlineImportData.snapshot(pos.store).catalog.getJSONArray("products")).filter { hash -> hash.isNotEmpty() }.toSet()
                    }
                    // Only images the local catalog does not already have are downloaded.
                    hashes(pending.getJSONArray("products")).filter { it.isNotEmpty() }.toSet().minus(localHashes).forEach {
                        // Each image is checked against its own hash. A mismatch throws
                        // IllegalArgumentException and leads to an "applied": false ack.
                        val bytes = downloadImage("${endpoint(current)}/images/$it", current.getString("deviceToken"))
                        require(OnlineImportData.hash(bytes) == it) { "Imaginea transferată este invalidă." }
                        imageBytes[it] = bytes
                    }
                }
                pos.databaseGate.withLock {
                    // Re-checked under the lock, because the operator or active operation may have
                    // changed during the downloads.
                    if (pos.operator()?.manager != true || pos.active != null) error("Autentifică administratorul și închide operațiunea în curs.")
                    OnlineImportData.apply(pos, pos.store, current.getString("sessionId"), pending, imageBytes)
                }
            } catch (failure: IOException) { throw failure } catch (failure: HttpError) { throw failure } catch (failure: Exception) {
                status = failure.message ?: "Nomenclatorul nu a putut fi aplicat."
                JSONObject().put("saveId", pending.getString("saveId")).put("applied", false)
            }
            // If this ack fails, `saving` and "approvedSave" are kept, so the next poll retries
            // the whole step.
            request("${endpoint(current)}/ack", "POST", current.getString("deviceToken"), result)
            // The approval is removed only after the server has accepted the ack.
            saving = false; clearSaveConfirmation(); prefs(pos).edit().remove("approvedSave").apply()
            if (result.getBoolean("applied")) {
                status = "Nomenclatorul a fost salvat. Poți continua editarea sau închide sesiunea."
                pos.notifyCatalogChanged()
                // Setting the id before posting lets a later resume show the dialog if no activity
                // is in front now.
                completedSaveId = result.getString("saveId")
                main.post { showImportSuccess(pos) }
            }
        } catch (failure: HttpError) {
            // A 401 or 410 ends the session locally. Other HTTP errors only report the server's
            // message.
            if (failure.code == 410 || failure.code == 401) forget(pos) else status = failure.message.orEmpty()
        } catch (_: Exception) { status = "Conexiunea este întreruptă. Reconectarea și confirmarea salvării se reiau automat." }
    }
    private fun showSaveConfirmation(pos: PosApp) {
        val id = pendingSaveId ?: return
        val activity = foreground?.get() ?: return
        // Shows at most one dialog at a time and never on a finishing or destroyed activity. A
        // skipped dialog is retried on the next resume or poll.
        if (confirmation?.isShowing == true || successDialog?.isShowing == true || activity.isFinishing || activity.isDestroyed) return
        // Applies the same conditions `synchronize` requires before applying, plus the
        // managed-catalog check.
        if (pos.operator()?.manager != true || pos.active != null || !pos.store.cart().isEmpty() || CatalogAuthority.managed(pos)) return
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(activity.px(20), activity.px(20), activity.px(20), activity.px(12))
            addView(TextView(activity).apply {
                text = pendingSaveSummary; textSize = 18f
                setTypeface(Typeface.DEFAULT, Typeface.BOLD); setTextColor(activity.getColor(R.color.pos_ink))
                background = activity.surface(R.color.pos_soft, R.color.pos_line, 12)
                setPadding(activity.px(16), activity.px(14), activity.px(16), activity.px(14))
            }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = activity.px(16) })
            addView(TextView(activity).apply {
                text = "Permiți aplicarea acestor modificări în MicroPOS? Înainte de import se creează automat o copie locală de siguranță, cu sufixul _before_import."
                textSize = 16f; setTextColor(activity.getColor(R.color.pos_muted))
            })
        }
        // Both buttons capture this id, so a click on a stale dialog is ignored by `decideSave`.
        val dialog = PosAlertBuilder(activity).setCustomTitle(activity.editorHeader("Salvezi nomenclatorul?")).setView(ScrollView(activity).apply { addView(content) })
            .setPositiveButton("Confirmă salvarea") { _, _ -> decideSave(pos, id, true) }
            .setNegativeButton("Refuză salvarea") { _, _ -> decideSave(pos, id, false) }
            .setCancelable(false).show()
        // Back, outside touches and cancel are all blocked, so the dialog closes only through an
        // explicit decision or a dismissal.
        dialog.setCanceledOnTouchOutside(false)
        activity.styleEditor(dialog)
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.catalogButton()
        dialog.window?.setBackgroundDrawable(activity.surface(R.color.pos_surface, R.color.pos_line, 18))
        dialog.window?.decorView?.clipToOutline = true
        // Kept so that a pause or `clearSaveConfirmation` can dismiss it.
        confirmation = dialog
    }
    private fun showImportSuccess(pos: PosApp) {
        val id = completedSaveId ?: return
        val activity = foreground?.get() ?: return
        // Unlike the save dialog, this one needs only a signed-in operator.
        if (successDialog?.isShowing == true || confirmation?.isShowing == true || activity.isFinishing || activity.isDestroyed || pos.operator() == null) return
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL; setPadding(activity.px(20), activity.px(16), activity.px(20), activity.px(12))
            addView(TextView(activity).apply {
                text = "Importul s-a efectuat cu succes"
                textSize = 19f; setTypeface(Typeface.DEFAULT, Typeface.BOLD)
                setTextColor(activity.getColor(R.color.pos_ink)); setPadding(0, 0, 0, activity.px(12))
            })
        }
        val failure = TextView(activity).apply {
            visibility = View.GONE; setTextColor(activity.getColor(R.color.pos_ink))
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
        val close = Button(activity).apply {
            text = "Închide sesiunea și pornește vânzarea"; catalogButton(primary = true)
            isAllCaps = false; minHeight = activity.px(56)
        }
        content.addView(failure); content.addView(close, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        val dialog = PosAlertBuilder(activity).setCustomTitle(activity.editorHeader("Import finalizat"))
            .setView(content).setNegativeButton("Continuă editarea") { _, _ ->
                if (completedSaveId == id) completedSaveId = null; successDialog = null
            }.setCancelable(false).create()
        // Stored before showing so that a pause can dismiss it. Styling happens after `show`, once
        // the dialog's buttons exist.
        successDialog = dialog; dialog.show(); activity.styleEditor(dialog)
        close.setOnClickListener {
            // Both buttons are disabled while the worker closes the session, which prevents a
            // second close.
            close.isEnabled = false; dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled = false
            close.text = "Se închide sesiunea…"; failure.visibility = View.GONE
            worker.execute {
                // With no session, this succeeds at once. A 401 or 410 counts as already closed,
                // while other errors skip `forget` and reach `onFailure`.
                runCatching {
                    session?.let { current ->
                        try { request(endpoint(current), "DELETE", current.getString("deviceToken"), null) }
                        catch (remote: HttpError) { if (remote.code != 401 && remote.code != 410) throw remote }
                        forget(pos)
                    }
                }.onSuccess {
                    main.post {
                        completedSaveId = null; dialog.dismiss(); successDialog = null
                        // Returns to `MainActivity` with CLEAR_TOP and finishes the current
                        // activity, unless that activity is `MainActivity` itself.
                        activity.startActivity(Intent(activity, MainActivity::class.java).putExtra("fromOnlineImport", true).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
                        if (activity !is MainActivity) activity.finish()
                    }
                }.onFailure {
                    main.post {
                        // The dialog may already be dismissed by a pause, in which case there is
                        // nothing to re-enable.
                        if (!dialog.isShowing) return@post
                        failure.text = "Importul este salvat, dar sesiunea nu a putut fi închisă. Verifică legătura și reîncearcă."
                        failure.visibility = View.VISIBLE; close.isEnabled = true
                        close.text = "Închide sesiunea și pornește vânzarea"
                        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled = true
                    }
                }
            }
        }
    }
    private fun decideSave(pos: PosApp, id: String, allow: Boolean) {
        worker.execute {
            // Runs on the worker, so it is ordered with polls. An id no longer pending is ignored.
            val current = session ?: return@execute; if (pendingSaveId != id) return@execute
            try {
                check(pos.operator()?.manager == true && !CatalogAuthority.managed(pos))
                // Allowing only records the approval. The `synchronize` call below then sees
                // "approvedSave" equal to the saveId and proceeds to download and apply.
                if (allow) check(prefs(pos).edit().putString("approvedSave", id).commit())
                else {
                    // Refusing sends a negative ack tagged "user-rejected", so the server drops
                    // the save.
                    request("${endpoint(current)}/ack", "POST", current.getString("deviceToken"), JSONObject().put("saveId", id).put("applied", false).put("message", "user-rejected"))
                    saving = false
                }
                clearSaveConfirmation(); synchronize(pos)
            } catch (failure: Exception) {
                status = failure.message ?: "Confirmarea nu a reușit. Reîncearcă după reconectare."
                // Only the dialog reference is cleared. `pendingSaveId` stays, so the dialog
                // reappears on the next resume or poll.
                main.post { confirmation = null }
            }
        }
    }
    /**
     * The pending fields clear at once on the calling thread. The dialog is dismissed later on the
     * main thread.
     */
    private fun clearSaveConfirmation() { pendingSaveId = null; pendingSaveSummary = ""; main.post { confirmation?.dismiss(); confirmation = null } }
    private fun endpoint(current: JSONObject): String {
        // Throws before any request if the stored session names an origin other than `production`.
        val origin = current.getString("origin"); check(allowed(origin))
        return "$origin/api/device/sessions/${current.getString("sessionId")}"
    }
    private fun forget(pos: PosApp) {
        // The id is read before the state is cleared, so the temporary data tied to it can still
        // be removed below.
        val sessionId = session?.optString("sessionId")
        // Clears every key in these preferences, including "session" and "approvedSave". If the
        // write fails, `check` throws and the in-memory session stays.
        check(prefs(pos).edit().clear().commit())
        session = null
        completedSaveId = null
        main.post { successDialog?.dismiss(); successDialog = null }
        challenge = null; connected = false; saving = false; clearSaveConfirmation()
        // Removes this session's local data under the database lock.
        sessionId?.let { id -> pos.databaseGate.withLock { OnlineImportData.forget(pos, id) } }
        status = "Sesiunea s-a închis sau a expirat. Datele temporare au fost șterse."
    }
    private fun downloadImage(url: String, token: String): ByteArray {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            // Same timeouts as `request`. Redirects are not followed, so a 3xx response becomes an
            // `HttpError`.
            connection.requestMethod = "GET"; connection.connectTimeout = 10_000; connection.readTimeout = 15_000
            connection.instanceFollowRedirects = false; connection.setRequestProperty("Authorization", "Bearer $token")
            val code = connection.responseCode
            if (code !in 200..299) {
                val error = connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
                // Uses the server's JSON "message" if the error body has one, and a generic text
                // otherwise.
                val message = runCatching { JSONObject(error.orEmpty()).getString("message") }.getOrDefault("Transferul imaginii a eșuat.")
                throw HttpError(code, message)
            }
            return connection.inputStream.use { input ->
                val output = ByteArrayOutputStream(); val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    val read = input.read(buffer); if (read < 0) break
                    // Checked before each write, so a total of exactly 2 MiB (2,097,152 bytes)
                    // passes. One byte more throws IllegalArgumentException.
                    require(output.size() + read <= 2 * 1024 * 1024) { "Imaginea transferată este prea mare." }
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            }
        } finally { connection.disconnect() }
    }
    /**
     * Sends an optional bearer token and JSON body and returns the parsed JSON reply. Any status
     * outside 200–299 throws `HttpError`.
     */
    private fun request(url: String, method: String, token: String?, body: JSONObject?): JSONObject {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 10_000; connection.readTimeout = 15_000; connection.instanceFollowRedirects = false
            connection.setRequestProperty("Accept", "application/json")
            token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            body?.let {
                val payload = it.toString().toByteArray()
                // The limit applies to the UTF-8 bytes of the body: 32 MiB, that is 33,554,432
                // bytes.
                require(payload.size <= 32 * 1024 * 1024) { "Nomenclatorul este prea mare pentru sesiunea temporară." }
                connection.doOutput = true; connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // A fixed length makes the connection send Content-Length instead of buffering or
                // chunking the body.
                connection.setFixedLengthStreamingMode(payload.size)
                connection.outputStream.use { output -> output.write(payload) }
            }
            val code = connection.responseCode
            // A 204 reply has no body, so an empty object is returned. Callers that read keys from
            // it will throw.
            if (code == 204) return JSONObject()
            val text = (if (code in 200..299) connection.inputStream else connection.errorStream)?.bufferedReader()?.use { it.readText() }
            // Empty or non-JSON replies become an empty object. Error text then falls back to a
            // message that includes the status code, for example 503.
            val response = runCatching { JSONObject(text ?: "") }.getOrDefault(JSONObject())
            if (code !in 200..299) throw HttpError(code, response.optString("message").ifBlank { "Serverul nu este disponibil ($code)." })
            return response
        } finally { connection.disconnect() }
    }
    /**
     * Carries the HTTP status, so callers can tell 401 and 410 (session gone) apart from other
     * failures.
     */
    private class HttpError(val code: Int, message: String) : Exception(message)
}
