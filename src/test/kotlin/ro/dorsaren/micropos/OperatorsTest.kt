/*
 * Exercises user management and the company profile through OperatorActivity under Robolectric,
 * and checks the results in app.operators. Fields are found through their caption's labelFor, and
 * checkboxes and buttons through their text in the selected language, so the tests follow the
 * translated strings. Clicks on dialog buttons are followed by Harness.settle, and lookups at
 * AnafHost finish later, so those tests poll with await. AnafHost serves known companies and
 * records each code it is asked for, and it is made available again after every test.
 */
package ro.dorsaren.micropos

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import ro.dorsaren.fiscalnet.standin.FiscalNetStandIn
import ro.dorsaren.micropos.stubs.AnafHost

/** Users and company, from OperatorActivity's sections and first-run setup. */
@RunWith(RobolectricTestRunner::class)
class OperatorsTest {
    private val app get() = Harness.app

    @Before fun behindTheAccessCheck() { Harness.passAccessCheck() }
    @After fun stop() { FiscalNetStandIn.stop(); AnafHost.unavailable = false }

    /**
     * Strings come from the PosLanguage context, so they match what the screens show.
     */
    private fun t(id: Int) = PosLanguage.context(app).getString(id)
    private fun Activity.root(): View = window.decorView
    /**
     * Throws when no TextView has exactly that text.
     */
    private fun View.text(text: String) = tree().filterIsInstance<TextView>().first { it.text.toString() == text }
    private fun View.has(text: String) = tree().any { it is TextView && it.text.toString() == text }
    /**
     * performClick returns false when the view has no click listener, and the assertion then fails
     * with the text as its message.
     */
    private fun View.click(text: String) = assertTrue(text, text(text).performClick())
    /**
     * The caption TextView's labelFor holds the id of the EditText it labels.
     */
    private fun View.field(caption: Int): EditText = findViewById(text(t(caption)).labelFor)
    private fun View.box(caption: Int) = tree().filterIsInstance<CheckBox>().first { it.text == t(caption) }
    private fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    /** Dialog buttons deliver their clicks through the main looper. */
    private fun press(button: Int) { dialog().getButton(button).performClick(); Harness.settle(1) }
    /**
     * The extra is left out entirely when section is null.
     */
    private fun screen(section: String?): OperatorActivity = Harness.start(OperatorActivity::class.java,
        Intent(app, OperatorActivity::class.java).apply { section?.let { putExtra("section", it) } })
    private fun ListView.open(name: String) {
        // Finds the row by its Operator's name and throws when there is none, then clicks it as a
        // user would.
        val index = (0 until adapter.count).first { (adapter.getItem(it) as Operator).name == name }
        performItemClick(null, index, adapter.getItemId(index))
    }
    /**
     * single() fails unless exactly one ListView is present, so calling this also asserts that the
     * screen is back on the list.
     */
    private fun OperatorActivity.list() = root().tree().filterIsInstance<ListView>().single()
    private fun await(done: () -> Boolean) {
        // Allows up to 200 settle rounds, then makes one last check that fails with timed out.
        repeat(200) { if (done()) return; Harness.settle(1) }
        assertTrue("timed out", done())
    }

