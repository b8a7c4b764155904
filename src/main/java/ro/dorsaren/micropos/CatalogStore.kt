/*
 * Holds the catalog's SQLite schema with its reads and writes, plus helpers that turn thousandths
 * quantities and hundredths prices into line values and text. CatalogStore wraps a Store and
 * fetches its writable database on each access. Each save or delete runs inside transaction, which
 * by default first calls store.requireLocalCatalog; any failing require throws before the commit
 * mark, so the whole change rolls back. Saves validate input, write rows, and carry renames into
 * products or catalog_articles in the same transaction. The companion's install creates the
 * catalog tables and rebuilds lines with quantities in thousandths, and installVisibility adds
 * display columns to articles.
 */
package ro.dorsaren.micropos

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import java.math.BigDecimal
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/* Numele implicite ale modurilor de plata, dupa cod, cu textul tradus. */
private val defaultTenderNames = mapOf(
    1 to ("Numerar" to R.string.report_cash),
    2 to ("Card" to R.string.report_card),
    3 to ("Credit" to R.string.tender_credit),
    4 to ("Tichete de masă" to R.string.tender_meal),
    5 to ("Tichete valorice" to R.string.tender_value),
    6 to ("Voucher" to R.string.tender_voucher),
    7 to ("Plată modernă" to R.string.tender_modern),
    8 to ("Avans numerar" to R.string.tender_advance),
    9 to ("Alte metode" to R.string.tender_other),
)

/* Un nume implicit neschimbat se afiseaza tradus; altfel ramane cel dat. */
fun tenderLabel(code: Int, name: String, text: (Int) -> String): String {
    // A code missing from the map, or a default name the user has changed, keeps the given name
    // unchanged.
    val known = defaultTenderNames[code]
    return if (known != null && name == known.first) text(known.second) else name
}

/* Cantitatile sunt pastrate in miimi. */
fun milliText(milli: Int): String =
    BigDecimal.valueOf(milli.toLong(), 3).stripTrailingZeros().toPlainString().replace('.', ',')

/**
 * Accepts up to 4 integer digits and 3 decimals after a comma or dot: "1,5" gives 1500. Signs,
 * five integer digits and a fourth decimal return null instead of throwing.
 */
fun parseMilli(s: String): Int? = runCatching {
    require(s.trim().matches(Regex("[0-9]{1,4}([.,][0-9]{1,3})?")))
    val milli = BigDecimal(s.trim().replace(',', '.')).movePointRight(3).intValueExact()
    // Zero is rejected, so any returned quantity lies in 1..9,999,999.
    require(milli in 1..9_999_999)
    milli
}.getOrNull()

/* Pret unitar inmultit cu cantitatea in miimi, rotunjit. */
fun lineValue(price: Long, milli: Int): Long = (Math.multiplyExact(price, milli.toLong()) + 500) / 1000

/**
 * Formats through milliText, which drops trailing zeros: 1500 reads 1,5 and 2000 reads 2.
 */
fun Line.quantityText(): String = milliText(milli)

/**
 * The JvmName gives this plain-function form a JVM name distinct from the extension of the same
 * name and parameter.
 */
@JvmName("quantityTextOf")
fun quantityText(line: Line) = line.quantityText()

/**
 * Joins the names of choices that fiscalChild rejects, meaning those with no product or a zero
 * price. The literal "[]" returns an empty caption without parsing.
 */
fun Line.selectionCaption(): String {
    if (product.attributes == "[]") return ""
    return CatalogCart.choices(product.attributes)
        .filter { !CatalogPricing.fiscalChild(it) }
        .joinToString(" · ") { it.name }
}

/**
 * Undiscounted value: price 1250 at 1500 thousandths gives (1,875,000 + 500) / 1000 = 1875.
 */
fun Line.gross(): Long = lineValue(product.price, milli)

/**
 * Applies the line's own discount to gross through LineDiscount.net.
 */
fun Line.amount(): Long = discount.net(gross())

@JvmName("amountOf")
fun amount(line: Line) = line.amount()

