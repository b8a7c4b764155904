/*
 * Uploads stored receipts to the cloud on one background thread that wakes every second after a
 * random 2 to 12 second start delay. Each run first checks the persisted "next" time in shared
 * preferences and returns at once while a deferral is pending. Otherwise it reads the receipts
 * session, takes a batch from ReceiptOutbox under databaseGate, uploads each receipt with PUT, and
 * records the result. A run that gets past the deferral check ends by calling defer or failed,
 * which write the next "next" time and the failure count that the backoff grows from. status holds
 * the user-facing text of the latest run.
 */
package ro.dorsaren.micropos

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.TimeUnit
import kotlin.concurrent.withLock

object MicroPosReceiptSync {
    /**
     * Volatile so that a read on another thread sees the latest text the worker wrote.
     */
    @Volatile
    var status = ""
        private set

    /**
     * A single thread keeps scheduled runs and retry runs from overlapping, so synchronize never
     * runs concurrently with itself.
     */
    private val worker = Executors.newSingleThreadScheduledExecutor()
    private var started = false

    private fun settings(app: PosApp) = app.getSharedPreferences("micropos-receipt-timing", Context.MODE_PRIVATE)

    /**
     * Both bounds are inclusive, because nextLong excludes its upper bound: jitter(2, 12) yields 2
     * through 12.
     */
    private fun jitter(min: Long, max: Long) = ThreadLocalRandom.current().nextLong(min, max + 1)

    @Synchronized
    fun start(app: PosApp) {
        if (started) return
        started = true
        // The one-second fixed delay only sets how often the deferral is checked; the real pacing
        // comes from the persisted "next" time.
        worker.scheduleWithFixedDelay({ synchronize(app) }, jitter(2, 12), 1, TimeUnit.SECONDS)
    }

    /**
     * Queues an immediate run behind any current one, without needing start; it still does nothing
     * while a deferral is pending.
     */
    fun retry(app: PosApp) {
        worker.execute { synchronize(app) }
    }

    private fun synchronize(app: PosApp) {
        val settings = settings(app)
        val now = System.currentTimeMillis()
        val deferredUntil = settings.getLong("next", 0)
        // A deferral lying more than about a day ahead is ignored (e.g. after a clock change).
        if (deferredUntil > now && deferredUntil - now <= 86_410_000) return
        try {
            // Without authorization the status is cleared and the next run comes in 15 to 30 s;
            // defer's default also resets the failure count to 0.
            val request = CloudEquipment.authorizedRequest(app) ?: run {
                status = ""
                defer(settings, jitter(15, 30))
                return
            }
            val session = request("GET", "receipts/session", null)
            if (session.code != 200) {
                status = "Bonuri · sincronizare în așteptare."
                // A 429 counts as busy: the wait is at least 5 s, and the failure count is reset
                // instead of increased.
                failed(settings, session.retryAfterSeconds, session.code == 429)
                return
            }
            val value = JSONObject(session.body)
            // A malformed tenantId throws here and is handled by the catch as a failed run.
            val tenant = UUID.fromString(value.getString("tenantId")).toString()
            // multiplyExact throws on overflow instead of wrapping, so an absurd pairedUnix also
            // ends in the catch.
            val pairedMillis = Math.multiplyExact(value.getLong("pairedUnix"), 1_000L)
            app.awaitStartupCatalog()
            // The lock covers only local store access, never the network calls.
            val pending = app.databaseGate.withLock {
                ReceiptOutbox.batch(app.store, tenant, pairedMillis)
            }
            var synchronizedCount = 0
            var rejectedCount = 0
            for (receipt in pending) {
                val uploaded = request("PUT", "receipts/${receipt.id}", receipt.payload)
                when (uploaded.code) {
                    204 -> {
                        app.databaseGate.withLock {
                            ReceiptOutbox.record(app.store, tenant, receipt, true)
                        }
                        synchronizedCount += 1
                    }
                    // These codes are recorded as rejected, and the loop moves on to the next
                    // receipt.
                    400, 409, 413 -> {
                        app.databaseGate.withLock {
                            ReceiptOutbox.record(app.store, tenant, receipt, false)
                        }
                        rejectedCount += 1
                    }
                    else -> {
                        status = "Bonuri · sincronizare în așteptare. Reîncerc automat."
                        failed(settings, uploaded.retryAfterSeconds, uploaded.code == 429)
                        return
                    }
                }
            }
            // A full batch means more receipts are likely waiting, so the next run comes sooner.
            defer(settings, if (pending.size == ReceiptOutbox.batchSize) jitter(2, 5) else jitter(15, 30))
            status = when {
                rejectedCount > 0 -> "Bonuri · există revizii care necesită verificare."
                app.databaseGate.withLock { ReceiptOutbox.hasErrors(app.store, tenant) } ->
                    "Bonuri · există revizii care necesită verificare."
                // A whole batch uploaded means more may be waiting.
                synchronizedCount == ReceiptOutbox.batchSize -> "Bonuri · sincronizare în curs."
                else -> "Bonuri · sincronizate."
            }
        } catch (error: Exception) {
            // Defaults mean not busy, so an exception raises the failure count.
            failed(settings)
            Log.w("MicroPOSCloud", "Transferul bonurilor a fost amânat: ${error.javaClass.simpleName}")
            status = "Bonuri · sincronizare în așteptare. Reîncerc automat."
        }
    }

    /**
     * commit writes synchronously, and check throws if it fails; passing failures = 0 (the
     * default) clears the backoff after a success.
     */
    private fun defer(settings: SharedPreferences, seconds: Long, failures: Int = 0) {
        check(settings.edit().putLong("next", System.currentTimeMillis() + seconds * 1_000)
            .putInt("failures", failures)
            .commit())
    }

    /**
     * Example: a third consecutive failure without Retry-After stores 3 and waits 5 shl 2 = 20 s
     * plus 1 to 5 s of jitter; a busy response stores 0.
     */
    private fun failed(settings: SharedPreferences, retryAfter: Long = 0, busy: Boolean = false) {
        val failures = (settings.getInt("failures", 0) + 1).coerceAtMost(7)
        defer(settings, receiptRetryDelay(failures, retryAfter, busy) + jitter(1, 5),
            if (busy) 0 else failures)
    }
}

/**
 * Outside busy mode the delay doubles from 5 s with each failure and is capped at 300 s: failure 6
 * gives 160 s and failure 7 gives 320, cut to 300. It is never below retryAfter.
 */
fun receiptRetryDelay(failures: Int, retryAfter: Long, busy: Boolean): Long =
    if (busy) maxOf(5, retryAfter)
    else maxOf(retryAfter, minOf(300L, 5L shl (failures.coerceIn(1, 7) - 1)))
