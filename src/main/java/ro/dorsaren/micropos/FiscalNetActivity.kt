/*
 * Runs a background probe of the installed FiscalNet package and turns its result into either an
 * accepted license session or a message resource passed to fiscalNetChecked. On the offline path
 * it launches FiscalNet once. checkingFiscalNet and launchedFiscalNet are kept in the saved
 * bundle, so onResume probes again after the user comes back. probeThread marks the current probe,
 * and results from any other thread are dropped on the UI thread. The return poller starts only
 * from onPause, after startActivity has sent this activity to the background.
 */
package ro.dorsaren.micropos

import android.content.ActivityNotFoundException
import android.os.Bundle

/** Shared UI flow that checks FiscalNet and launches it when it is installed but not running. */
abstract class FiscalNetActivity : LocalizedActivity() {
    protected var checkingFiscalNet = false
        private set
    private var launchedFiscalNet = false
    private var probeThread: Thread? = null
    private var returnWorker: Thread? = null
    private var returnOnPause: (() -> Unit)? = null
    /**
     * Receives null on success and a string resource id otherwise; it runs after all check state
     * is cleared, so calling startFiscalCheck from here begins a fresh check.
     */
    protected abstract fun fiscalNetChecked(message: Int?)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        checkingFiscalNet = savedInstanceState?.getBoolean("checkingFiscalNet") == true
        launchedFiscalNet = savedInstanceState?.getBoolean("launchedFiscalNet") == true
    }

    override fun onSaveInstanceState(state: Bundle) {
        super.onSaveInstanceState(state)
        state.putBoolean("checkingFiscalNet", checkingFiscalNet)
        state.putBoolean("launchedFiscalNet", launchedFiscalNet)
    }

    protected fun startFiscalCheck() {
        // Calls made while a check is pending are ignored; only cancelFiscalCheck clears the flag.
        if (checkingFiscalNet) return
        checkingFiscalNet = true
        checkFiscalNet()
    }

    protected fun cancelFiscalCheck() {
        probeThread?.interrupt()
        probeThread = null
        returnWorker?.interrupt()
        returnWorker = null
        returnOnPause = null
        checkingFiscalNet = false
        launchedFiscalNet = false
    }

    private fun finishFiscalCheck(message: Int? = null) {
        cancelFiscalCheck()
        fiscalNetChecked(message)
    }

    override fun onResume() {
        super.onResume()
        returnWorker?.interrupt()
        returnWorker = null
        // After FiscalNet has been launched this probes again with launchedFiscalNet true, so
        // persisted access is allowed and a second OFFLINE result ends with
        // msg_fiscalnet_unavailable instead of launching again.
        if (checkingFiscalNet && !isFinishing && licenseSession.access.allowed) checkFiscalNet()
    }

    override fun onPause() {
        // A pending probe is abandoned here because onResume starts a fresh one.
        probeThread?.interrupt()
        probeThread = null
        // Set only just before startActivity, so the return poller starts once FiscalNet has taken
        // the foreground, and it runs at most once.
        returnOnPause?.invoke()
        returnOnPause = null
        super.onPause()
    }

    override fun onDestroy() {
        probeThread?.interrupt()
        probeThread = null
        returnWorker?.interrupt()
        returnOnPause = null
        super.onDestroy()
    }

    private fun checkFiscalNet() {
        val pkg = FiscalNet.installedPackage(this)
        if (pkg == null) {
            finishFiscalCheck(R.string.msg_install_fiscalnet)
            return
        }
        val preferences = getSharedPreferences("fiscalnet", MODE_PRIVATE)
        val port = preferences.getInt("port", 65400)
        val token = preferences.getString("token", "").orEmpty()
        // Captured on the UI thread, so the probe uses the value from when it was started.
        val allowPersistedAccess = launchedFiscalNet
        val thread = Thread {
            val currentThread = Thread.currentThread()
            val availability = try {
                FiscalNet.availability(port, token, pkg, allowPersistedAccess)
            } catch (_: InterruptedException) {
                // An interrupted probe posts nothing, because whoever interrupted it has already
                // cleared probeThread.
                return@Thread
            }
            val access = if (availability == FiscalNet.Availability.READY)
                FiscalNetAccess.read(this)
            else null
            runOnUiThread {
                // Drops results from a probe that was cancelled or replaced, or that finished
                // after the activity closed.
                if (probeThread !== currentThread || isFinishing || isDestroyed) return@runOnUiThread
                probeThread = null
                when (availability) {
                    FiscalNet.Availability.READY -> {
                        if (access?.allowed == true) {
                            licenseSession.accept(access)
                            finishFiscalCheck()
                        } else {
                            licenseSession.accept(access ?: FiscalNetAccess.unavailable)
                            // A zero message counts as none, so the result falls back to
                            // access_unavailable.
                            val message = access?.message?.takeIf { it != 0 }
                            finishFiscalCheck(message ?: R.string.access_unavailable)
                            verifyAccess()
                        }
                    }
                    FiscalNet.Availability.OFFLINE -> {
                        val launch = packageManager.getLaunchIntentForPackage(pkg)
                        // Launches at most once per check. A missing launch intent or a repeat
                        // OFFLINE result falls through to msg_fiscalnet_unavailable.
                        if (!launchedFiscalNet && launch != null) {
                            launchedFiscalNet = true
                            try {
                                // Poll for the return only after this caller pauses.
                                returnOnPause = {
                                    val worker = Thread {
                                        FiscalNet.returnToCallerWhenReady(port, token, pkg)
                                    }
                                    worker.start()
                                    returnWorker = worker
                                }
                                startActivity(launch)
                                // checkingFiscalNet stays true so that the next onResume probes
                                // the launched app.
                                return@runOnUiThread
                            } catch (_: ActivityNotFoundException) {
                                finishFiscalCheck(R.string.msg_install_fiscalnet)
                            } catch (_: SecurityException) {
                                finishFiscalCheck(R.string.msg_fiscalnet_unavailable)
                            }
                            return@runOnUiThread
                        }
                        finishFiscalCheck(R.string.msg_fiscalnet_unavailable)
                    }
                    FiscalNet.Availability.TOKEN_REJECTED ->
                        finishFiscalCheck(R.string.msg_fiscalnet_token)
                    FiscalNet.Availability.UNEXPECTED ->
                        finishFiscalCheck(R.string.msg_fiscalnet_unavailable)
                }
            }
        }
        probeThread = thread
        thread.start()
    }
}