/* Baza reducerii pe bon: liniile care nu sunt excluse. */
fun discountBase(lines: List<Line>): Long = lines.filter { !it.product.excluded }.sumOf { it.amount() }

/**
 * A receipt discount with value 0 reduces nothing and skips options.reduction. Otherwise it works
 * on the non-excluded base.
 */
fun reduction(options: ReceiptOptions, lines: List<Line>): Long =
    if (options.value == 0L) 0L else options.reduction(discountBase(lines))

/**
 * Subtracts the receipt reduction, which only non-excluded lines feed, from total(lines).
 */
fun net(options: ReceiptOptions, lines: List<Line>): Long = total(lines) - reduction(options, lines)

/**
 * Each public save and delete runs through transaction, so a failed check leaves no partial
 * writes.
 */
internal class CatalogStore(private val store: Store) {
    // This is a getter, not a stored value: each use asks the store for its writable database.
    private val db get() = store.writableDatabase

    // Booleans become 1 or 0. Any value type not listed throws.
    private fun values(vararg items: Pair<String, Any?>) = ContentValues().apply {
        items.forEach { (key, value) ->
            when (value) {
                null -> putNull(key)
                is String -> put(key, value)
                is Int -> put(key, value)
                is Long -> put(key, value)
                is Boolean -> put(key, if (value) 1 else 0)
                is ByteArray -> put(key, value)
                else -> error("Tip de câmp necunoscut")
            }
        }
    }

    // With localEdit false the requireLocalCatalog check is skipped, as saveDownloadedImage does.
    // A nested call, such as saveTax from ensureTax, opens an inner transaction; on Android the
    // outer one commits only if every inner one was marked successful.
    internal fun <T> transaction(localEdit: Boolean = true, block: () -> T): T {
        db.beginTransaction()
        try {
            // The check runs inside the open transaction, so if it throws, the transaction ends
            // without a commit.
            if (localEdit) store.requireLocalCatalog()
            val value = block()
            db.setTransactionSuccessful()
            return value
        } finally {
            db.endTransaction()
        }
    }

    // Reads every row through read and closes the cursor even when read throws.
    private fun <T> rows(
        sql: String,
        args: Array<String>,
        read: Cursor.() -> T
    ) = db.rawQuery(sql, args).use { cursor ->
        buildList {
            while (cursor.moveToNext()) add(read(cursor))
        }
    }

    fun visibleProducts() = store.visibleCatalogProducts()

    // Product ids of articles that are active, visible and marked favorite.
    fun favorites() = rows(
        """SELECT product FROM catalog_articles
            WHERE catalogActive=1 AND visible=1 AND favorite=1""",
        emptyArray()
    ) { getLong(0) }.toSet()

    // Lists only active categories unless includeArchived is set, in which case active ones come
    // first. Names sort case-insensitively.
    fun categories(includeArchived: Boolean = false) = rows(
        """SELECT id,name,parent,department FROM catalog_categories
            ${if (includeArchived) "" else "WHERE catalogActive=1"}
            ORDER BY catalogActive DESC,name COLLATE NOCASE""",
        emptyArray()
    ) {
        CatalogCategory(getLong(0), getString(1), getLong(2), getInt(3))
    }

    fun units() = rows(
        "SELECT name FROM catalog_units WHERE catalogActive=1 ORDER BY name",
        emptyArray()
    ) { getString(0) }

    fun taxes() = rows(
        "SELECT code,rate FROM catalog_taxes WHERE catalogActive=1 ORDER BY code",
        emptyArray()
    ) {
        // A null rate stays null in CatalogTax, meaning the group has no known rate yet.
        CatalogTax(getInt(0), if (isNull(1)) null else getInt(1))
    }

    // Mappings "1", "2" and "3" sort by their number, and an empty mapping sorts as 4 after them.
    // Ties sort by code.
    fun paymentTypes() = rows(
        """SELECT code,name,mapping,enabled,protocol FROM catalog_tenders
            WHERE catalogActive=1
            ORDER BY CASE WHEN mapping='' THEN 4 ELSE CAST(mapping AS INTEGER) END,code""",
        emptyArray()
    ) {
        CatalogTender(getInt(0), getString(1), getString(2), getInt(3) == 1, getInt(4) == 1)
    }

