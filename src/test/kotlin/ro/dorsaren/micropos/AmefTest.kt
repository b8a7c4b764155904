/*
 * Robolectric tests of AmefActivity against FiscalNetStandIn: each test presses a screen button,
 * answers the confirmation or amount dialog, and checks the events and reports FiscalNetStandIn
 * recorded and the status line the screen shows. The top-level helpers walk the activity's view
 * tree to read texts and to press buttons by label. behindTheCheck uses reflection on private
 * members to complete the FiscalNet check the screen starts before a command runs, then waits for
 * the command to end. Each test opens a new screen after the access check is passed and a manager
 * is created, and FiscalNetStandIn is stopped after each test.
 */
package ro.dorsaren.micropos

import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import ro.dorsaren.fiscalnet.standin.FiscalNetStandIn

/**
 * Gives the text of every TextView under the window's decor view as plain strings, in the order
 * tree() yields them, so callers can take the last matching one.
 */
internal fun Activity.texts() = window.decorView.tree().filterIsInstance<TextView>().map { it.text.toString() }

/**
 * single fails unless exactly one button shows the label's text, so a missing or repeated label
 * fails the test instead of clicking the wrong button.
 */
internal fun Activity.press(label: Int) =
    window.decorView.tree().filterIsInstance<Button>().single { it.text == getString(label) }.performClick()

/** Runs the main looper until [done] holds (background work included), or fails saying [what]. */
internal fun until(what: String, done: () -> Boolean) {
    // Checks the condition before each settle, so a condition that already holds returns at once;
    // after 200 rounds of Harness.settle(1) the wait gives up.
    repeat(200) { if (done()) return; Harness.settle(1) }
    // Adds the latest toast text, so a timeout also shows what the screen last told the user.
    throw AssertionError("timed out: $what; toast: ${org.robolectric.shadows.ShadowToast.getTextOfLatestToast()}")
}

/**
 * Answers the latest confirmation or amount dialog and lets the screen's FiscalNet check start, then
 * stands in for a passed check the way FiscalNetActivity ends one (cancelFiscalCheck, then
 * fiscalNetChecked(null)); the stand-in's refusing answer is dropped as a superseded probe.
 */
internal fun AmefActivity.behindTheCheck() {
    // The screen's answer to this click may still be queued on the main looper, which the loop
    // below runs.
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    // Members declared on FiscalNetActivity are looked up on that class, because getDeclaredMethod
    // does not see members a subclass inherits.
    val base = FiscalNetActivity::class.java
    val checking = base.getDeclaredMethod("getCheckingFiscalNet").apply { isAccessible = true }
    val main = shadowOf(Looper.getMainLooper())
    // Only tasks already due: the dialog's answer, not timers far ahead.
    repeat(20) {
        // Runs one task only while the check has not started and the next task is already due by
        // the clock, so delayed timers never fire; once checking reads true, the remaining rounds
        // run nothing.
        if (checking.invoke(this) != true && main.nextScheduledTaskTime.toMillis() <= android.os.SystemClock.uptimeMillis()) main.runOneTask()
    }
    // Fails if 20 rounds did not start the check.
    assertEquals(true, checking.invoke(this))
    base.getDeclaredMethod("cancelFiscalCheck").apply { isAccessible = true }.invoke(this)
    // The parameter is looked up as a boxed Integer, so the lookup matches a nullable Int
    // parameter and null can be passed as the argument.
    AmefActivity::class.java.getDeclaredMethod("fiscalNetChecked", Integer::class.java)
        .apply { isAccessible = true }.invoke(this, null)
    // The command is finished once PosApp.active is null again, so the status line read afterwards
    // is final.
    until("AMEF job") { (application as PosApp).active == null }
}

@RunWith(RobolectricTestRunner::class)
class AmefTest {
    private lateinit var screen: AmefActivity

    @Before
    fun open() {
        // Order matters: the access check and the manager are in place before the screen opens.
        Harness.passAccessCheck()
        Harness.manager()
        screen = Harness.start(AmefActivity::class.java)
    }

    @After
    fun stop() = FiscalNetStandIn.stop()

    /**
     * Takes the last text that starts with the string named by the screen's private titleId field;
     * the assertions show this line as the command title followed by its result lines.
     */
    private fun status() = screen.texts().last { it.startsWith(screen.getString(screen.titleOf())) }
    private fun AmefActivity.titleOf() = AmefActivity::class.java.getDeclaredField("titleId").apply { isAccessible = true }.getInt(this)

    /** Opens the window the screen started for a result in the stand-in, which answers it. */
    private fun window() = FiscalNetStandIn.openStarted(screen).also { shadowOf(screen).nextStartedActivityForResult }

