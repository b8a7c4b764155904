/*
 * Holds the process-wide point-of-sale state and runs every fiscal device job: receipt dispatches
 * and retries, report Z, raw device commands, and reserving the app update. Each job reserves the
 * single `active` marker while holding `databaseGate`, then does its device work on one background
 * thread. The result is posted back to the main thread, which clears the marker and notifies the
 * matching listener set. At startup it starts the background services and may queue a one-time
 * legacy catalog import on the same thread, so device jobs submitted later wait behind it.
 */
package ro.dorsaren.micropos

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.util.Log
import android.widget.Toast
import androidx.annotation.StringRes
import java.io.IOException
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.json.JSONException

class PosApp : Application() {
    internal val fiscalNetSession = FiscalNetSession()
    val store by lazy { Store(this) }
    /**
     * Operators gets a lookup that turns a string resource id into text in the app's chosen
     * language.
     */
    val operators by lazy { Operators(store) { uiText(it) } }
    private fun uiText(id: Int, vararg arguments: Any): String =
        PosLanguage.context(this).getString(id, *arguments)
    // A signed-in operator must still be on shift; otherwise a lone PIN-less operator on shift is picked automatically.
    fun operator(): Operator? = operators.list().let { all ->
        val id = operatorId
        if (id != null) all.firstOrNull { it.id == id && it.onShift }
        else all.singleOrNull()?.takeIf { !requireLogin && it.onShift && !it.hasPin }?.also { operatorId = it.id }
    }
    /**
     * Sets requireLogin, so from then on the lone PIN-less operator is no longer picked
     * automatically.
     */
    fun logout() { requireLogin = true; operatorId = null }
    /**
     * One thread, so device jobs and the startup import run strictly one after another, in
     * submission order.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    /**
     * The device jobs take it with tryLock and fail at once instead of waiting, and hold it only for
     * the check-and-set of active, never for the device call itself. Background work waits for it.
     */
    val databaseGate: ReentrantLock = ReentrantLock()
    private var startupCatalog: Future<*>? = null
    /**
     * Linked sets keep listeners in the order they were added and ignore duplicate registrations.
     */
    internal val catalogListeners: MutableSet<() -> Unit> = linkedSetOf()
    val receiptListeners: MutableSet<(String, String?) -> Unit> = linkedSetOf()
    internal val reportZListeners: MutableSet<(String, String?) -> Unit> = linkedSetOf()
    internal val amefListeners: MutableSet<() -> Unit> = linkedSetOf()
    internal val cardWindow = CardCheckoutWindow()
    /**
     * Null means no device job is running. Otherwise it holds "app-update", an "amef-" job id, a
     * report Z id or a dispatch id. Jobs set it under databaseGate and clear it in a main-thread
     * post.
     */
    @Volatile var active: String? = null
        private set
    @Volatile var operatorId: Long? = null
    @Volatile private var requireLogin = false
    internal var amefStatus: AmefStatus? = null
        private set
    /**
     * Set only for a card receipt issued while no receipt listener was registered. It is cleared
     * when a new dispatch starts.
     */
    private var pendingCardNotice: String? = null
    var reportZActive: String? = null
        private set

