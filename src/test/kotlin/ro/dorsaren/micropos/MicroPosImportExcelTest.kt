/*
 * Round-trips the catalogue through the Excel workbook. Products are saved through CatalogStore,
 * and MicroPosImportExcel.write turns them into bytes in memory. The catalogue is then emptied,
 * and CatalogSpreadsheet.read imports those bytes again. Products are compared only by the fields
 * a workbook carries, so ids and order may change between export and import.
 */
package ro.dorsaren.micropos

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The catalogue workbook, written by MicroPosImportExcel and read back the way a picked .xlsx is. */
@RunWith(RobolectricTestRunner::class)
class MicroPosImportExcelTest {
    /**
     * CatalogStore wraps this same store, so articles saved through catalog show up in
     * store.products.
     */
    private val store = (RuntimeEnvironment.getApplication() as PosApp).store
    private val catalog = CatalogStore(store)

    /** What a product keeps through the workbook: name, price, tax, category, unit and barcode. */
    private fun products() = store.products(true).map {
        val article = catalog.article(it)
        listOf(it.name, it.price, it.vat, it.category, article.unit, article.barcode)
    }.toSet()

    /**
     * The bytes stay in memory, so the same workbook can be unzipped for inspection and also fed
     * to read.
     */
    private fun workbook(template: Boolean) =
        ByteArrayOutputStream().also { MicroPosImportExcel.write(store, it, template) }.toByteArray()

    /** Clears the catalogue, then imports the workbook through CatalogSpreadsheet.read. */
    private fun reimport(bytes: ByteArray): Int {
        // Every product is deleted first, so read's count and the products() that follow reflect
        // only what the workbook held.
        store.products(true).forEach { catalog.deleteProduct(it.id) }
        return CatalogSpreadsheet.read(store, ByteArrayInputStream(bytes))
    }

    @Test
    fun anExportedCatalogueReadsBackWithTheSameProductsAndPrices() {
        catalog.saveTax(null, CatalogTax(2, 900))
        // One product carries a barcode and the other a unit, so both of those columns are
        // covered.
        catalog.saveArticle(Article(Product(0, "Cafea boabe", 4599, 1, "Cafea"), barcode = "5940000000017"))
        catalog.saveArticle(Article(Product(0, "Zahăr", 399, 2, "Alimente"), unit = "kg"))
        // This is captured before the export, so it holds the products as the store keeps them,
        // with any defaults filled in.
        val expected = products()
        val bytes = workbook(template = false)
        assertEquals(expected.size, reimport(bytes))
        assertEquals(expected, products())
    }

    @Test
    fun theTemplateReadsBackWithTheHeadersAndNoProducts() {
        catalog.saveArticle(Article(Product(0, "Cafea boabe", 4599, 1, "Cafea")))
        val bytes = workbook(template = true)
        // single() fails if the template's product sheet has anything beyond the header row, and
        // its cell values must follow MicroPosImportExcel.columns in order.
        val headers = MicroPosImportExcel.Workbook(unzip(bytes)).rows("Produse").single()
        assertEquals(MicroPosImportExcel.columns, headers.cells.values.map { it.value })
        // The template imports nothing, even though a product existed when it was written.
        assertEquals(0, reimport(bytes))
        assertEquals(emptySet<List<Any>>(), products())
    }

    /**
     * zip.nextEntry returns null at the end, which ends the sequence, and readBytes reads the rest
     * of the current entry. Workbook takes the resulting map from entry name to bytes.
     */
    private fun unzip(bytes: ByteArray) = java.util.zip.ZipInputStream(ByteArrayInputStream(bytes)).use { zip ->
        generateSequence { zip.nextEntry }.associate { it.name to zip.readBytes() }
    }
}
