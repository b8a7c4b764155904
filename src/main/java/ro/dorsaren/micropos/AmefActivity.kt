/*
 * Screen for fiscal register operations: X and Z reports, VB, cash in and out, the ANAF export and
 * the report list. Each button calls choose. Window actions go to openFiscalWindow, which opens an
 * activity of the installed FiscalNet package or falls back to a local cash dialog or the
 * FiscalNet launcher. Report commands first ask for confirmation, then store a pending command and
 * start a FiscalNet check; fiscalNetChecked then hands the command to pos.runAmef. render redraws
 * the status text and buttons from PosApp state plus local message fields; it is registered as a
 * PosApp listener from onStart to onStop, and the local fields survive recreation through the
 * saved state.
 */
package ro.dorsaren.micropos

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

class AmefActivity : FiscalNetActivity() {
    private val pos get() = application as PosApp
    private lateinit var status: TextView
    /**
     * Keyed by the label string resource, which is also the id that choose and titleId use;
     * insertion order keeps the buttons in layout order for render.
     */
    private val actions = linkedMapOf<Int, Button>()
    /**
     * Label resource of the last chosen action; 0 matches no button, so nothing is shown as
     * selected.
     */
    private var titleId = 0
    /**
     * Command waiting for the FiscalNet check result; it is cleared when read, so a second
     * callback does nothing.
     */
    private var pending: String? = null
    private var localMessage = ""
    private var localError = false
    /**
     * Held in one val so that onStop removes the same lambda instance that onStart added.
     */
    private val fiscalFinished: (String, String?) -> Unit = { _, _ -> render() }
    /**
     * request is the startActivityForResult code matched back in onActivityResult; a non-null
     * localCashTitle marks a cash window that can fall back to the local amount dialog.
     */
    private enum class FiscalWindow(val request: Int, val localCashTitle: Int? = null) {
        EXPORT_ANAF(53),
        SHOW_REPORTS(54),
        CASH_IN(55, R.string.amef_in),
        CASH_OUT(56, R.string.amef_out)
    }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // Finishing before the views are built leaves status uninitialized, which onStart checks.
        if (pos.operator() == null) {
            finish()
            return
        }
        cancelFiscalCheck()
        titleId = state?.getInt("title") ?: 0
        // If a job was busy when state was saved and PosApp now has no status, its outcome is
        // unknown, so amef_unknown replaces the saved message.
        localMessage = if (state?.getBoolean("outstanding") == true && pos.amefStatus == null) getString(R.string.amef_unknown)
        else state?.getString("message").orEmpty()
        // An unknown outcome is always shown in error color.
        localError = state?.getBoolean("error") == true || localMessage == getString(R.string.amef_unknown)
        val root = column().apply {
            setBackgroundColor(getColor(R.color.pos_paper))
            setPadding(px(12), px(8), px(12), px(8))
            // Adds the system window insets to the base padding, so the content stays clear of the
            // system bars.
            setOnApplyWindowInsetsListener { v, insets ->
                v.setPadding(px(12) + insets.systemWindowInsetLeft, px(8) + insets.systemWindowInsetTop,
                    px(12) + insets.systemWindowInsetRight, px(8) + insets.systemWindowInsetBottom)
                insets
            }
        }
        editorHeader(getString(R.string.amef_title)).apply {
            background = surface(R.color.pos_header)
            addView(menuButton(R.string.amef_title), 0, LinearLayout.LayoutParams(px(48), px(48)))
            root.addView(this)
        }
        val content = column()
        fun action(label: Int) = button(label) { choose(label) }.apply {
            minHeight = px(56)
            actions[label] = this
        }
        fun row(first: Int, second: Int? = null) {
            LinearLayout(this).apply {
                fun addAction(label: Int) = addView(action(label), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                    // apply runs before addView, so only the second button in a row gets the start
                    // margin.
                    if (childCount > 0) marginStart = px(8)
                })
                addAction(first)
                second?.let { addAction(it) }
                content.addView(this, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = px(8) })
            }
        }
        row(R.string.amef_x, R.string.amef_z)
        row(R.string.amef_in, R.string.amef_out)
        row(R.string.amef_rf, R.string.ui_reports)
        row(R.string.amef_vb)
        status = TextView(this).apply {
            textSize = 16f
            setTextIsSelectable(true)
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
            setPadding(px(14), px(12), px(14), px(12))
            background = surface(R.color.pos_surface, R.color.pos_line)
        }
        content.addView(status, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = px(12) })
        root.addView(ScrollView(this).apply { addView(content) })
        setContentView(root)
    }

    override fun onStart() {
        super.onStart()
        // Skips listener registration when onCreate finished early without building the views.
        if (!::status.isInitialized) return
        pos.receiptListeners += fiscalFinished
        pos.reportZListeners += fiscalFinished
        pos.amefListeners += ::render
        render()
    }

    override fun onStop() {
        pos.receiptListeners -= fiscalFinished
        pos.reportZListeners -= fiscalFinished
        pos.amefListeners -= ::render
        super.onStop()
    }

    override fun onSaveInstanceState(state: Bundle) {
        super.onSaveInstanceState(state)
        state.putInt("title", titleId)
        state.putString("message", localMessage)
        state.putBoolean("error", localError)
        // Lets a recreated screen tell whether a job was still running when the state was saved.
        state.putBoolean("outstanding", pos.amefStatus?.busy == true)
    }

    fun render() {
        val signal = pos.amefStatus
        // Priority: the FiscalNet check, then an active job whose status is not yet busy, then the
        // local message, then the PosApp status title and message.
        val text = when {
            checkingFiscalNet -> getString(R.string.msg_checking_fiscalnet)
            pos.active != null && signal?.busy != true -> getString(R.string.ui_sending_to_fiscalnet)
            localMessage.isNotEmpty() -> localMessage
            signal != null -> "${getString(signal.title)}\n${signal.message}"
            else -> ""
        }
        status.visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
        status.text = text
        // Red when localError is set, or when there is no local message and the signal failed; a
        // non-error local message hides a failed signal.
        status.setTextColor(getColor(if (localError || localMessage.isEmpty() && signal?.failed == true) R.color.pos_error else R.color.pos_ink))
        actions.forEach { (label, button) ->
            val selected = label == titleId
            // Restyles only when the selection changes; minHeight is set again after
            // catalogButton.
            if (button.isSelected != selected) {
                button.isSelected = selected
                button.catalogButton(selected)
                button.minHeight = px(56)
            }
            // Every action is disabled while a check or a job is running.
            button.isEnabled = !checkingFiscalNet && pos.active == null
        }
    }

    private fun column() = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }

    private fun button(label: Int, click: () -> Unit) = Button(this).apply {
        catalogButton()
        setText(label)
        setOnClickListener { click() }
    }

    private fun form() = column().apply {
        setPadding(px(16), px(12), px(16), px(8))
        isFocusableInTouchMode = true
    }

    private fun dialog(title: Int) = PosAlertBuilder(this)
        .setCustomTitle(editorHeader(getString(title)))
        .setNegativeButton(R.string.ui_cancel, null)

    private fun choose(id: Int) {
        if (checkingFiscalNet || pos.active != null) return
        titleId = id
        render()
        // Window actions skip the confirmation dialog.
        if (id == R.string.amef_in) return openFiscalWindow(FiscalWindow.CASH_IN)
        if (id == R.string.amef_out) return openFiscalWindow(FiscalWindow.CASH_OUT)
        if (id == R.string.amef_rf) return openFiscalWindow(FiscalWindow.EXPORT_ANAF)
        if (id == R.string.ui_reports) return openFiscalWindow(FiscalWindow.SHOW_REPORTS)
        // Any other id returns without doing anything.
        val (message, command) = when (id) {
            R.string.amef_x -> R.string.amef_confirm_x to "X"
            R.string.amef_z -> R.string.amef_confirm_z to "Z"
            R.string.amef_vb -> R.string.amef_confirm_vb to "VB"
            else -> return
        }
        styleEditor(dialog(id).setMessage(message)
            .setPositiveButton(R.string.amef_confirm) { _, _ -> start(id, command) }
            .show())
    }

    private fun start(id: Int, command: String) {
        // Checked again because the confirmation dialog can be answered after another job has
        // started.
        if (checkingFiscalNet || pos.active != null) return
        localMessage = ""
        localError = false
        titleId = id
        pending = command
        // The result of the check arrives in fiscalNetChecked, which reads pending.
        startFiscalCheck()
        render()
    }

    override fun fiscalNetChecked(message: Int?) {
        val command = pending ?: return
        pending = null
        // A non-null message is the string resource explaining why the check failed; the command
        // is dropped.
        if (message != null) {
            localMessage = getString(message)
            localError = true
        } else runCatching { pos.runAmef(titleId, command) }.onFailure {
            localMessage = it.localizedMessage ?: getString(R.string.msg_disconnected)
            localError = true
        }
        render()
    }

    private fun cash(id: Int) {
        val layout = form()
        val amount = EditText(this).apply {
            this.id = View.generateViewId()
            inputType = android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL
            limitMoneyDecimals()
            setSingleLine()
            catalogField()
        }
        layout.addView(TextView(this).apply {
            setText(R.string.amef_amount)
            labelFor = amount.id
        })
        layout.addView(amount)
        val amountDialog = dialog(id).setView(layout).setPositiveButton(R.string.amef_confirm, null).show()
        styleEditor(amountDialog)
        // The listener is set after show, replacing the null one, so an invalid amount keeps the
        // dialog open with a field error.
        amountDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val cents = cents(amount.text.toString())
            if (cents == null) amount.error = getString(R.string.amef_invalid_amount)
            else {
                amountDialog.dismiss()
                // If cents returns 1250, cash in sends "I^1250" and cash out sends "O^1250".
                val command = if (id == R.string.amef_in) "I^$cents" else "O^$cents"
                start(id, command)
            }
        }
    }

    private fun openFiscalWindow(target: FiscalWindow) {
        // When a simulator is in use, cash windows go straight to the local amount dialog.
        if (licenseSession.access.simulatorId != null && target.localCashTitle != null) return cash(target.localCashTitle)
        localMessage = ""
        localError = false
        render()
        // With FiscalNet installed, the action name comes from the enum, for example CASH_IN gives
        // "ro.dorsaren.fiscalnet.action.CASH_IN" with request code 55.
        val linked = FiscalNet.installedPackage(this)
        if (linked != null) {
            val component = ComponentName(linked, "ro.dorsaren.fiscalnet.nativeapp.FiscalReportActivity")
            try {
                val info = packageManager.getActivityInfo(component, PackageManager.GET_META_DATA)
                // Cash windows are opened only when FiscalNet declares support for them
                if (target.localCashTitle == null || info.metaData?.getBoolean("ro.dorsaren.fiscalnet.CASH_WINDOWS") == true) {
                    @Suppress("DEPRECATION")
                    return startActivityForResult(
                        Intent("ro.dorsaren.fiscalnet.action.${target.name}").setComponent(component), target.request)
                }
            } catch (_: PackageManager.NameNotFoundException) {
            } catch (_: ActivityNotFoundException) {
            } catch (_: SecurityException) {
            }
        }
        fallback(target)
    }

    private fun fallback(target: FiscalWindow) {
        // Cash windows always end in the local amount dialog.
        target.localCashTitle?.let { return cash(it) }
        val linked = FiscalNet.installedPackage(this)
        // Other targets open FiscalNet's launch activity at its cash_registers section.
        val launch = linked?.let(packageManager::getLaunchIntentForPackage)
        if (launch != null) {
            try {
                return startActivity(launch.putExtra("ro.dorsaren.fiscalnet.OPEN_SECTION", "cash_registers"))
            } catch (_: ActivityNotFoundException) {
            } catch (_: SecurityException) {
            }
        }
        // Shows which case applied: FiscalNet is not installed, or it is installed but gave no
        // usable window.
        localMessage = getString(if (linked == null) R.string.msg_install_fiscalnet else R.string.amef_window_unavailable)
        localError = true
        render()
    }

    @Deprecated("Platform activity result")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Result codes other than 1, and request codes that match no FiscalWindow, are ignored.
        super.onActivityResult(requestCode, resultCode, data)
        // Result code 1 means the requested window could not be shown
        if (resultCode == 1) FiscalWindow.values().find { it.request == requestCode }?.let(::fallback)
    }
}
