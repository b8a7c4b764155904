/*
 * Tests the Excel actions of the Articles section and the two spreadsheet readers behind them.
 * xlsx() builds a minimal one-sheet workbook in memory. import() and excel() press the Excel
 * button, pick a menu entry and answer the document picker; Robolectric's content resolver serves
 * the streams registered for each uri. Files written by export are read back through
 * MicroPosImportExcel.Workbook with sheet(). The store is compared as a set of name, price, VAT
 * group, category, unit and barcode per product.
 */
package ro.dorsaren.micropos

import android.app.Activity
import android.content.Intent
import android.net.Uri
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import ro.dorsaren.fiscalnet.standin.FiscalNetStandIn
import ro.dorsaren.micropos.stubs.CommonsHost

/** Excel files from the Articles section: export, template, both import formats and their checks. */
@RunWith(RobolectricTestRunner::class)
class CatalogExcelTest {
    private val app get() = Harness.app
    private val store get() = app.store
    private lateinit var catalog: CatalogStore

    @Before fun setUp() {
        Harness.passAccessCheck(); Harness.manager()
        catalog = Harness.catalogue()
    }

    @After fun tearDown() = FiscalNetStandIn.stop()

    /** An .xlsx of one sheet; a cell "#…" is a number, "sN" the N-th shared string, others inline text. */
    private fun xlsx(rows: List<List<String>>, shared: List<String> = emptyList(), sheet: String = "Produse") =
        ByteArrayOutputStream().also { bytes ->
            ZipOutputStream(bytes).use { zip ->
                fun part(name: String, text: String) { zip.putNextEntry(ZipEntry(name)); zip.write(text.toByteArray()); zip.closeEntry() }
                // The workbook reaches its sheet through relationship rId7 pointing at
                // "worksheets/data.xml", not a conventional part name, so the reader has to follow
                // the relationship.
                val ns = "http://schemas.openxmlformats.org/spreadsheetml/2006/main"
                val rel = "http://schemas.openxmlformats.org/officeDocument/2006/relationships"
                part("xl/workbook.xml", "<workbook xmlns=\"$ns\" xmlns:r=\"$rel\"><sheets><sheet name=\"$sheet\" sheetId=\"1\" r:id=\"rId7\"/></sheets></workbook>")
                part("xl/_rels/workbook.xml.rels", "<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">" +
                    "<Relationship Id=\"rId7\" Type=\"$rel/worksheet\" Target=\"worksheets/data.xml\"/></Relationships>")
                // The shared strings part is written only when shared is non-empty; each entry is
                // raw XML placed inside <si>, such as "<t>Nume</t>".
                if (shared.isNotEmpty()) part("xl/sharedStrings.xml", "<sst xmlns=\"$ns\">" +
                    shared.joinToString("") { "<si>$it</si>" } + "</sst>")
                // Row numbers start at 1, and a cell reference is the column letter 'A' + c, for
                // example c = 2 in the first row gives "C1"; past 26 columns the letters stop
                // being valid references.
                part("xl/worksheets/data.xml", "<worksheet xmlns=\"$ns\"><sheetData>" + rows.withIndex().joinToString("") { (r, cells) ->
                    "<row r=\"${r + 1}\">" + cells.withIndex().joinToString("") { (c, v) ->
                        val ref = "${'A' + c}${r + 1}"
                        when {
                            // An empty value writes no cell at all, so the cells after it keep
                            // their own references and leave a gap in the row.
                            v.isEmpty() -> ""
                            v.startsWith("#") -> "<c r=\"$ref\"><v>${v.drop(1)}</v></c>"
                            // "s1" becomes a shared-string cell with index 1; any other text is
                            // written inline without XML escaping, which is why the cells test
                            // passes "a &amp; b".
                            v.startsWith("s") && v.drop(1).all(Char::isDigit) -> "<c r=\"$ref\" t=\"s\"><v>${v.drop(1)}</v></c>"
                            else -> "<c r=\"$ref\" t=\"inlineStr\"><is><t>$v</t></is></c>"
                        }
                    } + "</row>"
                } + "</sheetData></worksheet>")
            }
        }.toByteArray()