    @Test
    fun aManagerAddsEditsChangesThePinOfAndDeletesAUser() {
        Harness.manager()
        val screen = screen("users")
        screen.root().click(t(R.string.ui_add_user))
        screen.root().field(R.string.ui_user_name).setText("Ion Ionescu")
        screen.root().field(R.string.ui_optional_pin_up_to_6_digits).setText("1234")
        screen.root().field(R.string.ui_position).setText("Ospătar")
        screen.root().box(R.string.ui_on_shift).isChecked = false
        screen.root().click(t(R.string.ui_save))
        val id = app.operators.list().single { it.name == "Ion Ionescu" }.id
        // The Operator equality covers the constructor fields only. The new user is not a manager
        // and is off shift, as the cleared box set. Its PIN is checked later through authenticate.
        assertEquals(Operator(id, "Ion Ionescu", false, "Ospătar", false, true), app.operators.list().single { it.id == id })
        // Back on the refreshed list, which shows the new user.
        val list = screen.list()
        assertEquals(listOf("Ana Pop", "Ion Ionescu"), (0 until list.adapter.count).map { (list.adapter.getItem(it) as Operator).name })

        list.open("Ion Ionescu")
        screen.root().field(R.string.ui_user_name).setText("Ion Pop")
        // The new PIN replaces the old one, so 1234 no longer authenticates.
        screen.root().field(R.string.ui_new_pin_leave_blank_to_keep_current_pin).setText("5678")
        screen.root().box(R.string.ui_manager).isChecked = true
        screen.root().box(R.string.ui_on_shift).isChecked = true
        screen.root().click(t(R.string.ui_save))
        assertEquals(Operator(id, "Ion Pop", true, "Ospătar", true, true), app.operators.list().single { it.id == id })
        assertFalse(app.operators.authenticate(id, "1234"))
        assertTrue(app.operators.authenticate(id, "5678"))

        screen.list().open("Ion Pop")
        // Removing the PIN lets the user authenticate with an empty PIN, and hasPin becomes false.
        screen.root().box(R.string.ui_remove_pin).isChecked = true
        screen.root().click(t(R.string.ui_save))
        assertTrue(app.operators.authenticate(id, ""))
        assertFalse(app.operators.list().single { it.id == id }.hasPin)

        screen.list().open("Ion Pop")
        screen.root().click(t(R.string.ui_delete_user))
        // The negative button cancels the deletion, so both users remain.
        press(AlertDialog.BUTTON_NEGATIVE)
        assertEquals(2, app.operators.list().size)
        screen.root().click(t(R.string.ui_delete_user))
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(listOf("Ana Pop"), app.operators.list().map { it.name })
        assertEquals(listOf("Ana Pop"), screen.list().let { l -> (0 until l.adapter.count).map { (l.adapter.getItem(it) as Operator).name } })
    }

    @Test
    fun leavingAnEditedUserAsksAndTheLastManagerStaysOne() {
        val me = Harness.manager()
        val screen = screen("users")
        // Unchanged: back returns to the list at once.
        screen.list().open("Ana Pop")
        val shown = ShadowAlertDialog.getLatestAlertDialog()
        screen.onBackPressed()
        // No new dialog appeared: the latest is still the one from before back was pressed.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() === shown)
        screen.list()
        // Changed: back asks; Cancel keeps the editor, confirming drops the change.
        screen.list().open("Ana Pop")
        screen.root().field(R.string.ui_user_name).setText("Ana Popescu")
        screen.onBackPressed()
        assertEquals(t(R.string.ui_leave_unsaved_editor), shadowOf(dialog()).message.toString())
        press(AlertDialog.BUTTON_NEGATIVE)
        // Cancel keeps the editor with the edited name still in the field.
        assertEquals("Ana Popescu", screen.root().field(R.string.ui_user_name).text.toString())
        screen.onBackPressed()
        press(AlertDialog.BUTTON_POSITIVE)
        screen.list()
        // The discarded rename never reached the store.
        assertEquals(listOf(me), app.operators.list())

        // The only manager cannot be demoted, nor delete herself.
        screen.list().open("Ana Pop")
        screen.root().box(R.string.ui_manager).isChecked = false
        screen.root().click(t(R.string.ui_save))
        // Unchecking manager on the only manager is refused with a toast, and nothing is saved.
        assertEquals(t(R.string.msg_manager_required), ShadowToast.getTextOfLatestToast())
        screen.root().click(t(R.string.ui_delete_user))
        press(AlertDialog.BUTTON_POSITIVE)
        // Deleting oneself is refused as well, even after confirming.
        assertEquals(t(R.string.msg_switch_before_delete), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(me), app.operators.list())
        // Nor can another user remove the last manager, while a manager a cloud catalog left
        // inactive remains.
        app.store.writableDatabase.execSQL("INSERT INTO operators(name,manager,position,onShift,catalogActive) VALUES(?,?,?,?,?)",
            arrayOf<Any>("Dan", 1, "", 0, 0))
        // save returns the new id, which is then used both for the delete and as the current
        // operator.
        val cashier = app.operators.save(Operator(0, "Ion", false, "Casier", true, false), null)
        val refused = runCatching { app.operators.delete(me.id, cashier) }.exceptionOrNull()
        // The refusal arrives as an exception whose message is the last-manager text.
        assertEquals(t(R.string.msg_last_manager), refused?.message)
        assertTrue(app.operators.list().single { it.id == me.id }.manager)
        // Only managers open the section.
        app.operatorId = cashier
        // With a cashier as the current operator, the users section finishes at once.
        assertTrue(screen("users").isFinishing)
    }