    // Options are stored as a JSON array. When a field is missing, enabled defaults to true,
    // productId to 0 and syncPrice to false.
    fun groups(includeArchived: Boolean = false) = rows(
        """SELECT id,name,minCount,maxCount,options FROM catalog_groups
            ${if (includeArchived) "" else "WHERE catalogActive=1"} ORDER BY name""",
        emptyArray()
    ) {
        // Each options value must be a valid JSON array, or JSONArray throws.
        val array = JSONArray(getString(4))
        CatalogGroup(
            getLong(0), getString(1), getInt(2), getInt(3),
            (0 until array.length()).map { index ->
                array.getJSONObject(index).run {
                    CatalogOption(
                        getString("name"), getLong("price"), optBoolean("enabled", true),
                        optLong("productId"), optBoolean("syncPrice")
                    )
                }
            }
        )
    }

    // Archived groups are included when store.activeProduct is false for the article's product.
    // Only groups whose id appears in article.groups are kept.
    fun saleGroups(article: Article) = groups(!store.activeProduct(article.product.id))
        .filter { it.id in article.groups }
        .map { group ->
            group.copy(
                options = group.options.map { option ->
                    // Price-synced options take the linked product's price, or are disabled if it is gone
                    if (!option.syncPrice || option.productId == 0L) option
                    else store.product(option.productId)?.let { product ->
                        option.copy(price = product.price)
                    } ?: option.copy(enabled = false)
                }
            )
        }

    // Allows only two levels: a parent must exist, be top-level and not be the category itself.
    fun saveCategory(category: CatalogCategory) = transaction {
        // The name must pass printable and the department must lie in 0..99.
        require(printable(category.name) && category.department in 0..99) {
            "Verifică denumirea și departamentul (0–99)."
        }
        val all = categories()
        require(
            category.parent == 0L ||
                all.any { it.id == category.parent && it.parent == 0L && it.id != category.id }
        ) { "Selectează o categorie principală." }
        // An existing category that has children cannot be moved under another.
        if (category.parent != 0L && category.id != 0L) {
            require(all.none { it.parent == category.id }) { "Categoria conține subcategorii." }
        }
        val values = values(
            "name" to category.name,
            "parent" to category.parent,
            "department" to category.department
        )
        // A new name that matches an existing one in any case throws SQLiteConstraintException
        // from the unique NOCASE column.
        if (category.id == 0L) db.insertOrThrow("catalog_categories", null, values)
        else {
            // previous comes from the list read before the update. Products store the category
            // name, so the rename is carried to them, matched case-insensitively.
            val previous = all.first { it.id == category.id }
            db.update("catalog_categories", values, "id=?", arrayOf(category.id.toString()))
            db.execSQL(
                "UPDATE products SET category=? WHERE category=? COLLATE NOCASE",
                arrayOf(category.name, previous.name)
            )
        }
    }

    // old null inserts a new unit. Otherwise the unit is renamed, along with every article that
    // uses it.
    fun saveUnit(old: String?, name: String) = transaction {
        require(printable(name) && name.length <= 12) {
            "Unitatea trebuie să aibă între 1 și 12 caractere."
        }
        if (old == null) db.insertOrThrow("catalog_units", null, values("name" to name))
        else {
            // The default unit buc can only be saved under the same name.
            require(old != "buc" || old == name) {
                "Unitatea implicită buc este folosită în catalog."
            }
            db.update("catalog_units", values("name" to name), "name=?", arrayOf(old))
            db.execSQL("UPDATE catalog_articles SET unit=? WHERE unit=?", arrayOf(name, old))
        }
    }