    /**
     * A set, so the order of store rows does not matter when comparing before and after.
     */
    private fun products() = store.products().map {
        val article = catalog.article(it)
        listOf(it.name, it.price, it.vat, it.category, article.unit, article.barcode)
    }.toSet()

    /**
     * Opens the editor screen on its products section, where the Excel button is.
     */
    private fun articles() = Harness.start(AdminCatalogActivity::class.java, Intent(app, AdminCatalogActivity::class.java)
        .putExtra(AdminCatalogActivity.EXTRA_SECTION, R.string.catalog_products))

    /** Excel button, menu entry [index], then the document picker answering with [uri]. */
    private fun excel(activity: Activity, index: Int, uri: Uri): Intent {
        // The Excel button is found depth-first by its exact text.
        activity.window.decorView.let { root ->
            fun find(v: android.view.View): android.view.View? = if (v is android.widget.Button &&
                v.text == activity.getString(R.string.catalog_excel_import_export)) v
                else (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
            find(root)!!.performClick()
        }
        // The menu entry chosen by position: the tests use 0 to import, 1 to export the catalogue
        // and 2 to save the empty template.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index)
        val picker = shadowOf(activity).nextStartedActivityForResult
        // The picker is answered with RESULT_OK and the uri, and the intent is returned so its
        // action and suggested title can be checked.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        Harness.settle(20)
        return picker.intent
    }

    /** Imports [file] as the manager does: Excel button, import, the picker answering with the file. */
    private fun import(file: ByteArray) = articles().also { activity ->
        val uri = Uri.parse("content://documents/import.xlsx")
        // openInputStream on this uri then reads the given bytes; the stream can be read only
        // once.
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(file))
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, excel(activity, 0, uri).action)
    }

    /** Accepts the offer to download the imported image links; returns the summary shown. */
    private fun downloadImages(): String {
        // The latest dialog is the download offer, and after settling the latest dialog is the
        // summary whose message is returned.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        Harness.settle(40)
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
    }

    /**
     * Unzips the written file into a map of part name to bytes, then lists the value of every cell
     * in each "Produse" row.
     */
    private fun sheet(bytes: ByteArray) = MicroPosImportExcel.Workbook(ZipInputStream(ByteArrayInputStream(bytes)).use { zip ->
        generateSequence { zip.nextEntry }.associate { it.name to zip.readBytes() }
    }).rows("Produse").map { row -> row.cells.values.map { it.value } }

    @Test fun theCatalogueAndTheEmptyTemplateAreSavedThroughThePicker() {
        val activity = articles()
        val (catalogue, template) = ByteArrayOutputStream() to ByteArrayOutputStream()
        val uri = Uri.parse("content://documents/catalog.xlsx")
        shadowOf(app.contentResolver).registerOutputStream(uri, catalogue)
        val picker = excel(activity, 1, uri)
        // Export asks to create a document with a suggested title and shows a toast once the file
        // is written.
        assertEquals(listOf(Intent.ACTION_CREATE_DOCUMENT, "Catalog-MicroPOS.xlsx"),
            listOf(picker.action, picker.getStringExtra(Intent.EXTRA_TITLE)))
        assertEquals(activity.getString(R.string.catalog_file_saved), ShadowToast.getTextOfLatestToast())
        val rows = sheet(catalogue.toByteArray())
        // The first row is exactly MicroPosImportExcel.columns, and each following row starts with
        // an article name.
        assertEquals(MicroPosImportExcel.columns, rows.first())
        assertEquals(listOf("Brânză", "Espresso", "Serviciu"), rows.drop(1).map { it[0] }.sorted())
        val blank = Uri.parse("content://documents/model.xlsx")
        shadowOf(app.contentResolver).registerOutputStream(blank, template)
        assertEquals("Model-MicroPOS.xlsx", excel(activity, 2, blank).getStringExtra(Intent.EXTRA_TITLE))
        // The template holds only the header row.
        assertEquals(listOf(MicroPosImportExcel.columns), sheet(template.toByteArray()))
    }

    @Test fun aNewFormatFileIsImportedAndItsImageLinksDownloaded() {
        CommonsHost.start()
        val link = CommonsHost.thumb("Orange juice glass.png", 64)
        // Prices are kept in hundredths, so 9.5 becomes 950 and 11 becomes 1100; Espresso is found
        // by its barcode and updated.
        val file = xlsx(listOf(listOf("Denumire", "Preț (lei)", "Grupă TVA", "Categorie", "UM", "Cod de bare", "Adresă imagine (HTTPS)"),
            listOf("Suc de portocale", "#9.5", "#1", "Băuturi", "buc", "5940000000222", link),
            listOf("Espresso", "#11", "#1", "Cafea", "buc", "5940000000017", "")))
        val activity = import(file)
        assertEquals(activity.getString(R.string.catalog_arg_products_imported, 2), ShadowToast.getTextOfLatestToast())
        // Brânză and Serviciu, absent from the file, are still in the store, so importing merges
        // into the catalogue rather than replacing it.
        assertEquals(setOf(listOf("Suc de portocale", 950L, 1, "Băuturi", "buc", "5940000000222"),
            listOf("Espresso", 1100L, 1, "Cafea", "buc", "5940000000017"),
            listOf("Brânză", 4500L, 2, "Lactate", "kg", ""), listOf("Serviciu", 0L, 1, "Servicii", "buc", "")), products())
        assertEquals(activity.getString(R.string.catalog_images_saved_arg_of_arg, 1, 1), downloadImages())
        assertNotNull(catalog.image(store.products().single { it.name == "Suc de portocale" }.id))
    }

    /** Two rows that swap their articles' images by hash each get the other's bytes. */
    @Test fun rowsThatSwapTwoImagesEachTakeTheOther() {
        // Each article first gets its own image bytes, and each import row then names the other
        // article's image by its hash.
        val (espresso, cheese) = listOf("Espresso", "Brânză").map { name -> catalog.article(store.products().single { it.name == name }) }
        catalog.saveArticle(espresso, "cup".toByteArray()); catalog.saveArticle(cheese, "wheel".toByteArray())
        import(xlsx(listOf(listOf("Denumire", "Preț (lei)", "Grupă TVA", "UM", "Cod de bare", "Imagine (SHA256)"),
            listOf("Espresso", "#10", "#1", "buc", "5940000000017", OnlineImportData.hash("wheel".toByteArray())),
            listOf("Brânză", "#45", "#2", "kg", "", OnlineImportData.hash("cup".toByteArray())))))
        // Each article ends up with the bytes the other one had.
        assertEquals(listOf("wheel", "cup"), listOf(espresso, cheese).map { String(catalog.image(it.product.id)!!) })
    }

    @Test fun anOldFormatFileIsImportedByBarcodeThenByNameAndCategory() {
        CommonsHost.start()
        // The first header cell comes from shared string 0, "Nume", so the header is read through
        // the shared strings.
        val activity = import(xlsx(listOf(
            listOf("s0", "Categorie", "Cod bare", "Unitate măsură", "Preț", "TVA", "Grupă fiscală", "Link imagine"),
            listOf("Espresso dublu", "Cafea", "5940000000017", "buc", "12,50", "", "#1"),
            listOf("Brânză", "Lactate", "", "bucată", "#47", "9%", "", CommonsHost.thumb("Cheese wheel.png", 64)),
            listOf("Apă", "Băuturi", "", "l", "#5", "#21", "#4")),
            shared = listOf("<t>Nume</t>")))
        assertEquals(activity.getString(R.string.catalog_arg_products_imported, 3), ShadowToast.getTextOfLatestToast())
        // Espresso is found by barcode and renamed with "12,50" giving 1250; Brânză, without a
        // barcode, is found by name and category, and "9%" puts it in VAT group 2.
        assertEquals(setOf(listOf("Espresso dublu", 1250L, 1, "Cafea", "buc", "5940000000017"),
            listOf("Brânză", 4700L, 2, "Lactate", "bucată", ""), listOf("Apă", 500L, 4, "Băuturi", "l", ""),
            listOf("Serviciu", 0L, 1, "Servicii", "buc", "")), products())
        // Apă's row pairs fiscal group 4 with TVA 21, and that pairing appears in the catalogue as
        // CatalogTax(4, 2100).
        assertEquals(CatalogTax(4, 2100), catalog.taxes().single { it.code == 4 })
        assertEquals(activity.getString(R.string.catalog_images_saved_arg_of_arg, 1, 1), downloadImages())
        assertNotNull(catalog.image(store.products().single { it.name == "Brânză" }.id))
    }

    /** The readers' checks: each failing file leaves the catalogue as it was. */
    @Test fun bothReadersRefuseFilesTheyCannotTrust() {
        val before = products()
        // Calls CatalogSpreadsheet.read on the store directly, without going through the screen,
        // and returns the error message.
        fun refused(rows: List<List<String>>, sheet: String = "Produse") = assertThrows(Exception::class.java) {
            CatalogSpreadsheet.read(store, ByteArrayInputStream(xlsx(rows, sheet = sheet)))
        }.message
        val old = listOf("Nume", "Categorie", "Cod bare", "Unitate măsură", "Preț", "TVA")
        assertEquals("Lipsește coloana tva", refused(listOf(old.dropLast(1))))
        assertEquals("Lipsește foaia Produse.", refused(listOf(old), sheet = "Foaie1"))
        // The second data row is refused as row 3 because of its three decimals, so reported
        // numbers are sheet rows with the header as row 1.
        assertEquals("Rândul 3: Introdu o valoare cu maximum două zecimale.", refused(listOf(old,
            listOf("Ceai", "Băuturi", "", "buc", "#6", "#9"), listOf("Lapte", "Lactate", "", "buc", "1,999", "#9"))))
        assertEquals("Rândul 2: Configurează mai întâi grupa fiscală pentru TVA 11.",
            refused(listOf(old, listOf("Ceai", "Băuturi", "", "buc", "#6", "#11"))))
        // A header plus 50,001 data rows is refused before any row is checked.
        assertEquals("Prea multe rânduri.", refused(listOf(old) + List(50_001) { listOf("x$it") }))
        val new = listOf("Denumire", "Preț (lei)", "Grupă TVA", "Cod de bare")
        assertEquals("Lipsește coloana Grupă TVA.", refused(listOf(new.filter { it != "Grupă TVA" })))
        assertEquals("Rândul 2: Grupa TVA nu are un corespondent sigur în catalogul local.",
            refused(listOf(new, listOf("Ceai", "#6", "#7", ""))))
        // A barcode stored as a number is refused.
        assertEquals("Rândul 2: Păstrează codurile și ID-urile ca text în Excel.",
            refused(listOf(new, listOf("Ceai", "#6", "#1", "#5.94E+12"))))
        // Both rows carry the same barcode, and the second one is refused.
        assertEquals("Rândul 3: Mai multe rânduri corespund aceluiași articol.", refused(listOf(new,
            listOf("Espresso", "#6", "#1", "5940000000017"), listOf("Espresso mare", "#7", "#1", "5940000000017"))))
        // "Grupa TVA" counts as a duplicate of "Grupă TVA".
        assertEquals("Coloane duplicate.", refused(listOf(new + "Grupa TVA")))
        assertEquals(before, products())
    }

    /** Cells: shared, inline and numeric values, references that skip columns, blank rows. */
    @Test fun cellsAreReadByTheirReferenceAndType() {
        // The sheet is asked for as "produse" in lower case and is still found under the name
        // "Produse".
        val rows = MicroPosImportExcel.Workbook(ZipInputStream(ByteArrayInputStream(xlsx(listOf(
            listOf("s1", "", "#19.5", "a &amp; b"), listOf("", "", "", ""), listOf("", "s0", "", "")),
            shared = listOf("<t>Unu</t>", "<r><t>D</t></r><r><t>oi</t></r>")))).use { zip ->
            generateSequence { zip.nextEntry }.associate { it.name to zip.readBytes() }
        }).rows("produse")
        // The blank second row is left out, so the row numbers are 1 and 3.
        assertEquals(listOf(1, 3), rows.map { it.number })
        // Columns are keyed by reference, so the gap stays at index 1; the rich-text runs "D" and
        // "oi" join into "Doi", and "&amp;" is decoded.
        assertEquals(mapOf(0 to MicroPosImportExcel.Cell("Doi"), 2 to MicroPosImportExcel.Cell("19.5", true),
            3 to MicroPosImportExcel.Cell("a & b")), rows[0].cells)
        assertEquals(mapOf(1 to MicroPosImportExcel.Cell("Unu")), rows[1].cells)
    }
}