    override fun onCreate() {
        super.onCreate()
        // Application.getProcessName exists only from API 28. Older versions look up this pid
        // among the running processes, which may give null.
        val process = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Application.getProcessName()
        } else {
            val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            manager.runningAppProcesses?.firstOrNull { it.pid == Process.myPid() }?.processName
        }
        // The restart helper process skips all background services.
        if (process == "$packageName:restart") return
        AppUpdateInstaller.recover(this)
        ReportZBackup.start(this)
        AppUpdates.start(this)
        if (CloudEquipment.configured(this)) {
            CloudEquipment.start(this)
            CloudEquipment.retry(this)
        }
        if (CloudReceipts.configured(this)) CloudReceipts.start(this)
        MicroPosReceiptSync.start(this)
        MicroPosDocumentSync.start(this)
        MicroPosRemoteCommands.start(this)
        CatalogAuthority.recover(this, store.writableDatabase)
        if (CloudEquipment.confirmed(this)) CatalogAuthority.confirm(this)
        CloudCatalogSync.start(this)
        CloudCatalogRealtime.start(this)
        OnlineImport.resume(this)
        val source = LegacyCatalog.source(this)
        val prefs = getSharedPreferences("catalog-startup", Context.MODE_PRIVATE)
        // The import runs only when the catalog is not managed, the done flag is unset and the
        // legacy file exists. The flag is written only after importOnce returns, so a failed
        // import is tried again on the next start.
        if (!CatalogAuthority.managed(this) && !prefs.getBoolean("mauiDone", false) && source.isFile) {
            startupCatalog = executor.submit {
                // Unlike the device jobs, this waits for the gate instead of failing.
                val message = databaseGate.withLock {
                    try {
                        val result = LegacyCatalog.importOnce(store, source)
                        prefs.edit().putBoolean("mauiDone", true).apply()
                        result?.let { uiText(R.string.backup_import_result, it.added, it.conflicts, it.excluded) }
                    } catch (error: Exception) {
                        Log.w("MicroPOS", "MAUI catalog import failed: ${error.javaClass.simpleName}")
                        uiText(R.string.backup_startup_import_failed)
                    }
                }
                // A null import result shows no toast. Toasts must be shown on the main thread,
                // hence the post.
                message?.let { main.post { Toast.makeText(this, it, Toast.LENGTH_LONG).show() } }
            }
        }
    }

    /**
     * Blocks the caller until the queued import finishes. It returns at once if no import was
     * queued.
     */
    internal fun awaitStartupCatalog() { startupCatalog?.get() }
    internal val updatingApp: Boolean get() = active == "app-update"
    internal fun reserveAppUpdate() {
        // Fails with the same "wait for operations" message whether the gate is busy or another
        // job holds the marker.
        check(databaseGate.tryLock()) { uiText(R.string.update_wait_operations) }
        try {
            check(active == null) { uiText(R.string.update_wait_operations) }
            active = "app-update"
        } finally { databaseGate.unlock() }
        main.post { amefListeners.toList().forEach { it() } }
    }
    internal fun releaseAppUpdate() {
        // Clears the marker only if it is the update's own, so it never ends a running receipt or
        // device job.
        if (updatingApp) active = null
        main.post { amefListeners.toList().forEach { it() } }
    }
    /**
     * Each notify copies the set before iterating, so a listener can unregister itself during the
     * callback.
     */
    internal fun notifyCatalogChanged() { main.post { catalogListeners.toList().forEach { it() } } }

    internal val issuingReceipt: Boolean
        get() = active != null && !updatingApp && reportZActive == null && amefStatus?.busy != true

    data class AmefStatus(
        @param:StringRes val title: Int, val message: String,
        val busy: Boolean, val failed: Boolean = false,
    )

    internal fun runAmef(@StringRes title: Int, command: String) {
        /**
         * If tryLock fails, check throws before the try, so the gate is never unlocked without
         * being held.
         */
        check(databaseGate.tryLock()) { uiText(R.string.backup_in_progress) }
        /**
         * The simulator id is read once, before the job, so the device target cannot change
         * partway through.
         */
        val simulator = fiscalNetSession.access.simulatorId
        val jobId = UUID.randomUUID().let { "amef-$it" }
        try {
            check(operator() != null) { uiText(R.string.msg_sign_in_first) }
            check(active == null) { uiText(R.string.ui_sending_to_fiscalnet) }
            active = jobId
        } finally { databaseGate.unlock() }
        /**
         * The busy status is set and listeners are called directly on the caller's thread, before
         * the job is queued.
         */
        amefStatus = AmefStatus(
            title, uiText(R.string.ui_sending_to_fiscalnet), true,
        )
        amefListeners.toList().forEach { it() }
        val prefs = getSharedPreferences("fiscalnet", Context.MODE_PRIVATE)
        executor.execute {
            val result = runCatching {
                FiscalNet.performOperation(
                    prefs.getInt("port", 65400),
                    prefs.getString("token", "").orEmpty(),
                    listOf("JOBID^$jobId", command),
                    simulatorId = simulator,
                )
            }
            // Only a successful "Z" command triggers the report Z backup, keyed by this job's id.
            if (command == "Z" && result.isSuccess) ReportZBackup.afterSuccess(this, jobId)
            main.post {
                active = null
                CloudCatalogSync.idle(this)
                amefStatus = AmefStatus(
                    title, result.fold(
                        { it.ifBlank { uiText(R.string.amef_done) } },
                        {
                            (it.localizedMessage ?: uiText(R.string.msg_disconnected)) +
                                if (it is IOException) "\n${uiText(R.string.amef_unknown)}" else ""
                        },
                    ), false, result.isFailure,
                )
                amefListeners.toList().forEach { it() }
            }
        }
    }

    @Throws(JSONException::class)
    fun issueReportZ(id: String) {
        check(databaseGate.tryLock()) { uiText(R.string.backup_in_progress) }
        val prefs = getSharedPreferences("fiscalnet", Context.MODE_PRIVATE)
        val port = prefs.getInt("port", 65400)
        val token = prefs.getString("token", "").orEmpty()
        val simulator = fiscalNetSession.access.simulatorId
        val commands = try {
            check(operator() != null) { uiText(R.string.msg_sign_in_first) }
            check(active == null) { uiText(R.string.ui_sending_to_fiscalnet) }
            // active and reportZActive are set only if building the commands succeeds. A throw
            // leaves both null and reaches the caller.
            store.reportZCommands(id, FiscalNet.destination(this, port, simulator)).also {
                active = id
                reportZActive = id
            }
        } finally { databaseGate.unlock() }
        executor.execute {
            // The device call, marking the report issued and the backup share one runCatching. A
            // failure in marking or backup after the device succeeded is still reported as an
            // error.
            val result = runCatching {
                FiscalNet.performOperation(port, token, commands, simulatorId = simulator)
                store.markReportZIssued(id)
                ReportZBackup.afterSuccess(this, "receipt-z-$id")
            }
            main.post {
                reportZActive = null
                active = null
                CloudCatalogSync.idle(this)
                val message = result.exceptionOrNull()?.let {
                    it.localizedMessage ?: uiText(R.string.msg_disconnected)
                }
                // Listeners get the report id and a null message on success, or the error text on
                // failure.
                reportZListeners.toList().forEach { it(id, message) }
            }
        }
    }

    /**
     * Read-and-clear: a stored notice is returned only once.
     */
    internal fun consumeCardNotice(): String? {
        val message = pendingCardNotice
        pendingCardNotice = null
        return message
    }

    fun send(cart: CartSnapshot, payments: List<Payment>, port: Int, token: String) {
        dispatch(port, token) { destination -> store.begin(cart, payments, destination) }
    }

    fun retry(id: String, port: Int, token: String, confirmedNotIssued: Boolean) {
        dispatch(port, token) { destination ->
            store.retryDispatch(id, destination, confirmedNotIssued)
        }
    }

    private fun dispatch(port: Int, token: String, prepare: (String) -> Dispatch) {
        val simulator = fiscalNetSession.access.simulatorId
        // The destination is worked out before taking the gate, so only prepare and the marker
        // update run while holding it.
        val destination = FiscalNet.destination(this, port, simulator)
        check(databaseGate.tryLock()) { uiText(R.string.backup_in_progress) }
        val dispatch = try {
            check(operator() != null) { uiText(R.string.msg_sign_in_first) }
            check(active == null) { uiText(R.string.ui_sending_to_fiscalnet) }
            // prepare runs inside the gate, so a failure in begin or retryDispatch releases it and
            // leaves active null.
            prepare(destination).also { active = it.id; pendingCardNotice = null }
        } finally { databaseGate.unlock() }
        executor.execute {
            // The simulator takes the commands directly; a real device goes through the card checkout flow.
            val result = try {
                simulator?.let { FiscalNet.send(port, token, dispatch.commands, simulatorId = it) }
                    ?: sendCheckout(store, cardWindow, dispatch, port, token)
            } catch (error: Exception) {
                // Any exception becomes a FiscalResult that was not issued, so it is recorded as
                // "review".
                FiscalResult(false, error.localizedMessage ?: uiText(R.string.msg_disconnected))
            }
            // If recording fails, the device outcome is ignored and the user is sent to the
            // history.
            val recorded = runCatching {
                store.finish(
                    dispatch.id, if (result.issued) "issued" else if (result.licenseRejected) "rejected" else "review",
                    result.message, result.notStarted,
                )
            }
            main.post {
                cardWindow.close()
                active = null
                CloudCatalogSync.idle(this)
                val message = when {
                    recorded.isFailure -> uiText(R.string.msg_check_history)
                    result.issued -> uiText(R.string.msg_issued, result.message)
                    result.licenseRejected -> uiText(R.string.msg_license_rejected)
                    else -> uiText(R.string.msg_unconfirmed)
                }
                // The dispatch id goes to listeners only for outcomes that still need attention.
                // Example: licenseRejected with a successful record gives status "rejected", the
                // license message, and the id as undelivered.
                val undelivered = dispatch.id.takeUnless { recorded.isFailure || result.issued }
                // Card receipts issued while no screen listens keep their notice for later.
                if (result.issued && receiptListeners.isEmpty() &&
                    dispatch.commands.any { it.startsWith("P^2^") }
                ) pendingCardNotice = message
                receiptListeners.toList().forEach { it(message, undelivered) }
            }
        }
    }
}
