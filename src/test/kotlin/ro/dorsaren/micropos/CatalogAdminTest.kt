/*
 * Drives AdminCatalogActivity under Robolectric as a manager and checks what the CatalogStore
 * holds afterwards. Each test starts the screen with a section resource id or a productId extra.
 * It finds views by their visible text, fills the latest AlertDialog editor and presses its
 * buttons. Refusals are checked in two ways: through the message left in the open editor, and by
 * calling the store directly and reading the thrown message. throughSalesScreen, at the end,
 * reaches the same editor from MainActivity's quick-action menu and hands the editor's result back
 * to the sales screen.
 */
package ro.dorsaren.micropos

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPopupMenu
import ro.dorsaren.fiscalnet.standin.FiscalNetStandIn

/** AdminCatalogActivity's sections, tried as a manager, and the refusals they rest on. */
@RunWith(RobolectricTestRunner::class)
class CatalogAdminTest {
    /**
     * Re-read from Harness on every access instead of being captured when the test instance is
     * built.
     */
    private val app get() = Harness.app
    private val store get() = app.store
    private lateinit var catalog: CatalogStore
    /**
     * Set by section(), by a direct assignment, or inside the throughSalesScreen callback; text(),
     * rows(), add() and search() all read it, so using them first throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var screen: Activity

    @Before fun setUp() {
        Harness.passAccessCheck(); Harness.manager()
        catalog = Harness.catalogue()
    }

    /**
     * JUnit runs this after every test, including failed ones, so FiscalNetStandIn never carries
     * over into the next test.
     */
    @After fun tearDown() = FiscalNetStandIn.stop()

    /**
     * single() fails the test when no product or more than one product has the name, so an import
     * or save that duplicates a name is caught here.
     */
    private fun product(name: String) = store.products().single { it.name == name }
    /**
     * Matches the whole text exactly and skips EditText, so a field whose typed content equals a
     * label is never taken for the label; returns null when nothing matches.
     */
    private fun View.labelled(text: String): TextView? = tree().firstOrNull { it is TextView && it !is EditText && it.text.toString() == text } as TextView?
    private fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
    /**
     * With no args the string is read without formatting, so a resource with placeholders is
     * returned as written.
     */
    private fun text(id: Int, vararg args: Any) = if (args.isEmpty()) screen.getString(id) else screen.getString(id, *args)

