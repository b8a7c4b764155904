/*
 * Shows a software-update screen, built in code, that only a manager operator can open, or anyone
 * while no operators exist. render builds the whole layout from three snapshots: whether the app
 * came from the store, the available release, and whether an install is pending. refresh then
 * updates only the status text, progress bar and button states, and calls render again when any
 * snapshot no longer matches the current state. Between onStart and onStop the changed callback is
 * registered on AppUpdates.listeners, so update events drive refresh. Installing goes through
 * confirmInstall, which checks role, idle state and install permission before AppUpdates.download
 * runs.
 */
package ro.dorsaren.micropos

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import java.text.DateFormat
import java.util.Date

class AppUpdateActivity : LocalizedActivity() {
    private val app: PosApp get() = application as PosApp
    private lateinit var body: LinearLayout
    private lateinit var status: TextView
    private lateinit var progress: ProgressBar
    /**
     * These stay null when the current mode does not create them, so refresh updates them with
     * safe calls and skips any that are missing.
     */
    private var checkButton: Button? = null
    private var installButton: Button? = null
    private var sourceButton: Button? = null

    /**
     * These snapshots record the state the layout was built from; refresh compares them with live
     * values to decide whether a full rebuild is needed.
     */
    private var shownPlay = false
    private var shownRelease: AppRelease? = null
    private var shownPending = false
    /**
     * This is one stored lambda instance, so onStop removes the same reference that onStart added;
     * a new lambda would not match the listener list entry.
     */
    private val changed: () -> Unit = { refresh() }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        val operator = app.operator()
        // Any other operator finishes the activity without building the layout, which leaves body
        // uninitialized.
        if (operator?.manager == true || app.operators.list().isEmpty()) {
            val scroll = ScrollView(this).apply {
                isFillViewport = true; setBackgroundColor(getColor(R.color.pos_paper)); fitsSystemWindows = true
            }
            body = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL; setPadding(px(16), px(12), px(16), px(24))
            }
            // The content width is the smaller of the screen width and px(660), centered
            // horizontally, so wide screens get a narrow column.
            scroll.addView(FrameLayout(this).apply {
                addView(
                    body,
                    FrameLayout.LayoutParams(minOf(resources.displayMetrics.widthPixels, px(660)), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL)
                )
            })
            setContentView(scroll); render()
        } else finish()
    }

    override fun onStart() {
        super.onStart()
        AppUpdates.listeners.add(changed)
        // This covers an activity that finished in onCreate and never built body.
        if (!::body.isInitialized) return
        refresh()
    }

    override fun onStop() {
        AppUpdates.listeners.remove(changed)
        super.onStop()
    }

    private fun label(value: String, size: Float = 16f, bold: Boolean = false) = TextView(this).apply {
        text = value; textSize = size
        setTextColor(getColor(if (bold) R.color.pos_ink else R.color.pos_muted))
        if (bold) setTypeface(typeface, Typeface.BOLD)
        setPadding(0, px(8), 0, px(8)); layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
    }

    private fun button(title: Int, primary: Boolean = false, action: () -> Unit): Button =
        Button(this).apply {
            catalogButton(this, primary); setText(title); setOnClickListener { action() }
            body.addView(this, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = px(6) })
        }

    private fun render() {
        // The snapshots are taken before any views are built, so the layout and the later refresh
        // comparison use the same values.
        body.removeAllViews()
        shownPlay = AppUpdateInstaller.fromPlay(this)
        shownRelease = AppUpdates.available()
        shownPending = AppUpdateInstaller.pending(this)
        // These are cleared so references to buttons from the previous layout are not updated
        // after removeAllViews.
        checkButton = null; installButton = null; sourceButton = null
        body.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(
                menuButton(R.string.update_title),
                LinearLayout.LayoutParams(px(48), px(48))
            )
            addView(
                label(getString(R.string.update_title), 23f, true),
                LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginStart = px(10) }
            )
        })
        body.addView(label(getString(R.string.update_installed_version, BuildConfig.VERSION_NAME), 18f, true))
        status = label("").apply { accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE }
        body.addView(status)
        progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            indeterminateTintList = ColorStateList.valueOf(getColor(R.color.pos_action_fill))
            progressTintList = ColorStateList.valueOf(getColor(R.color.pos_action_fill))
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        body.addView(progress, LinearLayout.LayoutParams(MATCH_PARENT, px(6)))
        // An app installed from the store gets only a link to the store, with no check, install or
        // source controls.
        if (shownPlay) {
            body.addView(label(getString(R.string.update_play_only)))
            button(R.string.update_open_play, true) { openPlay() }
        } else {
            // One button both starts a check and cancels a running job; refresh sets its label to
            // match AppUpdates.busy.
            checkButton = button(R.string.update_check, true) { if (AppUpdates.busy) AppUpdates.cancel() else AppUpdates.check(this) }
            // A pending install takes precedence over showing an available release.
            if (shownPending) {
                body.addView(label(getString(R.string.update_pending)))
                button(R.string.update_resume_install, true) { AppUpdateInstaller.resume(this, true) }
                button(R.string.update_cancel_install) { runCatching { AppUpdateInstaller.cancel(app) }.onFailure(::showError) }
            } else shownRelease?.let { release ->
                body.addView(label(getString(R.string.update_release_version, release.version), 20f, true))
                if (release.date.isNotBlank()) body.addView(label(release.date, 14f))
                if (release.notes.isNotBlank()) body.addView(label(release.notes))
                installButton = button(R.string.update_download_install, true) { confirmInstall(release) }
            }
            sourceButton = button(R.string.update_change_source) {
                val form = CatalogForm(this)
                val endpoint = form.input(getString(R.string.update_source_label))
                    .apply { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI }
                form.show(getString(R.string.update_change_source), getString(R.string.ui_save)) {
                    // The screen is rebuilt after saving because the new source can change what
                    // AppUpdates reports.
                    AppUpdates.changeSource(this, endpoint.text.toString().trim()); render()
                }
            }
        }
        // render builds the controls, and refresh then fills in their current text, visibility and
        // enabled state.
        refresh()
    }

    private fun refresh() {
        // The listener can fire before the layout exists or while the activity is closing, and
        // views must not be touched then.
        if (!::body.isInitialized || isFinishing || isDestroyed) return
        // The layout depends on these states, so rebuild it when any of them changed.
        if (shownPlay != AppUpdateInstaller.fromPlay(this) ||
            shownRelease != AppUpdates.available() ||
            shownPending != AppUpdateInstaller.pending(this)
        ) return render()
        // A blank message falls back to the "not checked" text; store installs hide the status
        // line entirely.
        status.text = AppUpdates.message.ifBlank { getString(R.string.update_not_checked) }
        if (shownPlay) status.visibility = View.GONE
        val checkedAt = AppUpdates.checkedAt(this)
        // The last-check time is appended only while idle and when checkedAt is positive; zero
        // means no check has been recorded, so nothing is added.
        if (!shownPlay && !AppUpdates.busy && checkedAt > 0) status.text = "${status.text}\n${getString(R.string.update_last_check, DateFormat.getDateTimeInstance().format(Date(checkedAt)))}"
        progress.visibility = if (AppUpdates.busy) View.VISIBLE else View.GONE
        // A negative progress value means the size is unknown and makes the bar indeterminate.
        // Otherwise the value is used directly against max 100, so 40 fills 40% of the bar.
        progress.isIndeterminate = AppUpdates.progress < 0
        if (AppUpdates.progress >= 0) progress.progress = AppUpdates.progress
        // While an install is pending the check button is disabled, and the install and source
        // buttons are also disabled during any busy job.
        checkButton?.setText(if (AppUpdates.busy) R.string.update_cancel_download else R.string.update_check); checkButton?.isEnabled = !shownPending
        installButton?.isEnabled = !AppUpdates.busy && !shownPending; sourceButton?.isEnabled = !AppUpdates.busy && !shownPending
    }

    private fun confirmInstall(release: AppRelease) {
        // The screen can also open when no operators exist, so the manager role is checked again
        // before anything is downloaded.
        if (app.operator()?.manager != true) return showError(IllegalStateException(getString(R.string.update_manager_only)))
        // A non-null app.active blocks the install until current operations end.
        if (app.active != null) return showError(IllegalStateException(getString(R.string.update_wait_operations)))
        // On API 26 and later the app needs its own permission to install packages. Without it the
        // method records a hint, opens the settings page for this package and returns, so the user
        // must tap install again after granting it.
        if (Build.VERSION.SDK_INT >= 26 && !packageManager.canRequestPackageInstalls()) {
            AppUpdates.installerResult(this, R.string.update_allow_install)
            runCatching { startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName"))) }.onFailure(::showError); return
        }
        // The download starts only from the positive button; cancel just closes the dialog.
        styleEditor(PosAlertBuilder(this).setTitle(R.string.update_title).setMessage(getString(R.string.update_confirm_download, release.version)).setPositiveButton(R.string.update_download_install) { _, _ -> AppUpdates.download(this, release) }.setNegativeButton(R.string.ui_cancel, null).show())
    }

    /**
     * The store app is tried first; if no activity handles that intent, the same link goes to any
     * viewer, and a second failure is shown as a toast.
     */
    fun openPlay() {
        val link = Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
        try {
            startActivity(Intent(Intent.ACTION_VIEW, link).setPackage("com.android.vending"))
        } catch (e: ActivityNotFoundException) {
            runCatching { startActivity(Intent(Intent.ACTION_VIEW, link)) }
                .onFailure(::showError)
        }
    }

    /**
     * The toast shows the error's localized message, which covers both the runCatching failures
     * and the rule messages built in confirmInstall.
     */
    private fun showError(error: Throwable) =
        Toast.makeText(this, error.localizedMessage, Toast.LENGTH_LONG).show()
}
