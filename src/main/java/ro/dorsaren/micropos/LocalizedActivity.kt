/*
 * Base activity that reattaches the chosen language and dark mode, wraps content with an expiry
 * notice, offers a sales-menu button and enforces license access while resumed. onResume either
 * recreates after a language or theme change or turns checking on, subscribes to session changes
 * and calls enforceAccess; onPause turns it off and bumps accessGeneration. enforceAccess rereads
 * access, schedules a timed recheck or opens the access screen, and verifyAccess applies only the
 * newest read's result.
 */
package ro.dorsaren.micropos

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button

abstract class LocalizedActivity : Activity() {
    companion object {
        const val MENU_RESULT = 1
        const val MENU_TARGET = "menuDestination"
    }
    /**
     * Captured before the wrapped context is attached, so onResume can compare against current
     * settings.
     */
    private var attachedTag = ""
    private var attachedDark = false
    private val menuIcons by lazy { Typeface.createFromAsset(assets, "lucide.ttf") }
    private var activeForAccess = false
    private var openingAccess = false
    // Bumped on every read and on pause so that stale access results are ignored
    private var accessGeneration = 0
    private val accessHandler = Handler(Looper.getMainLooper())
    private val accessDue = Runnable {
        licenseSession.observe(this)
        licenseSession.notices.toList().forEach { it() }
        enforceAccess()
    }
    /**
     * Registered only between onResume and onPause, so it rechecks while visible.
     */
    private val accessChanged = {
        if (activeForAccess) verifyAccess()
        Unit
    }

    /**
     * current is this screen's menu id; picking it again does nothing.
     */
    internal fun menuButton(current: Int = 0, select: (Int) -> Unit = ::navigateFromMenu) = Button(
        this
    ).apply {
        catalogButton(this)
        text = "\uE119"
        typeface = menuIcons
        textSize = 21f
        setPadding(0, 0, 0, 0)
        contentDescription = getString(R.string.ui_menu)
        // Without an operator no menu opens.
        setOnClickListener { (application as PosApp).operator()?.let { operator ->
            showSalesMenu(this@LocalizedActivity, menuIcons, operator.manager) { id ->
                if (id != current) select(id) }
        } }
    }

    internal open fun navigateFromMenu(destination: Int) {
        setResult(MENU_RESULT, Intent().putExtra(MENU_TARGET, destination)); finish()
    }

    override fun setContentView(view: View) {
        // The access screen itself gets no expiry notice.
        super.setContentView(if (this is FiscalNetAccessActivity) view else withExpiryNotice(this, view))
    }

    internal val licenseSession get() = (application as PosApp).fiscalNetSession

    private fun scheduleAccessCheck() {
        accessHandler.removeCallbacks(accessDue)
        val access = licenseSession.access
        // Example: expiry 5 s away waits 5000 ms, already expired waits 1 ms, anything past a
        // minute is capped at 60000 ms.
        val delay = if (access.simulatorId != null) 60_000L
            else (access.expiresAt - System.currentTimeMillis()).coerceIn(1L, 60_000L)
        accessHandler.postDelayed(accessDue, delay)
    }

    private fun enforceAccess() {
        if (!activeForAccess || isFinishing || isDestroyed || DebugCloudSetup.allowed(this)) return
        val gate = this is FiscalNetAccessActivity
        if (gate || licenseSession.access.allowed) {
            // The access screen always rereads; other screens reread only when the session needs
            // it, otherwise they just wait for the timer.
            if (gate || licenseSession.needsRead) verifyAccess()
            else { scheduleAccessCheck(); return }
        } else if (!openingAccess) {
            // The flag stops repeated launches until the next onResume clears it.
            openingAccess = true; startActivity(Intent(this, FiscalNetAccessActivity::class.java))
        }
    }

    internal fun verifyAccess(forceRefresh: Boolean = false) {
        if (DebugCloudSetup.allowed(this)) return
        // The captured number lets the callback drop results superseded by a newer read or a
        // pause.
        val request = ++accessGeneration
        if (this is FiscalNetAccessActivity) checking()
        licenseSession.read(this, forceRefresh) { result ->
            if (!activeForAccess || request != accessGeneration || isFinishing || isDestroyed) return@read
            licenseSession.accept(result)
            if (this is FiscalNetAccessActivity) showResult(result)
            else if (result.allowed) scheduleAccessCheck() else enforceAccess()
        }
    }

    override fun onPause() {
        AppUpdateInstaller.pause(this); ReportZBackup.pause(this)
        // Bumping the generation makes any read still in flight return without effect.
        activeForAccess = false; accessGeneration++
        accessHandler.removeCallbacks(accessDue)
        licenseSession.changes.remove(accessChanged)
        super.onPause()
    }

    override fun attachBaseContext(base: Context) {
        attachedDark = PosLanguage.dark(base)
        attachedTag = PosLanguage.selected(base)
        super.attachBaseContext(PosLanguage.context(base))
    }
    override fun onResume() {
        super.onResume()
        if (attachedTag != PosLanguage.selected(this) || attachedDark != PosLanguage.dark(this)) {
            // Recreating runs attachBaseContext again with the new settings.
            recreate()
        } else {
            activeForAccess = true; openingAccess = false
            licenseSession.observe(this); licenseSession.changes.add(accessChanged)
            enforceAccess(); ReportZBackup.resume(this); AppUpdateInstaller.resume(this)
        }
    }
}
