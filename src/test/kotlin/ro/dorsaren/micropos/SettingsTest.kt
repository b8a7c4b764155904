package ro.dorsaren.micropos

import android.app.AlertDialog
import android.app.Dialog
import android.content.res.Configuration
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import ro.dorsaren.fiscalnet.standin.FiscalNetStandIn

/** The sales screen's settings dialogs: display (with the language), scale and payment terminal. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app get() = Harness.app
    private lateinit var sales: ActivityController<MainActivity>
    /**
     * Read through the controller each time, so a recreated activity is picked up.
     */
    private val screen get() = sales.get()

    @Before fun salesScreenOfAManager() {
        Harness.passAccessCheck()
        Harness.manager()
        Harness.catalogue()
        sales = Robolectric.buildActivity(MainActivity::class.java).setup()
        Harness.settle()
    }
    @After fun stop() = FiscalNetStandIn.stop()

    /**
     * Strings in the language the app currently uses, so lookups follow a language change.
     */
    private fun t(id: Int) = PosLanguage.context(app).getString(id)
    private fun View.texts() = tree().filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }.toList()
    private fun View.text(text: String) = tree().filterIsInstance<TextView>().first { it.text.toString() == text }
    private fun View.described(text: String) = tree().first { it.contentDescription?.toString() == text }
    private fun View.box(text: String) = tree().filterIsInstance<CheckBox>().first { it.text.toString() == text }
    /**
     * The EditText that a caption labels through its labelFor id.
     */
    private fun View.field(caption: String): EditText = findViewById(text(caption).labelFor)
    private val dialog get() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    private val Dialog.root: View get() = window!!.decorView
    private fun press(button: Int) { dialog.getButton(button).performClick(); Harness.settle(2) }
    private fun grid() = screen.window.decorView.tree().filterIsInstance<ProductGrid>().single()

    /** Opens an entry of the menu's Settings group, as the manager taps it; returns the menu. */
    private fun settings(entry: Int): Dialog {
        assertTrue(screen.window.decorView.described(t(R.string.ui_menu)).performClick())
        val menu = ShadowDialog.getLatestDialog()
        // Settings is a group inside the menu dialog, and its entries open from that same dialog.
        menu.root.described(t(R.string.ui_settings)).performClick()
        menu.root.described(t(entry)).performClick()
        Harness.settle(2)
        return menu
    }

    /**
     * A tablet-sized screen, so the two panes sit side by side and the receipt-side option
     * applies.
     */
    @Test
    @Config(qualifiers = "w1024dp-h768dp")
    fun displaySettingsChangeTheSalesScreen() {
        // Climbs from the grid to the pane that sits in a horizontal row and checks whether that
        // pane comes first.
        fun catalogFirst() = generateSequence(grid() as View) { it.parent as? View }
            .first { (it.parent as? LinearLayout)?.orientation == LinearLayout.HORIZONTAL }
            .let { pane -> (pane.parent as ViewGroup).indexOfChild(pane) == 0 }
        // Defaults: compact grid, categories with "All", receipt on the left.
        assertEquals(screen.px(104), grid().requestedColumnWidth)
        assertTrue(screen.window.decorView.texts().containsAll(listOf(t(R.string.ui_all), "Cafea", "Lactate")))
        assertFalse(catalogFirst())

        settings(R.string.ui_display)
        val spinners = dialog.root.tree().filterIsInstance<Spinner>().toList()
        // Third spinner, item 2: the list layout, checked below as one column.
        spinners[2].setSelection(2)
        dialog.root.box(t(R.string.ui_show_all_category)).isChecked = false
        dialog.root.box(t(R.string.ui_clear_search_after_adding_an_item)).isChecked = true
        dialog.root.box(t(R.string.ui_animate_receipt_changes)).isChecked = true
        dialog.root.box(t(R.string.ui_receipt_on_the_left_on_tablets)).isChecked = false
        press(AlertDialog.BUTTON_POSITIVE)
        // List, no "All" (the first category is chosen), catalog before the receipt.
        assertEquals(1, grid().numColumns)
        val shown = screen.window.decorView.texts()
        assertFalse(t(R.string.ui_all) in shown)
        // Without All, the first category, which holds only Espresso here, is selected.
        assertEquals(listOf("Espresso"), (0 until grid().adapter.count).map { (grid().adapter.getItem(it) as Product).name })
        assertTrue(catalogFirst())
        // Clear search: adding a found article empties the search field; animations: its new line flashes.
        val search = screen.window.decorView.tree().filterIsInstance<EditText>().first { it.hint == t(R.string.ui_name_or_code) }
        search.setText("Espr")
        Harness.settle(2)
        val tile = grid().getChildAt(0)
        grid().performItemClick(tile, 0, grid().adapter.getItemId(0))
        // The new cart line is drawn at 0.72 alpha right after the tap, before settling lets the
        // flash end.
        assertTrue(screen.window.decorView.tree().any { it.alpha == 0.72f })
        Harness.settle(2)
        assertEquals("", search.text.toString())
        assertEquals(listOf("Espresso"), app.store.cart().map { it.product.name })

        // Categories off and the dark theme: the screen is made again, dark, without chips.
        settings(R.string.ui_display)
        // The layout choice was saved and comes back when the dialog reopens.
        assertEquals(2, dialog.root.tree().filterIsInstance<Spinner>().toList()[2].selectedItemPosition)
        dialog.root.box(t(R.string.ui_show_categories)).isChecked = false
        // First spinner, item 1: the dark theme.
        dialog.root.tree().filterIsInstance<Spinner>().first().setSelection(1)
        val before = screen
        press(AlertDialog.BUTTON_POSITIVE)
        // A theme change recreates the activity.
        assertNotSame(before, screen)
        assertEquals(Configuration.UI_MODE_NIGHT_YES, screen.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK)
        // The paper color now comes from the dark resources.
        assertEquals(0xFF121417.toInt(), screen.getColor(R.color.pos_paper))
        assertFalse("Lactate" in screen.window.decorView.texts())
        assertEquals(1, grid().numColumns)
    }

    @Test
    fun eachLanguageChosenInDisplaySettingsShowsOnTheScreenTheMenuAndADialog() {
        // ui_sales (the sales header), ui_menu (the menu's title), ui_display (the dialog's title).
        val expected = listOf(
            listOf("Sales", "Menu", "Display"), listOf("Eladás", "Menü", "Megjelenítés"),
            listOf("Venta", "Menú", "Pantalla"), listOf("Verkoop", "Menu", "Weergave"),
            listOf("Vânzare", "Meniu", "Afișare"),
        )
        // Language spinner indices paired with the expected words. The last pair, index 0, brings
        // Romanian back.
        for ((index, words) in listOf(1, 2, 3, 4, 0).zip(expected)) {
            val before = screen
            settings(R.string.ui_display)
            dialog.root.tree().filterIsInstance<Spinner>().toList()[1].setSelection(index)
            press(AlertDialog.BUTTON_POSITIVE)
            assertNotSame(before, screen)
            assertTrue(words[0], words[0] in screen.window.decorView.texts())
            screen.window.decorView.described(words[1]).performClick()
            assertTrue(words[1], words[1] in ShadowDialog.getLatestDialog().root.texts())
            // The settings label is looked up in the newly chosen language.
            ShadowDialog.getLatestDialog().root.described(PosLanguage.context(app).getString(R.string.ui_settings)).performClick()
            ShadowDialog.getLatestDialog().root.described(words[2]).performClick()
            Harness.settle(2)
            assertTrue(words[2], words[2] in dialog.root.texts())
            dialog.dismiss()
        }
    }

    @Test
    fun theScaleIsTestedThroughFiscalNetAndSaved() {
        settings(R.string.scale_title)
        val form = dialog.root
        form.box(t(R.string.scale_use)).isChecked = true
        form.field(t(R.string.scale_id)).setText("3")
        form.text(t(R.string.scale_test)).performClick()
        val reading = PosLanguage.context(app).getString(R.string.scale_weight, "1,25")
        // The reading arrives asynchronously, so up to 100 settles wait for the weight text.
        repeat(100) { if (reading !in form.texts()) Harness.settle(1) }
        assertTrue(reading in form.texts())
        // A single request, carrying the scale id after the ^.
        assertEquals(listOf("SCALE^3"), FiscalNetStandIn.events)
        form.text(t(R.string.scale_config)).performClick()
        val opened = shadowOf(screen).nextStartedActivity
        assertEquals(FiscalNetStandIn.PACKAGE, opened.`package` ?: opened.component?.packageName)
        assertEquals("scales", opened.getStringExtra("ro.dorsaren.fiscalnet.OPEN_SECTION"))
        press(AlertDialog.BUTTON_POSITIVE)
        assertFalse(dialog.isShowing)
        // Confirming saves the form and closes it.
        assertTrue(PeripheralSettings.scaleEnabled(app))
        // Reopened, the form shows what was saved.
        settings(R.string.scale_title)
        assertTrue(dialog.root.box(t(R.string.scale_use)).isChecked)
        assertEquals("3", dialog.root.field(t(R.string.scale_id)).text.toString())
    }

    @Test
    fun aBadScaleIdOrASilentScaleIsShownAndNothingIsSaved() {
        settings(R.string.scale_title)
        val form = dialog.root
        val test = form.text(t(R.string.scale_test))
        // 0 is refused before any request is sent: the message shows and the test button stays
        // enabled.
        form.field(t(R.string.scale_id)).setText("0")
        test.performClick()
        assertTrue(t(R.string.scale_id_invalid) in form.texts())
        assertTrue(test.isEnabled)
        // The scale now gives no reading, and with an empty id the request goes out without one.
        FiscalNetStandIn.scaleWeight = null
        form.field(t(R.string.scale_id)).setText("")
        test.performClick()
        // The button stays disabled while the request runs.
        repeat(100) { if (!test.isEnabled) Harness.settle(1) }
        assertTrue(form.texts().any { "nu răspunde" in it })
        // Only the empty-id request was sent; 0 sent none.
        assertEquals(listOf("SCALE"), FiscalNetStandIn.events)
        form.field(t(R.string.scale_id)).setText("abc")
        val editor = dialog
        form.box(t(R.string.scale_use)).isChecked = true
        // A non-numeric id keeps the dialog open and saves nothing, even with the scale switched
        // on.
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Harness.settle(2)
        assertTrue(editor.isShowing)
        assertFalse(PeripheralSettings.scaleEnabled(app))
    }

    @Test
    fun thePaymentTerminalOpensFiscalNetsSections() {
        settings(R.string.terminal_title)
        val form = dialog.root
        // Each link starts an activity whose extra names the section to open.
        val sections = listOf(R.string.terminal_config, R.string.terminal_auto).map {
            form.text(t(it)).performClick()
            shadowOf(screen).nextStartedActivity.getStringExtra("ro.dorsaren.fiscalnet.OPEN_SECTION")
        }
        assertEquals(listOf("payment_terminals", "settings"), sections)
    }
}