    // Registers the VAT group when missing and returns it with the best known rate. A known rate
    // fills in a stored null rate, while two different known rates fail. Examples: stored (2,
    // null) with rate 900 saves (2, 900); stored (2, 1900) with rate null returns (2, 1900).
    fun ensureTax(code: Int, rate: Int?) = transaction {
        require(code in 1..8 && (rate == null || rate in 0..10_000)) {
            "Grupa sau cota TVA este invalidă."
        }
        val previous = taxes().firstOrNull { it.code == code }
        require(previous == null || previous.rate == null || rate == null || previous.rate == rate) {
            "Cota TVA diferă de grupa fiscală."
        }
        when {
            previous == null -> db.insertOrThrow(
                "catalog_taxes",
                null,
                values("code" to code, "rate" to rate)
            )

            // Calls saveTax with old equal to code, which also rewrites products.vat to the same
            // code.
            previous.rate == null && rate != null -> saveTax(code, CatalogTax(code, rate))
        }
        CatalogTax(code, rate ?: previous?.rate)
    }

    // tax.rate in 0..10_000 is false for a null rate, so this save always requires a rate.
    fun saveTax(old: Int?, tax: CatalogTax) = transaction {
        require(tax.code in 1..8 && tax.rate in 0..10_000) {
            "Grupa trebuie să fie 1–8, procentul 0–100."
        }
        val values = values("code" to tax.code, "rate" to tax.rate)
        if (old == null) db.insertOrThrow("catalog_taxes", null, values)
        else {
            db.update("catalog_taxes", values, "code=?", arrayOf(old.toString()))
            // Changing the code moves every product in the old VAT group to the new one.
            db.execSQL("UPDATE products SET vat=? WHERE vat=?", arrayOf(tax.code, old))
        }
    }

    // Codes must lie in 1..9 and the mapping must be "1", "2", "3" or empty.
    fun saveTender(old: Int?, tender: CatalogTender) = transaction {
        require(tender.code in 1..9 && printable(tender.name) && tender.mapping in setOf("1", "2", "3", "")) {
            "Verifică indexul (1–9), numele și poziția."
        }
        // Existing codes 1 and 2 cannot be renumbered.
        require(old == null || old !in 1..2 || tender.code == old) {
            "Indicii pentru numerar și card sunt fixați de FiscalNet."
        }
        // Mapping positions are exclusive. Taking 1, 2 or 3 first clears that position from any
        // other tender.
        if (tender.mapping.isNotEmpty()) db.execSQL(
            "UPDATE catalog_tenders SET mapping='' WHERE mapping=?",
            arrayOf(tender.mapping)
        )
        val values = values(
            "code" to tender.code,
            "name" to tender.name,
            "mapping" to tender.mapping,
            "enabled" to tender.enabled,
            "protocol" to tender.protocol
        )
        if (old == null) db.insertOrThrow("catalog_tenders", null, values)
        else db.update("catalog_tenders", values, "code=?", arrayOf(old.toString()))
        // Checked after the write, so a change that leaves no tender enabled with protocol off
        // rolls back.
        require(paymentTypes().any { it.enabled && !it.protocol }) {
            "Este necesară o metodă fiscală disponibilă."
        }
    }

    // max must be positive and no larger than the number of options. min must not exceed max or
    // the count of enabled options.
    fun saveGroup(group: CatalogGroup) = transaction {
        require(
            printable(group.name) && group.max > 0 && group.min in 0..group.max &&
                group.max <= group.options.size &&
                group.min <= group.options.count { it.enabled }
        ) { "Verifică opțiunile și limitele de selecție." }
        // An option without a product needs a non-negative price and no price sync. An option with
        // a product must point at an existing product. Names must be unique ignoring case.
        require(
            group.options.all { option ->
                printable(option.name) && option.price in -999_999_999..999_999_999 &&
                    ((option.productId == 0L && option.price >= 0 && !option.syncPrice) ||
                        (option.productId != 0L && store.product(option.productId) != null))
            } && group.options.distinctBy { it.name.lowercase(Locale.ROOT) }.size == group.options.size
        ) { "Verifică numele și prețurile opțiunilor." }
        // Serialised into the same JSON shape that groups() parses.
        val options = JSONArray().apply {
            group.options.forEach { option ->
                put(
                    JSONObject()
                        .put("name", option.name)
                        .put("price", option.price)
                        .put("enabled", option.enabled)
                        .put("productId", option.productId)
                        .put("syncPrice", option.syncPrice)
                )
            }
        }
        val values = values(
            "name" to group.name,
            "minCount" to group.min,
            "maxCount" to group.max,
            "options" to options.toString()
        )
        // Id 0 inserts a new group. A name that duplicates another group's in any case throws a
        // constraint error.
        if (group.id == 0L) db.insertOrThrow("catalog_groups", null, values)
        else db.update("catalog_groups", values, "id=?", arrayOf(group.id.toString()))
    }

