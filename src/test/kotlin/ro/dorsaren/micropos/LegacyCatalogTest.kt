/*
 * Checks that PosApp imports a catalogue from the SQLite file at LegacyCatalog.source when it
 * starts, in two table layouts, and only once. Each test writes that file from the shared fixtures
 * and reruns app.onCreate, waiting for the import. It then reads the products back through
 * CatalogStore as one tuple per product and compares the toast that was shown. The fixtures refer
 * to one another by Oid in lower case (the category "C1" is referenced as "c1"). One product
 * points at a tax that does not exist, so the count of articles left out can be checked.
 */
package ro.dorsaren.micropos

import android.database.sqlite.SQLiteDatabase
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import ro.dorsaren.fiscalnet.standin.FiscalNetStandIn

/** The MAUI catalogue (micropos.db3 in the app's files), imported once as PosApp starts. */
@RunWith(RobolectricTestRunner::class)
class LegacyCatalogTest {
    /**
     * A getter, so every use reads the application Robolectric currently holds.
     */
    private val app get() = Harness.app
    private val file get() = LegacyCatalog.source(app)

    @After fun tearDown() = FiscalNetStandIn.stop()

    private fun json(vararg pairs: Pair<String, Any>) = JSONObject(pairs.toMap())
    private val categories = listOf(json("Oid" to "C1", "Name" to "Băuturi", "FiscalDeviceIndex" to 2),
        json("Oid" to "C2", "Name" to "Răcoritoare", "BaseCategoryOid" to "c1"))
    private val taxes = listOf(json("Oid" to "T1", "Index" to 1, "Rate" to "19"),
        json("Oid" to "T3", "Index" to 3, "Rate" to "5"))
    private val units = listOf(json("Oid" to "U1", "Name" to "sticlă"))
    private val products = listOf(
        json("Oid" to "P1", "Name" to "Limonadă", "SalePrice" to "12.5", "SaleTaxRateId" to "t1",
            "CategoryId" to "c2", "MainUnitOfMeasureId" to "u1", "Barcode" to "5940000000123", "Sku" to "LIM"),
        json("Oid" to "P2", "Name" to "Pâine", "SalePrice" to "4", "SaleTaxRateId" to "t3"),
        // No such tax: the article is left out and counted.
        json("Oid" to "P3", "Name" to "Fără TVA", "SalePrice" to "1", "SaleTaxRateId" to "t9"))

    private fun database(build: SQLiteDatabase.() -> Unit) {
        // Deleting first means no tables from an earlier layout remain; use closes the database so
        // the app can open the file.
        file.delete()
        SQLiteDatabase.openOrCreateDatabase(file, null).use(build)
    }

    /** The newer layout: one StorageEnvelope row of JSON per collection. */
    private fun envelope() = database {
        execSQL("CREATE TABLE StorageEnvelope(Key TEXT PRIMARY KEY, JsonPayload TEXT)")
        // Each collection is stored under its key prefixed with "state/" as a single JSON array.
        mapOf("categories" to categories, "tax-rates" to taxes, "units-of-measure" to units, "products" to products)
            .forEach { (key, rows) -> execSQL("INSERT INTO StorageEnvelope VALUES(?,?)", arrayOf("state/$key", JSONArray(rows).toString())) }
    }

    /** The older layout: products in BigTable, the rest in LiteTable, by object type. */
    private fun liteAndBig() = database {
        execSQL("CREATE TABLE LiteTable(ObjectType INTEGER, ObjectSource TEXT)")
        execSQL("CREATE TABLE BigTable(ObjectType INTEGER, ObjectSource TEXT)")
        // Categories, taxes and units are told apart in LiteTable only by their ObjectType;
        // products go to BigTable with type 2.
        mapOf(3 to categories, 8 to taxes, 7 to units).forEach { (type, rows) ->
            rows.forEach { execSQL("INSERT INTO LiteTable VALUES(?,?)", arrayOf(type, it.toString())) }
        }
        products.forEach { execSQL("INSERT INTO BigTable VALUES(?,?)", arrayOf(2, it.toString())) }
    }

    /** PosApp starting again, as the launcher starts it, and its import finishing. */
    private fun restart() {
        // Calls onCreate directly, blocks until the startup import finishes, then settles so its
        // toast is posted.
        app.onCreate(); app.awaitStartupCatalog(); Harness.settle()
    }

    private fun imported() = CatalogStore(app.store).let { catalog ->
        app.store.products().filter { it.name in setOf("Limonadă", "Pâine", "Fără TVA") }.map {
            val article = catalog.article(it)
            listOf(it.name, it.price, it.vat, it.category, article.unit, article.barcode, article.sku)
        }.toSet()
    }

    /**
     * Prices "12.5" and "4" become 1250 and 400; Pâine has no category or unit, so it gets "" and
     * "buc"; Fără TVA is absent.
     */
    private val expected = setOf(listOf("Limonadă", 1250L, 1, "Răcoritoare", "sticlă", "5940000000123", "LIM"),
        listOf("Pâine", 400L, 3, "", "buc", "", ""))

    private fun checkImported() {
        assertEquals(expected, imported())
        // The result toast takes 2, 0 and 1; 2 matches the two imported articles and 1 the article
        // left out.
        assertEquals(PosLanguage.context(app).getString(R.string.backup_import_result, 2, 0, 1), ShadowToast.getTextOfLatestToast())
        val catalog = CatalogStore(app.store)
        // Rates "19" and "5" become 1900 and 500; tax code 2 is left out of the comparison.
        assertEquals(setOf(CatalogTax(1, 1900), CatalogTax(3, 500)), catalog.taxes().filter { it.code != 2 }.toSet())
        // The department comes from FiscalDeviceIndex 2.
        assertEquals(2, catalog.categories().single { it.name == "Băuturi" }.department)
    }

    @Test fun theEnvelopeLayoutIsImportedOnceAtStart() {
        Harness.fiscalNet()
        envelope()
        restart()
        checkImported()
        ShadowToast.reset()
        restart()
        // Starting again leaves the same set, with no duplicates, and shows no toast, so the file
        // is not imported twice.
        assertEquals(expected, imported())
        assertEquals(null, ShadowToast.getTextOfLatestToast())
    }

    @Test fun theLiteAndBigTableLayoutIsImportedAtStartAfterAFailedTry() {
        Harness.fiscalNet()
        // A file with neither layout makes the import fail, with a toast and no products.
        database { execSQL("CREATE TABLE Other(x)") }
        restart()
        assertEquals(PosLanguage.context(app).getString(R.string.backup_startup_import_failed), ShadowToast.getTextOfLatestToast())
        assertEquals(emptySet<List<Any>>(), imported())
        liteAndBig()
        // The failed try does not block a later one: the same file, rebuilt in the older layout,
        // is imported on the next start.
        restart()
        checkImported()
    }
}