    @Test
    fun theCompanyPageLooksUpAnafAndSaves() {
        Harness.manager()
        AnafHost.start()
        val screen = screen("company")
        val root = screen.root()
        // Not a VAT payer, unlike the company on file.
        val known = AnafHost.companies.single { !it.vatPayer }
        // Surrounding spaces and a lowercase prefix are accepted. Only the bare number is sent to
        // AnafHost, while save keeps the trimmed text as typed.
        root.field(R.string.ui_fiscal_code).setText(" ro${known.cui} ")
        root.click(t(R.string.ui_look_up_at_anaf))
        await { root.field(R.string.ui_name).text.toString() == known.name }
        assertEquals(known.address, root.field(R.string.ui_address).text.toString())
        // The VAT box follows the company that was looked up.
        assertEquals(known.vatPayer, root.box(R.string.ui_vat_registered).isChecked)
        assertEquals(listOf(known.cui), AnafHost.asked)
        root.click(t(R.string.ui_save))
        // The saved profile records the company as not VAT registered, matching the lookup.
        assertEquals(CompanyProfile(known.name, "ro${known.cui}", known.address, false), app.operators.company())
        // Saving the company closes the screen.
        assertTrue(screen.isFinishing)
    }

    @Test
    fun anUnknownCodeOrADownServiceLeavesTheFieldsAndSaysSo() {
        Harness.manager()
        AnafHost.start()
        val root = screen("company").root()
        val lookup = root.text(t(R.string.ui_look_up_at_anaf))
        // Not a code: nothing is asked.
        root.field(R.string.ui_fiscal_code).setText("RO1")
        lookup.performClick()
        assertEquals(t(R.string.ui_enter_the_company_fiscal_code), root.field(R.string.ui_fiscal_code).error)
        // An unknown code and an unavailable service end the same way: the same toast, the name
        // field still showing the company on file, and the lookup button enabled again.
        for (down in listOf(false, true)) {
            AnafHost.unavailable = down
            // The toast is reset each round, so await waits for that round's toast.
            ShadowToast.reset()
            root.field(R.string.ui_fiscal_code).setText("99999999")
            lookup.performClick()
            await { ShadowToast.getTextOfLatestToast() != null }
            assertEquals(t(R.string.ui_anaf_lookup_is_unavailable_you_can_enter_the), ShadowToast.getTextOfLatestToast())
            assertEquals("Cafeneaua Test SRL", root.field(R.string.ui_name).text.toString())
            assertTrue(lookup.isEnabled)
        }
        // Only the unknown-code request is recorded, once. Neither the invalid code nor the
        // request made while the service was unavailable appears.
        assertEquals(listOf(99999999L), AnafHost.asked)
    }

    @Test
    fun firstRunSavesTheCompanyFromAnafWithItsManager() {
        AnafHost.start()
        val screen = screen(null)
        val known = AnafHost.companies.single { it.vatPayer }
        screen.root().field(R.string.ui_fiscal_code).setText(known.cui.toString())
        screen.root().click(t(R.string.ui_look_up_at_anaf))
        await { screen.root().field(R.string.ui_name).text.toString() == known.name }
        // Continuing to manager setup does not create any user yet.
        screen.root().click(t(R.string.ui_continue_to_manager_setup))
        assertTrue(app.operators.list().isEmpty())
        screen.root().field(R.string.ui_user_name).setText("Maria")
        screen.root().field(R.string.ui_optional_pin_up_to_6_digits).setText("2468")
        screen.root().click(t(R.string.ui_start_selling))
        val manager = app.operators.list().single()
        // The first user is a manager, on shift, with the translated manager title as position.
        assertEquals(Operator(manager.id, "Maria", true, t(R.string.ui_manager), true, true), manager)
        // The company is saved only together with the manager, here as VAT registered.
        assertEquals(CompanyProfile(known.name, known.cui.toString(), known.address, true), app.operators.company())
        assertEquals(manager.id, app.operatorId)
        // The caller learns from the result extra that a new manager was set up, and the new
        // manager becomes the current operator.
        assertTrue(shadowOf(screen).resultIntent.getBooleanExtra("newManager", false))
        assertNull(ShadowToast.getTextOfLatestToast())
    }
}