    // Falls back to Article(product) when the product has no catalog row. groupsJson holds a JSON
    // array of group ids.
    fun article(product: Product) = rows(
        """SELECT sku,barcode,description,unit,variable,weighted,packaging,packId,factor,groupsJson,
            imageUrl,visible,favorite,position,noDiscount
            FROM catalog_articles WHERE product=?""",
        arrayOf(product.id.toString())
    ) {
        val groups = JSONArray(getString(9))
        Article(
            product, getString(0), getString(1), getString(2), getString(3),
            getInt(4) == 1, getInt(5) == 1, getInt(6) == 1, getLong(7), getInt(8),
            (0 until groups.length()).map { groups.getLong(it) }, getString(10),
            getInt(11) != 0, getInt(12) != 0, getInt(13), getInt(14) != 0
        )
    }.firstOrNull() ?: Article(product)

    // Maps each active article's product id to its non-empty sku and barcode. An article with
    // neither maps to an empty list.
    fun codes() = rows(
        "SELECT product,sku,barcode FROM catalog_articles WHERE catalogActive=1",
        emptyArray()
    ) { getLong(0) to listOf(getString(1), getString(2)).filter(String::isNotEmpty) }.toMap()

    fun image(id: Long) = rows(
        "SELECT image FROM catalog_images WHERE product=?",
        arrayOf(id.toString())
    ) { getBlob(0) }.firstOrNull()

    // Skips the local-catalog check. The bytes are stored only if the article still points at url;
    // the result is false when the url changed, the article is gone, or the insert fails.
    fun saveDownloadedImage(id: Long, url: String, bytes: ByteArray) = transaction(false) {
        val active = rows(
            "SELECT imageUrl FROM catalog_articles WHERE product=?",
            arrayOf(id.toString())
        ) { getString(0) }.singleOrNull() == url
        active && db.insertWithOnConflict(
            "catalog_images",
            null,
            values("product" to id, "image" to bytes),
            SQLiteDatabase.CONFLICT_REPLACE
        ) != -1L
    }

    fun imageIds() = rows(
        "SELECT product FROM catalog_images",
        emptyArray()
    ) { getLong(0) }.toSet()

    // Maps each active product with a non-empty image url to that url.
    fun imageLinks() = rows(
        "SELECT product,imageUrl FROM catalog_articles WHERE catalogActive=1 AND imageUrl!=''",
        emptyArray()
    ) { getLong(0) to getString(1) }.toMap()

