/*
 * Fetches remote commands from the cloud and advances them through MicroPosCommandPump on a single
 * background thread. cycle fires every second but does nothing until nextRun, and tick returns the
 * wait before the next real cycle. Fetching from the "commands" endpoint has its own wall-clock
 * limit, nextPoll, so stored rows keep advancing between fetches. Fetched commands are stored
 * under a digest of the hub session. retry clears both timers and runs a cycle at once, and
 * repeated retry calls collapse into one queued run.
 */
package ro.dorsaren.micropos

import android.os.SystemClock
import org.json.JSONArray
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

object MicroPosRemoteCommands {
    @Volatile
    var status = "Comenzi Cloud în așteptare."
        private set

    /**
     * nextPoll uses wall-clock time and nextRun uses elapsed realtime; both are changed only on
     * the worker thread.
     */
    private var nextPoll = 0L
    private var nextRun = 0L
    private val wakeQueued = AtomicBoolean()

    @Volatile
    private var started = false
    private val worker = Executors.newSingleThreadScheduledExecutor()

    @Synchronized
    fun start(app: PosApp) {
        if (started) return
        started = true
        worker.scheduleWithFixedDelay({ cycle(app) }, 4, 1, TimeUnit.SECONDS)
    }

    fun retry(app: PosApp) {
        start(app)
        // If a wake is already queued, that run will clear the timers, so nothing more is queued.
        if (!wakeQueued.compareAndSet(false, true)) return
        worker.execute {
            // Cleared before the cycle runs, so a retry during this cycle queues another one.
            wakeQueued.set(false)
            nextPoll = 0
            nextRun = 0
            cycle(app)
        }
    }

    private fun cycle(app: PosApp) {
        if (SystemClock.elapsedRealtime() < nextRun) return
        // Any exception from tick, including failed check or require calls, waits 15 s unless it
        // is a CommandCloudBackoff carrying its own delay.
        val delay = runCatching { tick(app) }.getOrElse { error ->
            status = "Comenzile așteaptă reconectarea."
            (error as? CommandCloudBackoff)?.delayMillis ?: 15_000L
        }
        nextRun = SystemClock.elapsedRealtime() + delay
    }

    /**
     * Masking with 255 turns each signed byte into two lowercase hex digits, so byte -1 becomes
     * "ff".
     */
    private fun hash(text: String) = MessageDigest.getInstance("SHA-256")
        .digest(text.toByteArray())
        .joinToString("") { "%02x".format(it.toInt() and 255) }

    private fun tick(app: PosApp): Long {
        val request = CloudEquipment.authorizedRequest(app) ?: return 30_000L
        val session = CloudEquipment.hubSession(app) ?: return 30_000L
        // Commands are stored per hub session, keyed by a digest of its origin and token.
        val sessionId = hash("${session.origin}\n${session.token}")
        // use closes the store when tick finishes, even if it throws.
        return MicroPosCommandStore(app).use { store ->
            if (System.currentTimeMillis() >= nextPoll) {
                val response = request("GET", "commands", null)
                if (response.code == 429 || response.code == 503) {
                    // The wait is at least 15 s, so Retry-After 60 gives 60 000 ms; stored rows
                    // are not advanced on this pass.
                    val backoff = maxOf(15, response.retryAfterSeconds) * 1_000L
                    nextPoll = System.currentTimeMillis() + backoff
                    return@use backoff
                }
                // Any other non-200 response throws, and nextPoll stays unchanged, so the next
                // cycle fetches again after the 15 s fallback.
                check(response.code == 200)
                val commands = JSONArray(response.body)
                // A response with more than 8 commands is refused whole, before any command is
                // stored.
                require(commands.length() <= 8)
                for (index in 0 until commands.length()) {
                    store.add(sessionId, commands.getJSONObject(index))
                }
                nextPoll = System.currentTimeMillis() + 30_000
            }
            // The callbacks passed to the pump include a busy check that is true while app.active
            // is set or the cart is not empty, and a check that matches a payload to local
            // equipment.
            val pump = MicroPosCommandPump(store, request, { method, path, body ->
                FiscalNetCommandClient.call(app, method, path, body)
            }, { app.active != null || app.store.cart().isNotEmpty() }, { payload ->
                val equipment = FiscalNet.equipmentStates(app)
                (0 until equipment.length()).any { index ->
                    val item = equipment.getJSONObject(index)
                    item.getInt("id") == payload.getInt("localDeviceId") &&
                        item.getString("serial") == payload.getString("serial")
                }
            }, { action -> MicroPosLifecycle.perform(app, action == "RestartMicroPos") },
                { action -> FiscalNetCommandClient.control(app, action) })
            var busy = false
            for (row in store.rows(sessionId)) {
                // advance comes first, so every row is advanced; writing "busy || advance" would
                // skip rows once one had reported busy.
                busy = pump.advance(row) || busy
            }
            // Pending work with a busy pump comes back in 1 s, idle pending work in 15 s, and no
            // pending work in 30 s.
            if (store.hasPending(sessionId)) {
                if (busy) 1_000L else 15_000L
            } else {
                30_000L
            }
        }
    }
}