    @Test
    fun reportsXAndVbAreConfirmedSentAndShown() {
        // The confirmation text is checked before behindTheCheck accepts it.
        screen.press(R.string.amef_x)
        assertEquals(screen.getString(R.string.amef_confirm_x), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        screen.behindTheCheck()
        // Exactly one report, of kind X, reached FiscalNetStandIn.
        assertEquals("X", FiscalNetStandIn.reports.single().kind)
        assertTrue(status(), status().startsWith("Raport X\nRAPORT X nr. 1\n"))

        screen.press(R.string.amef_vb)
        assertEquals(screen.getString(R.string.amef_confirm_vb), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        screen.behindTheCheck()
        // Only VB appears in events: the earlier X report was recorded in reports instead.
        assertEquals(listOf("VB"), FiscalNetStandIn.events)
        assertEquals("Anulează bonul deschis\nNu există bon deschis.", status())
    }

    @Test
    fun cashGoesThroughFiscalNetsWindowOrTheAmountDialog() {
        // While cashWindows has not been changed, cash-in opens FiscalNet's window, which window()
        // consumes, and no amount dialog appears.
        screen.press(R.string.amef_in)
        assertTrue(window() != null)
        assertEquals(listOf("window:CASH_IN"), FiscalNetStandIn.events)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        // With cash windows turned off, the same button shows the amount dialog instead.
        FiscalNetStandIn.cashWindows = false
        screen.press(R.string.amef_in)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val amount = dialog.window!!.decorView.tree().filterIsInstance<EditText>().single()
        // A zero amount is refused at the field: the error is set and the dialog stays open, so
        // nothing is sent.
        amount.setText("0,00")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(screen.getString(R.string.amef_invalid_amount), amount.error)
        assertTrue(dialog.isShowing)
        amount.setText("12,50")
        screen.behindTheCheck()
        // The 12,50 typed with a decimal comma appears in the recorded event as 1250.
        assertEquals("I^1250", FiscalNetStandIn.events.last())
        // After one cash-in the drawer holds the same 12,50.
        assertEquals("Introducere numerar\nIntrare numerar 12,50 lei; în sertar 12,50 lei", status())

        // A window that answers "cannot show" (result 1) falls back to the amount dialog.
        FiscalNetStandIn.cashWindows = true
        FiscalNetStandIn.reportWindowResult = 1
        screen.press(R.string.amef_out)
        window()
        assertEquals("window:CASH_OUT", FiscalNetStandIn.events.last())
        // Cash-out of 20 is more than the 12,50 left in the drawer.
        ShadowAlertDialog.getLatestAlertDialog().window!!.decorView.tree().filterIsInstance<EditText>().single().setText("20")
        screen.behindTheCheck()
        assertTrue(status(), status().startsWith("Extragere numerar\nNumerar insuficient în sertar: 12,50 lei"))
        // The refusal line is drawn in the pos_error colour.
        assertEquals(screen.getColor(R.color.pos_error), screen.window.decorView.tree()
            .filterIsInstance<TextView>().last { it.text.startsWith("Extragere") }.currentTextColor)
    }

    @Test
    fun rfAndReportsOpenFiscalNetsWindowsOrSayWhyNot() {
        screen.press(R.string.amef_rf)
        window()
        screen.press(R.string.ui_reports)
        window()
        // Both presses open a window each, recorded in the order they were pressed.
        assertEquals(listOf("window:EXPORT_ANAF", "window:SHOW_REPORTS"), FiscalNetStandIn.events)

        // Cannot show it: FiscalNet is opened at its cash register section.
        FiscalNetStandIn.reportWindowResult = 1
        // Clears earlier starts, so the search below sees only this press's intents.
        shadowOf(screen).clearNextStartedActivities()
        screen.press(R.string.ui_reports)
        window()
        // The press may start more than one activity; exactly one of them must carry the section
        // extra.
        val launched = generateSequence { shadowOf(screen).nextStartedActivity }.toList()
            .single { it.hasExtra("ro.dorsaren.fiscalnet.OPEN_SECTION") }
        assertEquals(Intent.ACTION_MAIN, launched.action)
        assertEquals("cash_registers", launched.getStringExtra("ro.dorsaren.fiscalnet.OPEN_SECTION"))

        // No launch activity either, then no FiscalNet at all.
        val app = Harness.app
        // With the report activity's filter removed, FiscalNet stays installed but RF has no
        // window to open, so the screen shows amef_window_unavailable.
        shadowOf(app.packageManager).clearIntentFilterForActivity(
            ComponentName(FiscalNetStandIn.PACKAGE, "ro.dorsaren.fiscalnet.nativeapp.FiscalReportActivity"))
        screen.press(R.string.amef_rf)
        window()
        assertTrue(screen.texts().contains(screen.getString(R.string.amef_window_unavailable)))
        // With FiscalNet uninstalled, the reports button asks for it to be installed.
        FiscalNetStandIn.uninstall(app)
        screen.press(R.string.ui_reports)
        assertTrue(screen.texts().contains(screen.getString(R.string.msg_install_fiscalnet)))
    }
}