    /** Fills the open editor: text fields, spinners (by the start of a choice) and check boxes by their labels. */
    private fun fill(vararg fields: Pair<String, Any>) = fields.forEach { (label, value) ->
        val root = dialog().window!!.decorView
        // A CheckBox shows its own label and is itself the target; any other label is a TextView
        // whose labelFor id names the field, for example the "SKU" label leading to its EditText.
        val view = root.labelled(label)!!.let { if (it is CheckBox) it else root.findViewById<View>(it.labelFor) }
        // Views of any other type are skipped silently, and a value of the wrong type for its view
        // throws ClassCastException; for a Spinner, first() throws when no choice starts with the
        // value.
        when (view) {
            is CheckBox -> view.isChecked = value as Boolean
            is Spinner -> view.setSelection((0 until view.count).first { view.getItemAtPosition(it).toString().startsWith(value as String) })
            is EditText -> view.setText(value as String)
        }
    }
    /**
     * The positive button saves; settling afterwards lets the next dialog() or rows() see the
     * outcome of the save.
     */
    private fun save() { dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); Harness.settle(1) }
    private fun delete() {
        // The neutral button opens a confirmation, so the second dialog() call returns that newer
        // dialog, whose positive button confirms the delete.
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick(); Harness.settle(1)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); Harness.settle(1)
    }

    /**
     * The extra carries a string resource id naming the section, and the started activity becomes
     * screen for the helpers below.
     */
    private fun section(name: Int) = Harness.start(AdminCatalogActivity::class.java,
        Intent(app, AdminCatalogActivity::class.java).putExtra(AdminCatalogActivity.EXTRA_SECTION, name)).also { screen = it }
    /**
     * A getter, so it is looked up again after every section() call; single() requires exactly one
     * ListView on the screen.
     */
    private val list get() = screen.window.decorView.tree().filterIsInstance<ListView>().single()
    /** The rows the list shows, each as its texts joined. */
    private fun rows() = (0 until list.adapter.count).map { index ->
        list.adapter.getView(index, null, list).tree().filterIsInstance<TextView>().map { it.text }.filter { it.isNotEmpty() && it != "›" }.joinToString(" | ")
    }
    /**
     * Clicks the first TextView reading "+" anywhere in the screen's view tree.
     */
    private fun add() { screen.window.decorView.tree().first { it is TextView && it.text == "+" }.performClick(); Harness.settle(1) }
    private fun open(row: String) {
        // Matches by prefix on the joined row; when no row matches, index is -1 and getView fails
        // before any click.
        val index = rows().indexOfFirst { it.startsWith(row) }
        // Each click builds a fresh row view from the adapter and passes the position as the id.
        list.performItemClick(list.adapter.getView(index, null, list), index, index.toLong()); Harness.settle(1)
    }
    /**
     * single() expects the filter box to be the screen's only EditText; the lookup test relies on
     * "BA" listing "bax".
     */
    private fun search(term: String) = screen.window.decorView.tree().filterIsInstance<EditText>().single().setText(term)

    @Test fun aNewArticleIsSavedWithEveryFieldOfTheEditorAndAScannedBarcode() {
        val bottle = catalog.saveArticle(Article(Product(0, "Sticlă SGR", 50, 1, ""), packaging = true))
        catalog.saveGroup(CatalogGroup(0, "Gheață", 0, 1, listOf(CatalogOption("Cu gheață", 0))))
        // The productId extra of -1 is what this test uses to open an empty article editor.
        screen = Harness.start(AdminCatalogActivity::class.java, Intent(app, AdminCatalogActivity::class.java).putExtra("productId", -1L))
        // The barcode arrives with surrounding spaces, and the expected Article holds it trimmed.
        app.sendBroadcast(Intent("com.xcheng.scanner.action.BARCODE_DECODING_BROADCAST")
            .putExtra("EXTRA_BARCODE_DECODING_DATA", " 5940000000999 "))
        Harness.settle(1)
        // Worked values: "12,50" lei becomes price 1250, packaging per unit "2" becomes 2000, and
        // the VAT choice labelled as group 2 becomes vat 2.
        fill(text(R.string.catalog_name) to "Limonadă", text(R.string.catalog_category) to "Cafea",
            text(R.string.catalog_unit_of_measure) to "l", text(R.string.catalog_vat_group) to text(R.string.catalog_group_arg, 2),
            text(R.string.catalog_price_lei) to "12,50", text(R.string.catalog_show_on_sales_screen) to false,
            text(R.string.catalog_favorite) to true, text(R.string.catalog_display_position) to "3",
            text(R.string.catalog_exclude_from_discounts) to true, text(R.string.catalog_fractional_quantity_weighing) to true,
            "SKU" to "LIM-1", text(R.string.catalog_description) to "Rece",
            text(R.string.catalog_linked_packaging) to "Sticlă SGR", text(R.string.catalog_packaging_per_unit) to "2",
            "Gheață" to true, text(R.string.catalog_image_link) to "https://upload.wikimedia.org/limonada.png")
        save()
        val saved = product("Limonadă")
        // The groups list is every group id, because the only template, "Gheață", was ticked;
        // bottle is what saveArticle returned for the packaging article.
        assertEquals(Article(Product(saved.id, "Limonadă", 1250, 2, "Cafea"), "LIM-1", "5940000000999", "Rece", "l",
            false, true, false, bottle, 2000, catalog.groups().map { it.id }, "https://upload.wikimedia.org/limonada.png",
            false, true, 3, true), catalog.article(saved))
        // A successful save finishes the editor with RESULT_OK, which is what throughSalesScreen
        // forwards to the sales screen.
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
    }

    @Test fun anArticleAddedFromTheSalesScreenShowsOnItsGrid() {
        // The editor is reached from the sales screen's add action, and the result then reloads
        // the grid.
        val main = throughSalesScreen(R.string.ui_add_product) {
            screen = it
            fill(text(R.string.catalog_name) to "Ceai verde", text(R.string.catalog_price_lei) to "7"); save()
        }
        val grid = main.window.decorView.tree().filterIsInstance<ProductGrid>().single().adapter
        // The expected names are in alphabetical order, with the new article placed between Brânză
        // and Espresso.
        assertEquals(listOf("Brânză", "Ceai verde", "Espresso", "Serviciu"), (0 until grid.count).map { (grid.getItem(it) as Product).name })
    }

    @Test fun eachLookupSectionAddsEditsFindsAndDeletes() {
        section(R.string.catalog_units_of_measure)
        add(); fill(text(R.string.catalog_symbol) to "bax"); save()
        // A filter of "BA" lists "bax", so the search is not case-sensitive.
        search("BA"); assertEquals(listOf("bax"), rows())
        open("bax"); fill(text(R.string.catalog_symbol) to "bx"); save()
        assertEquals(listOf("buc", "bx", "kg", "l"), catalog.units())
        // The filter still holds "BA", which "bx" no longer matches, so it is cleared before the
        // renamed row can be opened.
        search(""); open("bx"); delete()
        assertEquals(listOf("buc", "kg", "l"), catalog.units())

        section(R.string.catalog_categories)
        add(); fill(text(R.string.catalog_name) to "Patiserie", text(R.string.catalog_parent_category) to "Cafea",
            text(R.string.catalog_department) to "3"); save()
        // The row shows the parent category and the formatted department number 3.
        assertTrue(rows().contains("Patiserie | Cafea · " + text(R.string.catalog_department_arg, 3)))
        open("Patiserie"); fill(text(R.string.catalog_name) to "Dulciuri"); save()
        val cafea = catalog.categories().single { it.name == "Cafea" }.id
        // copy(id = 0) sets the generated id aside, so only the name, the parent and the
        // department are compared.
        assertEquals(CatalogCategory(0, "Dulciuri", cafea, 3), catalog.categories().single { it.parent == cafea }.copy(id = 0))
        open("Dulciuri"); delete()
        assertEquals(listOf("Cafea", "Lactate", "Servicii"), catalog.categories().map { it.name })

        section(R.string.catalog_vat_rates)
        // Group 5 is created at 11 and then edited to 21; the rate is kept in hundredths, so 21
        // becomes 2100.
        add(); fill(text(R.string.catalog_fiscal_group_1_8) to "5", text(R.string.catalog_rate) to "11"); save()
        open(text(R.string.catalog_group_arg, 5)); fill(text(R.string.catalog_rate) to "21"); save()
        assertEquals(CatalogTax(5, 2100), catalog.taxes().last())
        open(text(R.string.catalog_group_arg, 5)); delete()
        assertEquals(listOf(1, 2), catalog.taxes().map { it.code })

        section(R.string.catalog_payment_methods)
        // Deleting the meal tender frees its code 4, which disappears from the otherwise full 1 to
        // 9 list.
        open(text(R.string.tender_meal)); delete()
        assertEquals(listOf(1, 2, 3, 5, 6, 7, 8, 9), catalog.paymentTypes().map { it.code }.sorted())
        // The new tender takes index 4, the code just freed, and ticking protocol afterwards turns
        // the last field to true.
        add(); fill(text(R.string.catalog_name) to "Tichete", text(R.string.catalog_fiscalnet_index_1_9) to "4",
            text(R.string.catalog_shortcut_position) to "3"); save()
        open("Tichete"); fill(text(R.string.catalog_protocol) to true); save()
        assertEquals(CatalogTender(4, "Tichete", "3", true, true), catalog.paymentTypes().single { it.code == 4 })

        section(R.string.catalog_attributes)
        add(); fill(text(R.string.catalog_template_name) to "Lapte", text(R.string.catalog_maximum_selections) to "1",
            text(R.string.catalog_option_product) to "Espresso", text(R.string.catalog_option_name) to "Lapte vegetal",
            text(R.string.catalog_option_amount) to "2,5"); save()
        assertEquals(listOf("Lapte | Lapte vegetal"), rows())
        val espresso = product("Espresso").id
        assertEquals(CatalogGroup(0, "Lapte", 0, 1, listOf(CatalogOption("Lapte vegetal", 250, true, espresso, false))),
            catalog.groups().single().copy(id = 0))
        open("Lapte"); delete()
        assertEquals(emptyList<CatalogGroup>(), catalog.groups())
    }

    /** A refused save leaves the editor open with the reason; the store refuses the rest itself. */
    @Test fun duplicatesRecordsInUseAndInvalidValuesAreRefused() {
        section(R.string.catalog_units_of_measure)
        // "KG" is refused because "kg" already exists, so the duplicate check ignores case; the
        // editor stays open and shows the reason.
        add(); fill(text(R.string.catalog_symbol) to "KG"); save()
        assertEquals(text(R.string.catalog_this_record_already_exists), shadowOf(dialog()).message.toString())
        // Fails the test if the block throws nothing; otherwise returns the exception message so
        // it can be compared word for word.
        fun refused(block: () -> Unit) = assertThrows(Exception::class.java, block).message
        val espresso = catalog.article(product("Espresso"))
        val cheese = product("Brânză")
        assertEquals("Codul este folosit de alt articol.", refused {
            // A SKU equal to another article's barcode is refused.
            catalog.saveArticle(Article(Product(0, "Ristretto", 900, 1, ""), sku = espresso.barcode.lowercase())) })
        // A price of 0 is refused, and VAT group 3 on the next line is refused because it is not
        // among the catalogue's groups 1 and 2.
        assertEquals("Verifică denumirea, prețul și grupa TVA.", refused { catalog.saveArticle(Article(Product(0, "Apă", 0, 1, ""))) })
        assertEquals("Alege unitatea și grupa TVA din catalog.", refused { catalog.saveArticle(Article(Product(0, "Apă", 100, 3, ""))) })
        assertEquals("Ambalajul sau factorul este invalid.", refused {
            // Points the packaging at an article that was never marked as packaging.
            catalog.saveArticle(espresso.copy(packageId = cheese.id)) })
        assertEquals("Unitatea este folosită.", refused { catalog.deleteLookup("Unități de măsură", "kg") })
        assertEquals("Unitatea implicită buc este folosită în catalog.", refused { catalog.saveUnit("buc", "bucată") })
        val lactate = catalog.categories().single { it.name == "Lactate" }
        assertEquals("Categoria este folosită.", refused { catalog.deleteLookup("Categorii", lactate.id.toString()) })
        assertEquals("Selectează o categorie principală.", refused {
            // Parent id 999 names no category.
            catalog.saveCategory(CatalogCategory(0, "Brânzeturi", 999, 1)) })
        assertEquals("Grupa TVA este folosită.", refused { catalog.deleteLookup("Cote TVA", "2") })
        // Group 9 is outside the 1–8 range.
        assertEquals("Grupa trebuie să fie 1–8, procentul 0–100.", refused { catalog.saveTax(null, CatalogTax(9, 900)) })
        assertEquals("Indicii pentru numerar și card sunt fixați de FiscalNet.", refused {
            catalog.saveTender(1, CatalogTender(3, "Numerar", "1", true, false)) })
        // Any step in the block may be the one that throws; the steps before it stay done, which
        // leaves code 2 as the only enabled tender without protocol in the final assertion.
        assertEquals("Este necesară o metodă fiscală disponibilă.", refused {
            (3..9).forEach { catalog.deleteLookup("Tipuri de plată", "$it") }
            catalog.saveTender(1, CatalogTender(1, "Numerar", "1", true, true))
            catalog.saveTender(2, CatalogTender(2, "Card", "2", false, false)) })
        assertEquals("Verifică opțiunile și limitele de selecție.", refused {
            // The group asks for at least one selection, but its only option is disabled.
            catalog.saveGroup(CatalogGroup(0, "Zahăr", 1, 1, listOf(CatalogOption("Fără", 0, enabled = false)))) })
        // The return value of saveGroup is dropped, and the group is read back so its generated id
        // is known.
        val group = catalog.saveGroup(CatalogGroup(0, "Zahăr", 0, 1, listOf(CatalogOption("Plic", 0, true, cheese.id))))
            .let { catalog.groups().single() }
        // Brânză is the option product of the "Zahăr" template, so it cannot be deleted.
        assertEquals("Articolul este folosit de un șablon de atribute.", refused { catalog.deleteProduct(cheese.id) })
        catalog.saveArticle(espresso.copy(groups = listOf(group.id)))
        // Espresso now uses the template, so the template cannot be deleted.
        assertEquals("Șablonul este folosit.", refused { catalog.deleteLookup("Atribute", group.id.toString()) })
        assertEquals(listOf(2), catalog.paymentTypes().filter { it.enabled && !it.protocol }.map { it.code })
    }

    @Test fun aManagedCatalogueClosesTheScreenAndRefusesLocalWrites() {
        // Built by hand so the test can step the lifecycle itself.
        val controller = Robolectric.buildActivity(AdminCatalogActivity::class.java,
            Intent(app, AdminCatalogActivity::class.java).putExtra(AdminCatalogActivity.EXTRA_SECTION, R.string.catalog_products)).setup()
        assertFalse(controller.get().isFinishing)
        CatalogAuthority.confirm(app)
        // The managed state is only noticed on the next resume, which finishes the open screen.
        controller.pause().resume()
        assertTrue(controller.get().isFinishing)
        // Once the catalogue is managed, a fresh start finishes at once.
        assertTrue(Harness.start(AdminCatalogActivity::class.java).isFinishing)
        val before = store.products()
        // Both store writes throw IllegalStateException carrying CatalogAuthority.message, and the
        // product list stays equal to the one read before.
        assertEquals(CatalogAuthority.message, assertThrows(IllegalStateException::class.java) {
            catalog.saveArticle(Article(Product(0, "Ceai", 700, 1, "")))
        }.message)
        assertEquals(CatalogAuthority.message, assertThrows(IllegalStateException::class.java) {
            catalog.deleteProduct(before.first().id)
        }.message)
        assertEquals(before, store.products())
    }
}

