package ro.dorsaren.micropos

import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import android.window.OnBackInvokedDispatcher

/**
 * Gate that LocalizedActivity opens while FiscalNet access is not allowed. It only shows the
 * result of each read and finishes once a read is allowed; it never grants access itself.
 */
class FiscalNetAccessActivity : LocalizedActivity() {
    private lateinit var status: TextView
    private lateinit var retry: Button
    private lateinit var open: Button
    private lateinit var driver: LinearLayout
    private lateinit var note: TextView
    private lateinit var progress: ProgressBar
    private lateinit var driverButton: Button
    /** Message of the last result shown; 0 until the first result arrives. */
    private var shown = 0
    /**
     * Held in a field so that onStop removes the same lambda instance that onStart added.
     */
    private val changed: () -> Unit = { refreshDriver() }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        val body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(px(context, 16), px(context, 12), px(context, 16), px(context, 24))
        }
        setContentView(ScrollView(this).apply {
            isFillViewport = true; fitsSystemWindows = true; setBackgroundColor(getColor(R.color.pos_paper))
            addView(FrameLayout(this@FiscalNetAccessActivity).apply {
                // The content is at most 660 dp wide and centered on wider screens.
                val size = resources.displayMetrics.widthPixels.coerceAtMost(px(context, 660))
                addView(body, FrameLayout.LayoutParams(size, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL))
            })
        })
        body.addView(editorHeader(this, getString(R.string.access_title)))
        status = screenText("", 18f, true).apply { accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE }
        body.addView(status)
        retry = screenButton(body, R.string.access_retry, true) { verifyAccess(true) }
        open = screenButton(body, R.string.access_open) { openFiscalNet() }
        // The driver install is shown only while the driver is missing or outdated.
        driver = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; visibility = View.GONE }
        body.addView(driver)
        driver.addView(screenText(getString(R.string.driver_install_title), 19f, true))
        note = screenText("").apply { accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE }
        driver.addView(note)
        progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            indeterminateTintList = ColorStateList.valueOf(getColor(R.color.pos_action_fill))
            progressTintList = ColorStateList.valueOf(getColor(R.color.pos_action_fill))
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        driver.addView(progress, LinearLayout.LayoutParams(MATCH_PARENT, px(this, 6)))
        driverButton = screenButton(driver, R.string.driver_install_apk, true) { driverAction() }
        // Back never uncovers the screen below; it sends the whole task to the background.
        if (Build.VERSION.SDK_INT >= 33) onBackInvokedDispatcher.registerOnBackInvokedCallback(
            OnBackInvokedDispatcher.PRIORITY_DEFAULT
        ) { moveTaskToBack(true) }
        checking()
    }

    override fun onStart() {
        super.onStart()
        FiscalNetSetup.listeners.add(changed)
        refreshDriver()
    }

    override fun onStop() {
        FiscalNetSetup.listeners.remove(changed)
        super.onStop()
    }

    @Deprecated("Fallback for Android 12 and earlier")
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        moveTaskToBack(true)
    }

    /** Called by LocalizedActivity before each read. */
    internal fun checking() {
        status.setText(R.string.msg_checking_fiscalnet)
        retry.isEnabled = false
    }

    /** Called by LocalizedActivity with each read result; only an allowed result closes the gate. */
    internal fun showResult(result: FiscalNetAccess) {
        if (result.allowed) return finish()
        // A zero message that is not allowed (an expiry just passed) falls back to the generic text.
        shown = result.message.takeIf { it != 0 } ?: R.string.access_unavailable
        status.text = getString(shown)
        retry.isEnabled = true
        // Without the driver there is nothing to open.
        open.visibility = if (shown == R.string.access_install) View.GONE else View.VISIBLE
        refreshDriver()
    }

    private fun refreshDriver() {
        val play = AppUpdateInstaller.fromPlay(this)
        // The download can only install a missing driver; an outdated one is updated from Play or
        // from FiscalNet itself.
        val needed = shown == R.string.access_install || play && shown == R.string.access_update
        driver.visibility = if (needed) View.VISIBLE else View.GONE
        note.text = FiscalNetSetup.message
        note.visibility = if (play || FiscalNetSetup.message.isBlank()) View.GONE else View.VISIBLE
        progress.visibility = if (!play && FiscalNetSetup.busy) View.VISIBLE else View.GONE
        // A negative progress means the total is unknown, so the bar spins.
        progress.isIndeterminate = FiscalNetSetup.progress < 0
        if (FiscalNetSetup.progress >= 0) progress.progress = FiscalNetSetup.progress
        driverButton.setText(when {
            play -> R.string.driver_install_play
            FiscalNetSetup.busy -> R.string.driver_install_cancel
            FiscalNetSetup.hasReadyFile(this) -> R.string.driver_install_now
            else -> R.string.driver_install_apk
        })
    }

    private fun driverAction() {
        when {
            AppUpdateInstaller.fromPlay(this) ->
                runCatching { startActivity(FiscalNetSetup.playIntent()) }.onFailure(::showError)
            FiscalNetSetup.busy -> FiscalNetSetup.cancel()
            FiscalNetSetup.hasReadyFile(this) -> install()
            else -> styleEditor(this, PosAlertBuilder(this)
                .setCustomTitle(editorHeader(this, getString(R.string.driver_install_title)))
                .setMessage(R.string.driver_install_confirm)
                .setPositiveButton(R.string.driver_install_apk) { _, _ ->
                    runCatching { FiscalNetSetup.prepare(this) }.onFailure(::showError)
                }
                .setNegativeButton(R.string.ui_cancel, null)
                .show())
        }
    }

    private fun install() {
        // From API 26 the user must first allow this app to install packages, then tap install
        // again.
        if (Build.VERSION.SDK_INT >= 26 && !packageManager.canRequestPackageInstalls()) {
            Toast.makeText(this, R.string.driver_install_permission, Toast.LENGTH_LONG).show()
            runCatching {
                startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName")))
            }.onFailure(::showError)
            return
        }
        runCatching {
            val intent = FiscalNetSetup.installIntent(this)
            // The pending flag is persisted before the installer starts.
            FiscalNetSetup.launched(this)
            startActivityForResult(intent, INSTALL)
        }.onFailure { FiscalNetSetup.returned(this, it.localizedMessage) }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // returned() checks the installed driver itself; the read in onResume follows.
        if (requestCode == INSTALL) FiscalNetSetup.returned(this)
    }

    private fun openFiscalNet() {
        val launch = FiscalNet.installedPackage(this)?.let(packageManager::getLaunchIntentForPackage)
        // A missing app, a missing launch intent or a failed launch all end in the toast. The read
        // on the next resume picks up any change.
        val opened = launch?.let { runCatching { startActivity(it) }.isSuccess } == true
        if (!opened) Toast.makeText(this, R.string.access_unavailable, Toast.LENGTH_LONG).show()
    }

    private fun showError(error: Throwable) =
        Toast.makeText(this, error.localizedMessage, Toast.LENGTH_LONG).show()

    companion object {
        private const val INSTALL = 41
    }
}
