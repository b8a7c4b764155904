package ro.dorsaren.micropos

import android.app.Activity
import android.content.DialogInterface
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import ro.dorsaren.fiscalnet.standin.FiscalNetStandIn
import ro.dorsaren.micropos.stubs.HttpsHost
import ro.dorsaren.micropos.stubs.ShadowArchiveSigners
import ro.dorsaren.micropos.stubs.UpdateHost

/** The app's start as the launcher starts it: the access gate, first run, sign-in, FiscalNet settings. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowArchiveSigners::class])
class StartTest {
    private val app = Harness.app
    /**
     * Strings are resolved through PosLanguage.context so they match the language the screens
     * render in; the plain app context could give another locale.
     */
    private val text = PosLanguage.context(app)

    @After
    fun stop() {
        FiscalNetStandIn.stop()
        HttpsHost.stop()
    }


    /**
     * Only views with isShown count, so a view hidden on the current step, such as a field of the
     * other setup step, is never matched.
     */
    private fun Activity.shown() = window.decorView.tree().filter { it.isShown }

    /**
     * first throws if no shown button carries that label, which fails the test at the click rather
     * than later.
     */
    private fun Activity.button(id: Int) =
        shown().filterIsInstance<Button>().first { it.text.toString() == text.getString(id) }

    private fun Activity.shows(id: Int) = shown().filterIsInstance<TextView>().any { it.text.toString() == text.getString(id) }

    /**
     * The fields come in view-tree order, and the tests destructure them by position, so
     * reordering a layout changes which value lands in which field.
     */
    private fun Activity.fields() = shown().filterIsInstance<EditText>()

    /**
     * The launcher intent is used instead of a direct MainActivity intent so the test starts the
     * app the way the home screen does; the !! fails the test if no launcher entry exists.
     */
    private fun launch(): MainActivity =
        Harness.start(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)!!)

    /** The screen [from] started, built as Android would build it. */
    private fun <T : Activity> next(from: Activity, type: Class<T>): T {
        // nextStartedActivity consumes the intent, so each started screen can be taken only once.
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(type.name, intent.component?.className)
        return Harness.start(type, intent)
    }

    /**
     * The condition is checked before each settle, up to 100 rounds; if it first holds on round 5,
     * four settle(2) calls ran. The last assert gives a readable failure after the rounds run out.
     */
    private fun waitFor(condition: () -> Boolean) {
        repeat(100) { if (condition()) return; Harness.settle(2) }
        assertTrue("condition not reached", condition())
    }

    @Test
    fun coldStartShowsTheRefusalOnTheGateWhichRetriesAndOpensFiscalNet() {
        Harness.fiscalNet()
        val main = launch()
        val gate = next(main, FiscalNetAccessActivity::class.java)
        waitFor { gate.shows(R.string.access_unverified) }
        // The read count is taken before Retry so the wait below needs a new read, not the refusal
        // already shown.
        val reads = FiscalNetStandIn.accessReads
        gate.button(R.string.access_retry).performClick()
        waitFor { FiscalNetStandIn.accessReads > reads && gate.shows(R.string.access_unverified) }
        assertTrue(FiscalNetStandIn.accessRefreshes > 0)
        gate.button(R.string.access_open).performClick()
        assertEquals(FiscalNetStandIn.PACKAGE, shadowOf(gate).nextStartedActivity.component?.packageName)
        // Back sends the app away instead of uncovering the sales screen, which never started.
        gate.onBackPressed()
        // The gate stays open after Back, and nobody is signed in, so the sales screen is never
        // reached past the gate.
        assertFalse(gate.isFinishing)
        assertNull(app.operator())
    }

    @Test
    fun withoutFiscalNetTheDriverDownloadIsRefusedAtThePinnedSigner() {
        UpdateHost.start()
        val gate = next(launch(), FiscalNetAccessActivity::class.java)
        waitFor { gate.shows(R.string.access_install) }
        gate.button(R.string.driver_install_apk).performClick()
        // The install button first asks for confirmation; the positive button starts the download.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The setup is done once it is idle and has left a message; the message carries the
        // signature refusal.
        waitFor { !FiscalNetSetup.busy && FiscalNetSetup.message.isNotEmpty() }
        assertEquals(
            text.getString(R.string.driver_install_failed, text.getString(R.string.driver_install_signature)),
            FiscalNetSetup.message,
        )
        // A refused download must leave no file ready to install.
        assertFalse(FiscalNetSetup.hasReadyFile(app))
    }

    @Test
    fun firstRunSetsUpTheCompanyAndManagerThenOffersTheCatalogue() {
        Harness.passAccessCheck()
        val main = launch()
        val setup = next(main, OperatorActivity::class.java)
        // The first step shows three fields, in order fiscal code, company name and address.
        setup.fields().let { (cui, name, address) ->
            cui.setText("12345678"); name.setText("Cafeneaua Test SRL"); address.setText("Brașov")
        }
        setup.button(R.string.ui_continue_to_manager_setup).performClick()
        // The second step shows two fields: manager name and PIN.
        setup.fields().let { (name, pin) -> name.setText("Ana Pop"); pin.setText("1234") }
        setup.button(R.string.ui_start_selling).performClick()
        assertTrue(setup.isFinishing)
        // The last CompanyProfile value is false for a company set up this way.
        assertEquals(CompanyProfile("Cafeneaua Test SRL", "12345678", "Brașov", false), app.operators.company())
        val manager = app.operators.list().single()
        // The first operator is created as a manager and already on shift.
        assertEquals(listOf("Ana Pop", true, true), listOf(manager.name, manager.manager, manager.onShift))
        assertTrue(app.operators.authenticate(manager.id, "1234"))
        // Robolectric does not return activity results by itself, so the setup screen's result is
        // handed to the main screen here and then settled.
        shadowOf(main).receiveResult(setup.intent, Activity.RESULT_OK, shadowOf(setup).resultIntent)
        Harness.settle()
        assertEquals(manager.id, app.operator()?.id)
        // A manager with an empty catalogue is sent on to the catalogue screen.
        next(main, AdminCatalogActivity::class.java)
    }

    @Test
    fun signInRefusesAWrongPinStartsTheShiftAndSignOutReturnsToLogin() {
        Harness.passAccessCheck()
        // A saved company and one operator with a PIN make the launch open the login form instead
        // of first-run setup.
        app.operators.saveCompany(CompanyProfile("Cafeneaua Test SRL", "12345678"))
        val id = app.operators.save(Operator(0, "Ana Pop", true, "Administrator", false, false), "1234")
        val main = launch()
        val login = next(main, OperatorActivity::class.java)
        // Login shows a single field: the PIN.
        val pin = login.fields().single()
        pin.setText("9999")
        login.button(R.string.ui_start_shift_and_sign_in).performClick()
        // A wrong PIN is reported on the field and signs nobody in.
        assertEquals(text.getString(R.string.ui_invalid_pin), pin.error)
        assertNull(app.operator())
        pin.setText("1234")
        login.button(R.string.ui_start_shift_and_sign_in).performClick()
        assertTrue(login.isFinishing)
        assertEquals(id, app.operator()?.id)
        // Signing in also puts the operator on shift.
        assertTrue(app.operators.list().single().onShift)
        shadowOf(main).receiveResult(login.intent, Activity.RESULT_OK, null)
        Harness.settle()
        // Logging out clears the operator, and the main screen starts the login screen again.
        main.navigateFromMenu(R.string.ui_logout)
        assertNull(app.operator())
        next(main, OperatorActivity::class.java)
    }

    @Test
    fun fiscalNetSettingsSaveThePortAndTokenThatTheHealthCheckUses() {
        Harness.passAccessCheck()
        Harness.manager()
        FiscalNetStandIn.token = "secret"
        val main = launch()
        main.navigateFromMenu(R.string.ui_fiscalnet)
        Harness.settle()
        val form = ShadowAlertDialog.getLatestAlertDialog()
        val (port, token) = form.window!!.decorView.tree().filterIsInstance<EditText>()
        // 70000 is above 65535, the highest TCP port, so the dialog refuses it and stays open.
        port.setText("70000")
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(form.isShowing)
        // A valid port with a wrong token is accepted, since saving checks the port and does not
        // call FiscalNet.
        port.setText(FiscalNetStandIn.port.toString())
        token.setText("wrong")
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertFalse(form.isShowing)
        // The settings live in the private "fiscalnet" preferences, the same store the receipt
        // check reads.
        val prefs = app.getSharedPreferences("fiscalnet", 0)
        assertEquals(FiscalNetStandIn.port to "wrong", prefs.getInt("port", 0) to prefs.getString("token", null))
        // Issuing runs the app's FiscalNet check with the saved port and token.
        val catalog = Harness.catalogue()
        CatalogCart.add(app.store, catalog.article(app.store.products().first { it.name == "Espresso" }), 1000, 1000, emptyList())
        val checkout = Harness.start(CheckoutActivity::class.java)
        checkout.button(R.string.ui_issue_receipt).performClick()
        // The wrong saved token is reported when issuing.
        waitFor { checkout.shows(R.string.msg_fiscalnet_token) }
        // commit writes at once, so the next issue reads the corrected token.
        prefs.edit().putString("token", "secret").commit()
        checkout.button(R.string.ui_issue_receipt).performClick()
        // With the token accepted the check reaches the access read, which the stand-in refuses.
        waitFor { checkout.shows(R.string.access_unverified) }
        assertTrue(FiscalNetStandIn.requests.any { it.path.endsWith("health") })
    }
}
