/*
 * Imports a product catalog from an .xlsx workbook and forwards export to MicroPosImportExcel.
 * read unzips only the workbook, relationship, shared-string and worksheet parts, then
 * workbookRows finds the sheet named "Produse" through workbook.xml and its relationship target
 * and flattens each non-blank row into a map from zero-based column to text. A first row
 * containing "denumire" hands the whole import to MicroPosImportExcelRead. Otherwise header names
 * become normalized keys, and each later row is matched to an existing article by barcode or by
 * name plus category, then saved inside one CatalogStore transaction.
 */
package ro.dorsaren.micropos

import android.util.Xml
import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.math.BigDecimal
import java.text.Normalizer
import java.util.zip.ZipInputStream
import org.xmlpull.v1.XmlPullParser

object CatalogSpreadsheet {

    fun write(store: Store, target: OutputStream, template: Boolean) =
        MicroPosImportExcel.write(store, target, template)

    /**
     * Namespace of the r:id attribute on sheet elements; it only resolves because xml turns on
     * namespace processing.
     */
    private const val rel =
        "http://schemas.openxmlformats.org/officeDocument/2006/relationships"

    /**
     * NFD splits accented letters into base letter plus combining mark, and the filter drops
     * marks, spaces and punctuation, so "Unitate măsură" becomes "unitatemasura" and "Cod bare"
     * becomes "codbare".
     */
    private fun normalize(s: String) =
        Normalizer.normalize(s, Normalizer.Form.NFD)
            .filter(Char::isLetterOrDigit)
            .lowercase()