/**
 * Starts the sales screen, opens the article editor through its quick action [action] (to edit: the
 * list's item [pick]), lets [edit] work there, then brings the sales screen back with the result.
 */
internal fun throughSalesScreen(action: Int, pick: Int = 0, edit: (AdminCatalogActivity) -> Unit): MainActivity {
    val sales = Robolectric.buildActivity(MainActivity::class.java).setup().also { Harness.settle() }
    val main = sales.get()
    // Searches depth-first for the view whose content description is the quick-actions label.
    fun View.find(): View? = if (contentDescription == main.getString(R.string.ui_quick_actions)) this
        else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).find() } }
    main.window.decorView.find()!!.performClick()
    // Menu items are looked up by id, and these ids are the same string resource ids passed in as
    // action.
    ShadowPopupMenu.getLatestPopupMenu().let { shadowOf(it).onMenuItemClickListener.onMenuItemClick(it.menu.findItem(action)) }
    // Editing first shows a list of articles, and pick chooses the row by position.
    if (action == R.string.ui_edit_product) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(pick)
    // The start request is only recorded, not launched, so the editor is started by hand with the
    // same intent.
    val request = shadowOf(main).nextStartedActivityForResult.intent
    // The sales screen is paused and stopped before the editor runs, then restarted after it.
    sales.pause().stop()
    val editor = Harness.start(AdminCatalogActivity::class.java, request).also(edit)
    sales.restart()
    // Delivers the editor's result code and intent as the answer to the original request, then
    // resumes and settles so the grid reflects the save.
    shadowOf(main).receiveResult(request, shadowOf(editor).resultCode, shadowOf(editor).resultIntent)
    sales.resume(); Harness.settle()
    return main
}