    // Validates, writes the products row, then replaces the catalog_articles row and returns the
    // product id.
    fun saveArticle(
        article: Article,
        image: ByteArray? = null,
        clearImage: Boolean = false
    ) = transaction {
        val product = article.product
        // Variable-price articles may have price 0; all others need a positive price.
        require(
            printable(product.name) &&
                (if (article.variable) product.price >= 0 else product.price > 0) &&
                product.price in 0..999_999_999 && product.vat in 1..8
        ) { "Verifică denumirea, prețul și grupa TVA." }
        val sku = article.sku.trim()
        val barcode = article.barcode.trim()
        // Codes are unique across articles ignoring case. Each non-empty sku or barcode is checked
        // against both columns of other products, so one article's barcode cannot equal another's
        // sku.
        require(
            listOf(sku, barcode).filter(String::isNotEmpty).all { code ->
                rows(
                    """SELECT 1 FROM catalog_articles
            WHERE product<>? AND (sku=? COLLATE NOCASE OR barcode=? COLLATE NOCASE) LIMIT 1""",
                    arrayOf(product.id.toString(), code, code)
                ) { 1 }.isEmpty()
            }
        ) {
            "Codul este folosit de alt articol."
        }
        require(article.position >= 0) { "Poziția trebuie să fie un număr pozitiv sau zero." }
        require(
            article.unit in units() &&
                taxes().any { it.code == product.vat }
        ) { "Alege unitatea și grupa TVA din catalog." }
        // factor must lie in 1..9,999,999. A package link must point at a different product whose
        // article is marked packaging, and a packaging article cannot link to a package itself.
        val validPack = article.factor in 1..9_999_999 &&
            (article.packageId == 0L ||
                (article.packageId != product.id && !article.packaging &&
                    rows(
                        "SELECT packaging FROM catalog_articles WHERE product=?",
                        arrayOf(article.packageId.toString())
                    ) { getInt(0) }.singleOrNull() == 1))
        require(validPack) { "Ambalajul sau factorul este invalid." }
        // Packaging must have a fixed price, be sold by piece, and have no option groups.
        require(
            !article.packaging || (
                !article.variable && !article.weighted && article.groups.isEmpty())
        ) { "Un ambalaj trebuie să aibă preț fix și să fie vândut la bucată." }
        // An article that other articles use as their package must stay packaging.
        require(
            product.id == 0L || article.packaging ||
                rows(
                    "SELECT 1 FROM catalog_articles WHERE packId=? LIMIT 1",
                    arrayOf(product.id.toString())
                ) { 1 }.isEmpty()
        ) { "Articolul este folosit ca ambalaj." }
        // Every listed group id must exist among the active groups.
        require(article.groups.all { id -> groups().any { it.id == id } }) {
            "Un șablon nu mai există."
        }
        // A new category name is created on the fly. A name that already exists in any case is
        // ignored.
        if (product.category.isNotBlank()) {
            db.execSQL(
                "INSERT OR IGNORE INTO catalog_categories(name) VALUES(?)",
                arrayOf(product.category)
            )
        }
        val productId = if (product.id == 0L) {
            db.insertOrThrow(
                "products",
                null,
                values(
                    "name" to product.name,
                    "price" to product.price,
                    "vat" to product.vat,
                    "category" to product.category
                )
            )
        } else {
            // An id with no products row fails here instead of being inserted.
            require(
                db.update(
                    "products",
                    values(
                        "name" to product.name,
                        "price" to product.price,
                        "vat" to product.vat,
                        "category" to product.category
                    ),
                    "id=?",
                    arrayOf(product.id.toString())
                ) == 1
            ) { "Articolul a fost șters." }
            product.id
        }
        // The article row is deleted and reinserted rather than updated, so every column is taken
        // from article.
        db.delete("catalog_articles", "product=?", arrayOf(productId.toString()))
        db.insertOrThrow(
            "catalog_articles",
            null,
            values(
                "product" to productId,
                "sku" to sku,
                "barcode" to barcode,
                "description" to article.description,
                "unit" to article.unit,
                "variable" to article.variable,
                "weighted" to article.weighted,
                "packaging" to article.packaging,
                "packId" to article.packageId,
                "factor" to article.factor,
                "groupsJson" to JSONArray(article.groups).toString(),
                "imageUrl" to article.imageUrl,
                "visible" to article.visible,
                "favorite" to article.favorite,
                "position" to article.position,
                "noDiscount" to (article.noDiscount && !article.packaging)
            )
        )
        // clearImage, or a new image, removes the stored image. Passing neither keeps it.
        if (clearImage || image != null) {
            db.delete("catalog_images", "product=?", arrayOf(productId.toString()))
        }
        image?.let {
            db.insertOrThrow(
                "catalog_images",
                null,
                values("product" to productId, "image" to it)
            )
        }
        productId
    }

    // Refuses products that a group option references or that an article uses as its package.
    // Otherwise it removes the image, article and product rows.
    fun deleteProduct(id: Long) = transaction {
        require(groups().none { group -> group.options.any { it.productId == id } }) {
            "Articolul este folosit de un șablon de atribute."
        }
        val args = arrayOf(id.toString())
        require(
            rows("SELECT 1 FROM catalog_articles WHERE packId=? LIMIT 1", args) { 1 }.isEmpty()
        ) { "Articolul este folosit ca ambalaj." }
        listOf("catalog_images", "catalog_articles").forEach { table ->
            db.delete(table, "product=?", args)
        }
        db.delete("products", "id=?", args)
    }