    /**
     * Reads every entry but keeps only the wanted parts and worksheet XML, keyed by entry name;
     * macro projects, more than 300 entries, or a name repeating an already kept part are refused.
     */
    private fun archive(input: InputStream): Map<String, ByteArray> {
        val wanted = listOf(
            "xl/workbook.xml",
            "xl/_rels/workbook.xml.rels",
            "xl/sharedStrings.xml"
        )
        val result = linkedMapOf<String, ByteArray>()
        var files = 0
        var total = 0L
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        ZipInputStream(if (input is BufferedInputStream) input else BufferedInputStream(input)).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                val lower = entry.name.lowercase()
                if (lower.endsWith("vbaproject.bin") ||
                    ++files > 300 ||
                    entry.name in result
                ) throw IllegalArgumentException("Arhivă Excel neacceptată.")
                val keep = entry.name in wanted ||
                    (entry.name.startsWith("xl/worksheets/") && entry.name.endsWith(".xml"))
                // Skipped entries are still drained so their bytes count toward the size limit.
                val bytes = if (keep) ByteArrayOutputStream() else null
                while (true) {
                    val count = zip.read(buffer)
                    if (count < 0) break
                    total += count
                    // 33554432 is 32 × 1024 × 1024 decompressed bytes summed over all entries,
                    // matching the message.
                    if (total > 33554432) {
                        throw IllegalArgumentException("Fișierul Excel depășește 32 MB decomprimat.")
                    }
                    bytes?.write(buffer, 0, count)
                }
                bytes?.let { result[entry.name] = it.toByteArray() }
            }
        }
        return result
    }

    /** The workbook's shared strings, in order; none when the part is missing. */
    internal fun sharedStrings(parts: Map<String, ByteArray>): List<String> {
        // Each si resets the buffer and text is gathered only inside t elements, so rich-text runs
        // of one item join into one string; list positions are the indexes that t="s" cells refer
        // to.
        val shared = mutableListOf<String>()
        val value = StringBuilder()
        var text = false
        parts["xl/sharedStrings.xml"]?.let { bytes ->
            xml(bytes) { parser, event ->
                when (event) {
                    XmlPullParser.START_TAG -> when (parser.name) {
                        "si" -> value.setLength(0)
                        "t" -> text = true
                    }
                    XmlPullParser.END_TAG -> when (parser.name) {
                        "si" -> shared += value.toString()
                        "t" -> text = false
                    }
                    XmlPullParser.TEXT, XmlPullParser.CDSECT, XmlPullParser.ENTITY_REF ->
                        if (text) value.append(parser.text ?: "")
                }
            }
        }
        return shared
    }

    /**
     * Walks tokens with nextToken, so entity references and CDATA arrive as their own events,
     * which is why callers accept ENTITY_REF and CDSECT; visit sees every event before
     * END_DOCUMENT.
     */
    internal fun xml(bytes: ByteArray, visit: (XmlPullParser, Int) -> Unit) {
        Xml.newPullParser().apply {
            setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true)
            setInput(ByteArrayInputStream(bytes), null)
        }.let { parser ->
            var event = parser.eventType
            while (event != XmlPullParser.END_DOCUMENT) {
                // Any document carrying a DOCTYPE declaration is refused before its content
                // reaches visit.
                if (event == XmlPullParser.DOCDECL) {
                    throw IllegalArgumentException("Document XML neacceptat.")
                }
                visit(parser, event)
                event = parser.nextToken()
            }
        }
    }

    private fun workbookRows(parts: Map<String, ByteArray>): List<Map<Int, String>> {
        var sheetId: String? = null
        // Each matching sheet overwrites sheetId, so with several sheets named Produse in any
        // letter case the last one is used.
        xml(parts.getValue("xl/workbook.xml")) { parser, event ->
            if (event == XmlPullParser.START_TAG &&
                parser.name == "sheet" &&
                parser.getAttributeValue(null, "name").equals("Produse", true)
            ) sheetId = parser.getAttributeValue(rel, "id")
        }
        val rid = sheetId ?: throw IllegalArgumentException("Lipsește foaia Produse.")
        var target: String? = null
        xml(parts.getValue("xl/_rels/workbook.xml.rels")) { parser, event ->
            if (event == XmlPullParser.START_TAG &&
                parser.name == "Relationship" &&
                parser.getAttributeValue(null, "Id") == rid
            ) {
                // Targets are relative to xl/ unless absolute: "worksheets/sheet1.xml" and
                // "/xl/worksheets/sheet1.xml" both give "xl/worksheets/sheet1.xml"; a missing
                // Target throws.
                val path = parser.getAttributeValue(null, "Target")!!
                target = if (path.startsWith("/")) path.removePrefix("/") else "xl/$path"
            }
        }

        val shared = sharedStrings(parts)
        val value = StringBuilder()
        var text = false

        val rows = mutableListOf<Map<Int, String>>()
        var row = mutableMapOf<Int, String>()
        var column = -1
        var type = ""
        // Fails when no relationship matched or the target part was not kept by archive.
        xml(parts[target] ?: throw IllegalStateException("Foaia Produse este incompletă.")) { parser, event ->
            when (event) {
                XmlPullParser.START_TAG -> when (parser.name) {
                    "row" -> {
                        // Resetting column lets cells without an r attribute count from column 0
                        // in each row.
                        row = linkedMapOf()
                        column = -1
                    }
                    "c" -> {
                        value.setLength(0)
                        // Without r the cell takes the previous column plus one; with "AB3" the
                        // fold gives 1 × 26 + 2 = 28, so column 27.
                        val reference = parser.getAttributeValue(null, "r")
                        // Zero-based column index from the letters of the cell reference, e.g. "B7" -> 1
                        column = reference?.takeWhile(Char::isLetter)
                            ?.fold(0) { acc, char -> acc * 26 + (char.uppercaseChar() - 'A' + 1) }
                            ?.minus(1) ?: column + 1
                        // Only "s" is treated specially; other types keep their raw v or inline t
                        // text.
                        type = parser.getAttributeValue(null, "t").orEmpty()
                    }
                    "t", "v" -> text = true
                }
                XmlPullParser.END_TAG -> when (parser.name) {
                    "c" -> row[column] = value.toString().let {
                        if (type == "s") shared.getOrNull(it.toIntOrNull() ?: -1)
                            ?: throw IllegalStateException("Valoare Excel necunoscută.")
                        else it
                    }
                    "row" -> {
                        // Rows whose cells are all blank are dropped; the limit is checked before
                        // adding, so up to 50001 rows are kept.
                        if (row.values.any(String::isNotBlank)) {
                            require(rows.size <= 50000) { "Prea multe rânduri." }
                            rows += row
                        }
                    }
                    "t", "v" -> text = false
                }
                XmlPullParser.TEXT, XmlPullParser.CDSECT, XmlPullParser.ENTITY_REF ->
                    if (text) value.append(parser.text ?: "")
            }
        }
        return rows
    }

    /**
     * Returns the number of imported rows and records product id to image URL pairs in
     * requestedImages for the caller.
     */
    fun read(store: Store, input: InputStream, requestedImages: MutableMap<Long, String> = linkedMapOf()): Int {
        val data = archive(input)
        val rows = workbookRows(data)
        if (rows.firstOrNull()?.values?.any { normalize(it) == "denumire" } == true) {
            return MicroPosImportExcelRead.read(store, data, requestedImages)
        }
        val header = rows.firstOrNull() ?: throw IllegalStateException("Lipsește antetul.")
        // Maps normalized header to column index; empty names are ignored and names colliding
        // after normalization, such as "Preț" and "pret", are rejected.
        val columns = header.entries
            .map { normalize(it.value) to it.key }
            .filter { it.first.isNotEmpty() }
            .let {
                require(it.distinctBy(Pair<String, Int>::first).size == it.size) { "Coloane duplicate." }
                it.toMap()
            }
        listOf("nume", "categorie", "codbare", "unitatemasura", "pret", "tva").forEach {
            require(columns.containsKey(it)) { "Lipsește coloana $it" }
        }
        val catalog = CatalogStore(store)
        // An exception from any row propagates out of the transaction block.
        return catalog.transaction {
            // Kept in step with each save so later rows in the same file match articles created by
            // earlier rows.
            val existing = store.products().map(catalog::article).toMutableList()
            val imagesBefore = catalog.imageIds()
            var imported = 0
            rows.drop(1).forEachIndexed { index, values ->
                try {
                    // A missing column or cell reads as an empty string.
                    fun value(key: String) = columns[key]?.let(values::get).orEmpty().trim()
                    val name = value("nume")
                    val barcode = value("codbare")
                    // Rows with neither name nor barcode are skipped without being counted.
                    if (name.isBlank() && barcode.isBlank()) return@forEachIndexed
                    val category = value("categorie")
                    // A barcode match wins; only then is a case-insensitive name plus category
                    // match tried.
                    var current = existing.firstOrNull {
                        barcode.isNotBlank() && it.barcode == barcode
                    }
                    current = current ?: existing.firstOrNull {
                        it.product.name.equals(name, true) &&
                            it.product.category.equals(category, true)
                    }
                    // Category may be blank only with a grupafiscala column or when the matched
                    // product already has a blank category.
                    require(category.isNotBlank() ||
                        columns.containsKey("grupafiscala") ||
                        current?.product?.category?.isBlank() == true) { "Lipsește categoria." }
                    val unitEntry = value("unitatemasura")
                    // An unknown unit name is created through saveUnit before use.
                    val unit = catalog.units().firstOrNull { it.equals(unitEntry, true) }
                        ?: unitEntry.also { catalog.saveUnit(null, it) }
                    val taxes = catalog.taxes()
                    // "19%" is trimmed to "19" before conversion; an empty TVA cell leaves rate
                    // null.
                    val rate = value("tva").trimEnd('%').trim().takeIf(String::isNotEmpty)?.let {
                        decimalValue(it).toInt()
                    }
                    // A numeric grupafiscala is passed with the rate to ensureTax; otherwise the
                    // first tax with exactly this rate is used, and with neither the row fails.
                    val taxCode = (value("grupafiscala").toIntOrNull()?.let {
                        catalog.ensureTax(it, rate)
                    } ?: taxes.firstOrNull { rate != null && it.rate == rate }
                        ?: throw IllegalStateException(
                            "Configurează mai întâi grupa fiscală pentru TVA ${value("tva")}."
                        )).code
                    // "12,50" becomes 12.5 with scale 1 and passes; the cap 999999999 at scale 2
                    // is 9999999.99, and a blank price throws NumberFormatException.
                    val priceValue = BigDecimal(value("pret").replace(',', '.')).stripTrailingZeros()
                    require(priceValue.scale() <= 2 &&
                        priceValue.signum() >= 0 &&
                        priceValue <= BigDecimal.valueOf(999999999L, 2)
                    ) { "Introdu o valoare cu maximum două zecimale." }
                    // Price is stored in hundredths, so 12.5 becomes 1250.
                    val price = priceValue.movePointRight(2).longValueExact()
                    // New articles start with id 0 and are given an id by saveArticle.
                    val article = current ?: Article(Product(0, "", 0, taxCode, category))
                    val product = article.product.copy(
                        name = name,
                        price = price,
                        vat = taxCode,
                        category = category
                    )
                    // SKU and description are overwritten only when their columns exist; a zero
                    // price marks the article variable, and the flag is never cleared here.
                    val updated = article.copy(
                        product = product,
                        sku = if (columns.containsKey("sku")) value("sku") else article.sku,
                        barcode = barcode,
                        description = if (columns.containsKey("descriere")) value("descriere") else article.description,
                        unit = unit,
                        variable = article.variable || price == 0L,
                        imageUrl = listOf("linkimagine", "urlimagine", "imagineurl")
                            .firstOrNull(columns::containsKey)?.let(::value) ?: article.imageUrl
                    )
                    val id = catalog.saveArticle(updated)
                    // An image is requested when the URL is non-blank and the id is new or the URL
                    // differs from the matched article's.
                    if (updated.imageUrl.isNotBlank() && (id !in imagesBefore || current?.imageUrl != updated.imageUrl)) {
                        requestedImages[id] = updated.imageUrl
                    }
                    // The stored copy replaces the old one so matching for later rows sees the new
                    // id and values.
                    current?.let { existing.remove(it) }
                    existing += updated.copy(product = product.copy(id = id))
                    imported++
                } catch (e: Exception) {
                    // index 0 is the first data row, reported as row 2 after the header; blank
                    // rows dropped earlier shift this from the sheet's own row numbers.
                    throw IllegalArgumentException(
                        "Rândul ${index + 2}: ${e.message ?: "Date invalide."}",
                        e
                    )
                }
            }
            imported
        }
    }
}