    // kind is the display title of a lookup list and selects the table and key column. An unknown
    // title throws.
    fun deleteLookup(kind: String, key: String) = transaction {
        val (table, column) = when (kind) {
            "Tipuri de plată" -> {
                // Tender codes 1 and 2 cannot be deleted here.
                require(key !in setOf("1", "2")) {
                    "Numerarul și cardul pot fi configurate în editor."
                }
                "catalog_tenders" to "code"
            }
            "Categorii" -> {
                // A category with subcategories, or one whose name products still use, cannot be
                // deleted.
                require(
                    !used(key, "SELECT 1 FROM catalog_categories WHERE parent=? LIMIT 1") &&
                        !used(
                            key,
                            "SELECT 1 FROM products WHERE category=(SELECT name FROM catalog_categories WHERE id=?) LIMIT 1"
                        )
                ) { "Categoria este folosită." }
                "catalog_categories" to "id"
            }
            "Cote TVA" -> {
                require(!used(key, "SELECT 1 FROM products WHERE vat=? LIMIT 1")) {
                    "Grupa TVA este folosită."
                }
                "catalog_taxes" to "code"
            }
            "Atribute" -> {
                // Scans every product's article for the group id. key must parse as a Long.
                require(store.products().none { key.toLong() in article(it).groups }) {
                    "Șablonul este folosit."
                }
                "catalog_groups" to "id"
            }
            "Unități de măsură" -> {
                require(
                    key != "buc" &&
                        !used(key, "SELECT 1 FROM catalog_articles WHERE unit=? LIMIT 1")
                ) { "Unitatea este folosită." }
                "catalog_units" to "name"
            }
            else -> error("Catalog necunoscut")
        }
        db.delete(table, "$column=?", arrayOf(key))
        // Deleting a tender must leave one enabled tender with protocol off, or the delete rolls
        // back.
        if (kind == "Tipuri de plată") {
            require(paymentTypes().any { it.enabled && !it.protocol }) {
                "Este necesară o metodă fiscală disponibilă."
            }
        }
    }

    // True when the query returns at least one row for value.
    private fun used(value: String, sql: String) = rows(sql, arrayOf(value)) { 1 }.isNotEmpty()

    companion object {
        // Existing articles become visible and not favorite, with position 0 and discounts
        // allowed.
        fun installVisibility(db: SQLiteDatabase) {
            db.execSQL("ALTER TABLE catalog_articles ADD COLUMN visible INTEGER NOT NULL DEFAULT 1")
            db.execSQL("ALTER TABLE catalog_articles ADD COLUMN favorite INTEGER NOT NULL DEFAULT 0")
            db.execSQL("ALTER TABLE catalog_articles ADD COLUMN position INTEGER NOT NULL DEFAULT 0")
            db.execSQL(
                "ALTER TABLE catalog_articles ADD COLUMN noDiscount INTEGER NOT NULL DEFAULT 0"
            )
        }

        // Expects products and the older lines table to exist. It creates the catalog tables,
        // seeds them from products, and rebuilds lines.
        fun install(db: SQLiteDatabase) {
            db.execSQL(
                """CREATE TABLE catalog_categories(id INTEGER PRIMARY KEY AUTOINCREMENT,
                name TEXT NOT NULL UNIQUE COLLATE NOCASE,parent INTEGER NOT NULL DEFAULT 0,
                department INTEGER NOT NULL DEFAULT 1)"""
            )
            // Seeds categories from the distinct non-blank product categories. Case variants
            // collapse through the unique NOCASE name.
            db.execSQL(
                """INSERT OR IGNORE INTO catalog_categories(name)
                SELECT DISTINCT category FROM products WHERE trim(category)<>''"""
            )
            db.execSQL("CREATE TABLE catalog_units(name TEXT PRIMARY KEY COLLATE NOCASE)")
            listOf("buc", "kg", "l").forEach {
                db.execSQL("INSERT INTO catalog_units VALUES(?)", arrayOf(it))
            }
            db.execSQL("CREATE TABLE catalog_taxes(code INTEGER PRIMARY KEY,rate INTEGER)")
            // Each VAT code used by products becomes a tax with a null rate. Code 1 is added when
            // no product uses it.
            db.execSQL("INSERT INTO catalog_taxes SELECT DISTINCT vat,NULL FROM products")
            db.execSQL("INSERT OR IGNORE INTO catalog_taxes VALUES(1,NULL)")
            db.execSQL(
                """CREATE TABLE catalog_tenders(code INTEGER PRIMARY KEY,name TEXT NOT NULL,
                mapping TEXT NOT NULL,enabled INTEGER NOT NULL,protocol INTEGER NOT NULL)"""
            )
            // Seeds tenders 1 and 2, enabled, with protocol off, mapped to positions 1 and 2.
            db.execSQL(
                """INSERT INTO catalog_tenders VALUES
                (1,'Numerar','1',1,0),(2,'Card','2',1,0)"""
            )
            db.execSQL(
                """CREATE TABLE catalog_groups(id INTEGER PRIMARY KEY AUTOINCREMENT,
                name TEXT NOT NULL UNIQUE COLLATE NOCASE,minCount INTEGER NOT NULL,
                maxCount INTEGER NOT NULL,options TEXT NOT NULL)"""
            )
            db.execSQL(
                """CREATE TABLE catalog_articles(product INTEGER PRIMARY KEY,
                sku TEXT NOT NULL,barcode TEXT NOT NULL,description TEXT NOT NULL,
                unit TEXT NOT NULL,variable INTEGER NOT NULL,weighted INTEGER NOT NULL,
                packaging INTEGER NOT NULL,packId INTEGER NOT NULL,
                factor INTEGER NOT NULL,groupsJson TEXT NOT NULL,imageUrl TEXT NOT NULL)"""
            )
            // Partial unique indexes allow any number of empty codes. sku is compared
            // case-insensitively and barcode is not.
            db.execSQL(
                "CREATE UNIQUE INDEX catalog_sku ON catalog_articles(sku COLLATE NOCASE) WHERE sku<>''"
            )
            db.execSQL(
                "CREATE UNIQUE INDEX catalog_barcode ON catalog_articles(barcode) WHERE barcode<>''"
            )
            db.execSQL("CREATE TABLE catalog_images(product INTEGER PRIMARY KEY,image BLOB NOT NULL)")
            // lines is rebuilt by rename, create, copy and drop. Old whole quantities become
            // thousandths, so qty 3 becomes 3000, and copying in rowid order keeps the entry
            // order.
            db.execSQL("ALTER TABLE lines RENAME TO lines_v4")
            db.execSQL(
                """CREATE TABLE lines(entry INTEGER PRIMARY KEY AUTOINCREMENT,
                sale TEXT NOT NULL,product INTEGER NOT NULL,
                name TEXT NOT NULL,price INTEGER NOT NULL,vat INTEGER NOT NULL,qty INTEGER NOT NULL,
                unit TEXT NOT NULL DEFAULT 'buc',department INTEGER NOT NULL DEFAULT 1,
                category TEXT NOT NULL DEFAULT '',sku TEXT NOT NULL DEFAULT '',
                attributes TEXT NOT NULL DEFAULT '[]',excluded INTEGER NOT NULL DEFAULT 0,
                parent INTEGER NOT NULL DEFAULT 0,discountMode TEXT NOT NULL DEFAULT 'PERCENT',
                discountValue INTEGER NOT NULL DEFAULT 0,packFactor INTEGER NOT NULL DEFAULT 0)"""
            )
            db.execSQL(
                """INSERT INTO lines(sale,product,name,price,vat,qty)
                SELECT sale,product,name,price,vat,qty*1000 FROM lines_v4
                ORDER BY rowid"""
            )
            db.execSQL("DROP TABLE lines_v4")
            // Indexes lines by sale, then entry, for per-sale reads in entry order.
            db.execSQL("CREATE INDEX sale_lines ON lines(sale,entry)")
        }
    }
}
