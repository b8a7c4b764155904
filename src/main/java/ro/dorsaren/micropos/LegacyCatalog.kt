/*
 * Reads a product catalog from an SQLite file in either of two storage layouts and merges it into
 * the local catalog store. parse opens the file read-only and reads JSON records for categories,
 * units, tax rates, option groups and products. It validates them into Source values that still
 * carry the file's own string keys, and counts the product rows it drops. apply maps those keys to
 * local ids inside one CatalogStore transaction, in order: categories, units and taxes, then an
 * article plan, packaging articles before the others, option groups, and finally a second save
 * that links groups to the new articles. importOnce runs parse and apply behind a marker table, so
 * a completed merge is not repeated.
 */
package ro.dorsaren.micropos

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.File
import java.math.BigDecimal
import java.security.MessageDigest

object LegacyCatalog {
    /**
     * key and parent are the file's category identifiers; parent is empty for a top-level category
     * and is resolved to a local id only in apply.
     */
    data class SourceCategory(val key: String, val parent: String, val row: CatalogCategory, val visible: Boolean)
    /**
     * product holds the linked product's key from the file, or empty when the option has no linked
     * product; the local id is filled in by SourceGroup.resolve.
     */
    data class SourceOption(val option: CatalogOption, val product: String)
    data class SourceGroup(val name: String, val min: Int, val max: Int, val options: List<SourceOption>) {
        /**
         * Maps each option's product key through ids, with empty keys becoming 0. A single unknown
         * key makes the whole group null, because the return inside map leaves resolve itself. For
         * example, keys "a" and "" with ids {"a" to -1} give product ids -1 and 0.
         */
        fun resolve(ids: Map<String, Long>): CatalogGroup? {
            val resolved = options.map { source ->
                val productId = if (source.product.isEmpty()) 0L else ids[source.product] ?: return null
                source.option.copy(productId = productId)
            }
            return CatalogGroup(0L, name, min, max, resolved)
        }
    }

    /**
     * pack is the key of the packaging article this one is attached to, or empty; imageId is the
     * hex part of an embedded image reference, or empty.
     */
    data class SourceArticle(
        val key: String,
        val category: String,
        val pack: String,
        val groups: List<SourceGroup>,
        val row: Article,
        val imageId: String,
    )
    /**
     * excluded counts product rows dropped during parse. imageDatabase is the parsed file itself,
     * set only when it has an image table and some article references an embedded image.
     */
    data class Import(
        val categories: List<SourceCategory>,
        val units: List<String>,
        val taxes: List<CatalogTax>,
        val groups: List<SourceGroup>,
        val articles: List<SourceArticle>,
        val excluded: Int,
        val imageDatabase: File?,
    )
    data class Result(val added: Int, val conflicts: Int, val excluded: Int)
    /**
     * projectedId is the real id when existing is set. For a new article it is a negative
     * placeholder (-1, -2, …), so groups can be resolved before anything is saved.
     */
    internal data class PlannedArticle(val source: SourceArticle, val projectedId: Long, val existing: Article?)

    /**
     * Matches a whole value such as the scheme plus 64 hex characters; readImage later checks
     * those characters as the SHA-256 of the image bytes.
     */
    private val embeddedImage = Regex("micropos-image://[0-9a-f]{64}", RegexOption.IGNORE_CASE)

    /**
     * Keys are matched case-insensitively, and the first match in iteration order wins. A missing
     * key or a JSON null gives an empty string. Other values are stringified and trimmed, so a
     * nested array comes back as JSON text that objects can parse again.
     */
    internal fun JSONObject.value(key: String): String {
        val name = keys().asSequence().firstOrNull { it.equals(key, ignoreCase = true) } ?: return ""
        if (isNull(name)) return ""
        return get(name).toString().trim()
    }

    /**
     * Prefers Oid and falls back to Id, lowercased so keys compare regardless of case.
     */
    private fun JSONObject.id() = value("Oid").ifBlank { value("Id") }.lowercase()
    /**
     * Only "true" in any case or "1" counts as set; a missing or any other value is false.
     */
    private fun JSONObject.flag(key: String) = value(key).equals("true", true) || value(key) == "1"
    /**
     * Lowercases the reference and turns one fixed identifier value into an empty string, so it
     * reads the same as no reference.
     */
    private fun JSONObject.ref(key: String) =
        value(key).lowercase().let { if (it == "00000000-0000-0000-0000-000000000000") "" else it }

    // Reads a long text column in windows of 32768 characters until a short window is returned.
    private fun SQLiteDatabase.chunked(sql: String, key: String): String {
        val result = StringBuilder()
        // SQL substr is 1-based, so the first window starts at position 1.
        var position = 1
        while (true) {
            // The query takes the window start first and the key second.
            val part = rawQuery(sql, arrayOf(position.toString(), key)).use {
                if (it.moveToFirst()) it.getString(0).orEmpty() else ""
            }
            if (part.isEmpty()) break
            // Caps the text at 32 shl 20 (33,554,432) characters. Beyond that, require throws
            // IllegalArgumentException and the whole parse fails.
            require(result.length + part.length <= 32 shl 20) { "Catalogul depășește dimensiunea acceptată." }
            result.append(part)
            // substr counts characters while String.length counts UTF-16 units. Advancing by code
            // points keeps windows from overlapping or skipping when the text has surrogate pairs.
            val length = part.codePointCount(0, part.length)
            position += length
            // A short window means the end was reached. Text of exactly 65536 characters takes a
            // third query that returns empty and stops at the isEmpty check. Text of 70000
            // characters takes windows of 32768, 32768 and 4464.
            if (length < 32768) break
        }
        return result.toString()
    }

    fun source(context: Context): File = File(context.filesDir, "micropos.db3")

    /**
     * Throws on an unknown layout, bad JSON, duplicate keys or, unless allowEmpty, a file with no
     * product rows and no usable categories. Individually invalid categories, units, taxes, groups
     * and products are skipped instead.
     */
    fun parse(file: File, allowEmpty: Boolean = false): Import {
        // A no-op error handler keeps a damaged source file from being deleted.
        val database = SQLiteDatabase.openDatabase(
            file.path,
            null,
            SQLiteDatabase.OPEN_READONLY or SQLiteDatabase.NO_LOCALIZED_COLLATORS,
        ) { }
        database.use {
            // Collects lowercase names of ordinary tables; virtual tables are left out.
            val tables = it.rawQuery(
                "SELECT lower(name) FROM sqlite_master WHERE type='table' AND upper(ltrim(sql)) NOT LIKE 'CREATE VIRTUAL TABLE%'",
                null,
            ).use { rows -> buildSet { while (rows.moveToNext()) add(rows.getString(0)) } }
            // The envelope layout is used when its table exists and either the legacy table pair
            // is incomplete or the envelope holds products or categories. When both layouts
            // qualify, records reads only the envelope.
            val modern = "storageenvelope" in tables && (!tables.containsAll(listOf("litetable", "bigtable")) ||
                it.rawQuery("SELECT 1 FROM StorageEnvelope WHERE Key IN ('state/products','state/categories') LIMIT 1", null)
                    .use { rows -> rows.moveToFirst() })
            val legacy = tables.containsAll(listOf("litetable", "bigtable"))
            require(modern || legacy) { "Format de catalog MAUI necunoscut." }

            // collection selects the envelope key in the envelope layout, and objectType selects
            // rows in the legacy tables. Each layout reads only its own argument.
            fun records(collection: String, objectType: Int): List<JSONObject> {
                if (modern) {
                    val raw = it.chunked(
                        "SELECT substr(JsonPayload,?,32768) FROM StorageEnvelope WHERE Key=?",
                        "state/$collection",
                    )
                    if (raw.isBlank()) return emptyList()
                    // The whole collection is one JSON array under a single key; more than 100,000
                    // entries fails the require.
                    val array = JSONArray(raw)
                    require(array.length() <= 100_000)
                    return List(array.length()) { index -> array.getJSONObject(index) }
                }
                // Type 2 (products) lives in BigTable; all other types are read from LiteTable.
                val table = if (objectType == 2) "BigTable" else "LiteTable"
                val rows = ArrayList<JSONObject>()
                // The LIMIT of 100001 lets the require below see one row past the cap and fail,
                // instead of silently truncating.
                it.rawQuery(
                    "SELECT rowid FROM $table WHERE ObjectType=? LIMIT 100001",
                    arrayOf(objectType.toString()),
                ).use { cursor ->
                    while (cursor.moveToNext()) {
                        require(rows.size < 100_000)
                        val payload = it.chunked(
                            "SELECT substr(ObjectSource,?,32768) FROM $table WHERE rowid=?",
                            cursor.getLong(0).toString(),
                        )
                        // Each row's text must be a JSON object; otherwise JSONObject throws and
                        // parse fails.
                        rows.add(JSONObject(payload))
                    }
                }
                return rows
            }

            // Parses a field holding a JSON array of objects; a blank field gives an empty list.
            fun objects(row: JSONObject, name: String): List<JSONObject> {
                val raw = row.value(name)
                if (raw.isBlank()) return emptyList()
                val array = JSONArray(raw)
                return List(array.length()) { index -> array.getJSONObject(index) }
            }

            // Returns null for hidden, unavailable, empty or all-disabled groups, and throws
            // through require for inconsistent ones. Callers wrap it in runCatching to tell these
            // cases apart.
            fun group(row: JSONObject): SourceGroup? {
                if (row.flag("HideOnPos") || row.flag("IsUnavailable")) return null
                val options = objects(row, "ProductAttributes")
                    .filterNot { attribute -> attribute.flag("HideOnPos") }
                    .sortedWith(
                        compareBy<JSONObject>({ it.value("SortPosition").toIntOrNull() ?: 0 }, {
                            it.value("Name").lowercase()
                        }),
                    )
                    .map { attribute ->
                        val product = attribute.ref("ProductId")
                        val priced = attribute.flag("IsSyncPrice")
                        // A price-synced option must link to a product.
                        require(!priced || product.isNotEmpty())
                        // Converts to cents and needs an exact result: "12.5" gives 1250, while
                        // "1.234" gives 123.4 and longValueExact throws.
                        val price =
                            (attribute.value("SalePrice").ifEmpty { "0" }).toBigDecimal()
                                .movePointRight(2).longValueExact()
                        // Negative prices are accepted only on options that link to a product.
                        require(price in (if (product.isNotEmpty()) -999_999_999L else 0L)..999_999_999L)
                        require(printable(attribute.value("Name")))
                        SourceOption(
                            CatalogOption(
                                attribute.value("Name"),
                                price,
                                !attribute.flag("IsUnavailable"),
                                0L,
                                priced,
                            ),
                            product,
                        )
                    }
                if (options.isEmpty()) return null
                // A group whose options are all unavailable could never be satisfied, so it is
                // dropped.
                if (options.none { it.option.enabled }) return null
                val multiple = row.flag("IsMultiSelect")
                // Mandatory raises the minimum to at least 1, and Minimum counts only for
                // multi-select. For example, multi-select with Minimum 2, Maximum 0 and 3 options
                // gives min 2 and max 3.
                val minimum = maxOf(if (row.flag("IsMandatory")) 1 else 0, if (multiple) row.value("Minimum").toIntOrNull() ?: 0 else 0)
                // A missing or non-positive Maximum means all options, and the result is capped at
                // the option count. Single-select is always max 1.
                val maximum = if (multiple) minOf(row.value("Maximum").toIntOrNull()?.takeIf { it > 0 } ?: options.size, options.size) else 1
                val enabled = options.count { it.option.enabled }
                // Besides the bounds, option names must be unique ignoring case, and the minimum
                // must be reachable with the enabled options alone.
                require(
                    printable(row.value("Name")) &&
                        minimum in 0..maximum &&
                        minimum <= enabled &&
                        options.map { it.option.name.lowercase() }.distinct().size == options.size,
                )
                return SourceGroup(row.value("Name"), minimum, maximum, options)
            }

            val categorySources = records("categories", 3).mapNotNull { row ->
                val key = row.id()
                val name = row.value("Name")
                // The index falls back from FiscalDeviceIndex to DepIndex and defaults to 1. The
                // legacy layout maps values of 0 or less to 1, so 0 is possible only in the
                // envelope layout.
                val index = row.value("FiscalDeviceIndex").ifBlank { row.value("DepIndex") }
                    .toIntOrNull() ?: 1
                val code = if (!modern && index <= 0) 1 else index
                if (key.isBlank() || !printable(name) || code !in 0..99) return@mapNotNull null
                SourceCategory(
                    key,
                    row.ref("BaseCategoryOid"),
                    CatalogCategory(0L, name, 0L, code),
                    !row.value("ShowOnPos").equals("false", true),
                )
            }
            val categoriesByKey = categorySources.associateBy { it.key }
            // Duplicate keys throw instead of letting associateBy keep only one.
            require(categoriesByKey.size == categorySources.size) { "Identificatori de categorie dublați." }
            // Keeps top-level categories and their direct children only. A category whose parent
            // is itself a child, or whose parent key is not in the file, is dropped.
            val parentCategories = categorySources.filter {
                it.parent.isEmpty() || categoriesByKey[it.parent]?.parent == ""
            }
            // Products may reference only categories kept in this map.
            val parentByKey = parentCategories.associateBy { it.key }
            val unitsById = records("units-of-measure", 7).associate { row -> row.id() to row }
            // Unit names must be printable and at most 12 characters; a product whose unit is
            // filtered out here is skipped later.
            val units = unitsById.values.map { it.value("Name") }.filter { printable(it) && it.length <= 12 }
            // Rows with the same id collapse to the last one.
            val rawTaxes = records("tax-rates", 8)
                .associateBy { row -> row.id() }
                .mapNotNull { (key, row) ->
                    if (key.isBlank()) return@mapNotNull null
                    // A missing Index means code 1 in the legacy layout, while in the envelope
                    // layout the row is skipped.
                    val index = row.value("Index").ifEmpty { if (modern) "" else "0" }
                        .toIntOrNull() ?: return@mapNotNull null
                    val code = if (!modern && index <= 0) 1 else index
                    if (code !in 1..8) return@mapNotNull null
                    // The rate is stored in hundredths of a percent: "19" gives 1900 and "9.5"
                    // gives 950. A present but unparsable or out-of-range rate drops the row,
                    // while an absent rate keeps it with a null rate.
                    val rate = runCatching { row.value("Rate").toBigDecimal().movePointRight(2).intValueExact() }
                        .getOrNull()?.takeIf { value -> value in 0..10_000 }
                    if (row.value("Rate").isNotEmpty() && rate == null) null else key to CatalogTax(code, rate)
                }
                .toMap()
            // Rows sharing a code are merged. If they carry two different known rates, the code is
            // dropped, and every product that uses it is then skipped at the tax lookup.
            val taxes = rawTaxes.values.groupBy { it.code }
                .mapNotNull { (code, values) ->
                    val rates = values.mapNotNull { it.rate }.distinct()
                    if (rates.size > 1) null else CatalogTax(code, rates.singleOrNull())
                }
            val taxIds = taxes.map { it.code }.toSet()
            // Option group definitions exist only in the envelope layout. They are keyed by
            // lowercase name, so a later definition with the same name replaces an earlier one.
            val groupRows = if (modern) {
                records("product-attribute-groups", -1).associateBy { row -> row.value("Name").lowercase() }
            } else {
                emptyMap()
            }
            // Groups that fail validation are left out silently.
            val groups = groupRows.values.mapNotNull { row -> runCatching { group(row) }.getOrNull() }
            val sourceRows = records("products", 2)
            val products = sourceRows.mapIndexedNotNull { index, row ->
                val name = row.value("Name")
                // The price must be exact in cents, like option prices.
                val price = runCatching {
                    row.value("SalePrice").toBigDecimal().movePointRight(2).longValueExact()
                }.getOrNull()
                val code = rawTaxes[row.ref("SaleTaxRateId")]?.code?.takeIf { it in taxIds }
                if (price == null || code == null) return@mapIndexedNotNull null
                val categoryKey = row.ref("CategoryId")
                val category = if (categoryKey.isEmpty()) null else parentByKey[categoryKey]
                if (categoryKey.isNotEmpty() && category == null) return@mapIndexedNotNull null
                val reference = row.ref("MainUnitOfMeasureId")
                // An absent unit reference defaults to "buc". A reference to an unknown or
                // filtered unit yields null and skips the product.
                val unit = if (reference.isBlank()) "buc" else unitsById[reference]?.value("Name")?.takeIf { value -> value in units }
                val variablePrice = row.flag("IsVariablePrice")
                // Prices must stay below 1,000,000,000 cents and be at least 1 cent, or at least 0
                // for variable-price articles.
                if (!printable(name) || (if (variablePrice) 0L else 1L) > price || price >= 1_000_000_000 ||
                    unit == null
                ) return@mapIndexedNotNull null
                val weighted = row.flag("IsSoldByWeight")
                val packaging = row.flag("IsPackaging")
                val linkedPackaging = row.ref("PackagingAttachedId")
                // The factor is in thousandths and is read only when packaging is linked: "2.5"
                // gives 2500, a blank value gives 1000, and the result must be between 1 and
                // 9,999,999.
                val factor = if (linkedPackaging.isBlank()) 1_000 else runCatching {
                    row.value("PackagingFactor").ifBlank { "1" }.toBigDecimal().movePointRight(3).intValueExact()
                }.getOrNull()?.takeIf { value -> value in 1..<10_000_000 } ?: return@mapIndexedNotNull null
                // An embedded group is replaced by the standalone definition of the same name when
                // there is one. Hidden or empty groups are dropped, but any invalid group skips
                // the whole product.
                val attached = runCatching {
                    objects(row, "ProductAttributeGroups").mapNotNull {
                        group(groupRows[it.value("Name").lowercase()] ?: it)
                    }.distinct()
                }.getOrNull() ?: return@mapIndexedNotNull null
                // A packaging article must be plain: not weighted, not variable-priced, not itself
                // attached to packaging, and without option groups.
                if (packaging && (weighted || variablePrice || linkedPackaging.isNotBlank() || attached.isNotEmpty())) {
                    return@mapIndexedNotNull null
                }
                // The article is hidden when either POS flag is "false", or when its category or
                // that category's parent is hidden.
                val hidden = listOf("ShowOnPos", "IsSellOnPos").any { row.value(it).equals("false", true) } ||
                    (category != null && !category.visible) ||
                    (category?.let { categoriesByKey[it.parent]?.visible } == false)
                // When there is no direct barcode, the first listed barcode is used whose unit is
                // empty or the main unit and whose factor equals 1.
                val barcode = row.value("Barcode").ifEmpty {
                    objects(row, "ProductBarcodes").firstOrNull { barcode ->
                        barcode.ref("UnitOfMeasureId").let { value -> value.isEmpty() || value == reference } &&
                            barcode.value("Factor").ifBlank { "1" }.toBigDecimalOrNull()?.compareTo(BigDecimal.ONE) == 0
                    }?.value("Barcode").orEmpty()
                }
                val images = listOf("PosImageLink", "ImageUrl", "Image").map { row.value(it) }
                val remote = images.firstOrNull { it.startsWith("https://", true) }.orEmpty()
                // The image id is the text after "://" of the first value matching the embedded
                // pattern; remote keeps only the first https link.
                val image = images.firstOrNull { embeddedImage.matches(it) }?.substringAfter("://").orEmpty()
                // The legacy layout treats PosOrder 0 as unset and falls back to ViewOrder. Any
                // negative result becomes position 0.
                val order = if (modern) row.value("SortPosition").toIntOrNull()
                else row.value("PosOrder").toIntOrNull()?.takeIf { it != 0 } ?: row.value("ViewOrder").toIntOrNull()
                SourceArticle(
                    row.id().ifEmpty { "#row-$index" },
                    categoryKey,
                    linkedPackaging,
                    attached,
                    Article(
                        product = Product(
                            id = 0L,
                            name = name,
                            price = price,
                            vat = code,
                            category = category?.row?.name.orEmpty(),
                        ),
                        sku = row.value("Sku"),
                        barcode = barcode,
                        description = row.value("Description"),
                        unit = unit,
                        variable = variablePrice,
                        weighted = weighted,
                        packaging = packaging,
                        factor = factor,
                        imageUrl = remote,
                        visible = !hidden,
                        favorite = row.flag("IsFavorite"),
                        position = order?.coerceAtLeast(0) ?: 0,
                        noDiscount = row.flag("ExcludeFromDiscount"),
                    ),
                    image,
                )
            }
            // This also catches two rows that both fall back to an identical id.
            require(products.map { it.key }.distinct().size == products.size) { "Identificatori de articol dublați." }
            // The check counts all product rows read, not only those that survived validation.
            require(allowEmpty || sourceRows.isNotEmpty() || parentCategories.isNotEmpty()) {
                "Catalogul nu conține articole sau categorii."
            }
            return Import(
                parentCategories,
                units,
                taxes,
                groups,
                products,
                sourceRows.size - products.size,
                file.takeIf {
                    "catalogimagerecord" in tables &&
                        products.any { it.imageId.isNotEmpty() }
                },
            )
        }
    }

    /**
     * Returns null when there is no image, the size is outside 1 byte to 12 MiB, the bytes do not
     * hash to the id, or optimize rejects them with IllegalArgumentException or
     * IllegalStateException. Other exceptions propagate.
     */
    private fun readImage(database: SQLiteDatabase?, id: String): ByteArray? {
        if (database == null || id.isEmpty()) return null
        val length = database.rawQuery("SELECT length(Content) FROM CatalogImageRecord WHERE Id=? COLLATE NOCASE", arrayOf(id))
            .use { if (it.moveToFirst()) it.getLong(0) else 0L }
        if (length !in 1L..(12L shl 20)) return null
        val result = ByteArray(length.toInt())
        var position = 0
        while (position < result.size) {
            // substr on a blob is 1-based and counts bytes, so each query reads up to 65536 bytes
            // starting at position + 1.
            val chunk = database.rawQuery(
                "SELECT substr(Content,?,65536) FROM CatalogImageRecord WHERE Id=? COLLATE NOCASE",
                arrayOf((position + 1).toString(), id),
            ).use { if (it.moveToFirst()) it.getBlob(0) else null } ?: return null
            // An empty or oversized chunk means the content changed since its length was read, so
            // the image is abandoned.
            if (chunk.isEmpty() || chunk.size > result.size - position) return null
            chunk.copyInto(result, position)
            position += chunk.size
        }
        // The image id is the SHA-256 of its content.
        val digest = MessageDigest.getInstance("SHA-256").digest(result)
        // Each digest byte is compared with the matching pair of hex characters in the id;
        // toInt(16) accepts either case, as the pattern does.
        if (digest.indices.any { id.substring(it * 2, it * 2 + 2).toInt(16) != digest[it].toInt() and 0xff }) return null
        return runCatching { CatalogImage.optimize { ByteArrayInputStream(result) } }
            .getOrElse { if (it is IllegalArgumentException || it is IllegalStateException) null else throw it }
    }

    /**
     * Returns null when the marker is already set. The check runs once before parsing to skip that
     * work, and again inside the transaction so a second caller that got past the first check does
     * not import twice. The marker row is written in the same transaction call as the merge.
     */
    fun importOnce(store: Store, source: File): Result? {
        val database = store.writableDatabase
        if (importOnceCompleted(database)) return null
        val import = parse(source, allowEmpty = true)
        return CatalogStore(store).transaction {
            if (importOnceCompleted(database)) return@transaction null
            apply(store, import).also {
                database.execSQL("INSERT INTO maui_catalog_imported VALUES(1)")
            }
        }
    }

    private fun importOnceCompleted(database: SQLiteDatabase): Boolean =
        database.rawQuery("SELECT 1 FROM maui_catalog_imported WHERE complete=1", null)
            .use { it.moveToFirst() }

    /**
     * Opens the image source read-only only when parse found images, and closes it after the
     * merge; a null database simply means no images are read.
     */
    fun apply(store: Store, data: Import): Result {
        val images = data.imageDatabase?.let {
            SQLiteDatabase.openDatabase(
                it.path,
                null,
                SQLiteDatabase.OPEN_READONLY or SQLiteDatabase.NO_LOCALIZED_COLLATORS,
            ) { }
        }
        return images.use { apply(store, data, it) }
    }

    private fun apply(store: Store, data: Import, images: SQLiteDatabase?): Result {
        val catalog = CatalogStore(store)
        var added = 0
        var conflicts = 0
        var excluded = data.excluded
        catalog.transaction {
            val database = store.writableDatabase
            // Local categories are matched by lowercase name, and the map grows as new ones are
            // created.
            val localCategories = catalog.categories().associateBy { it.name.lowercase() }.toMutableMap()
            val categoryIds = mutableMapOf<String, Long>()
            var categoryConflicts = 0
            // Top-level categories sort first, so a child's parent id is already known. A child
            // whose parent was not mapped is skipped without being counted.
            for (source in data.categories.sortedBy { it.parent.isNotEmpty() }) {
                val parent = if (source.parent.isEmpty()) 0L else categoryIds[source.parent] ?: continue
                val category = source.row.copy(parent = parent)
                // A new category is saved and then reloaded by exact name to learn its id.
                val local = localCategories.getOrPut(category.name.lowercase()) {
                    catalog.saveCategory(category)
                    catalog.categories().first { it.name == category.name }
                }
                // A same-named local category with a different parent or department counts as a
                // conflict and stays unmapped, so products in it are excluded below.
                if (local.parent != parent || local.department != category.department) categoryConflicts++
                else categoryIds[source.key] = local.id
            }
            conflicts += categoryConflicts

            for (unit in data.units) {
                // Existing unit names are left untouched.
                database.execSQL("INSERT OR IGNORE INTO catalog_units(name) VALUES(?)", arrayOf(unit))
            }
            var taxConflicts = 0
            val taxesByCode = catalog.taxes().associateBy { it.code }.toMutableMap()
            val validTaxes = mutableSetOf<Int>()
            for (tax in data.taxes) {
                val local = taxesByCode[tax.code]
                when {
                    // Two known rates that differ are a conflict, and the code is not marked
                    // valid. A missing local tax is inserted, and a local tax without a rate takes
                    // the imported rate.
                    local?.rate != null && tax.rate != null && local.rate != tax.rate -> {
                        taxConflicts++
                        continue
                    }
                    local == null -> database.execSQL("INSERT INTO catalog_taxes(code,rate) VALUES(?,?)", arrayOf(tax.code, tax.rate))
                    local.rate == null && tax.rate != null -> database.execSQL("UPDATE catalog_taxes SET rate=? WHERE code=?", arrayOf(tax.rate, tax.code))
                }
                taxesByCode[tax.code] = tax
                validTaxes.add(tax.code)
            }
            conflicts += taxConflicts

            val existingGroups = catalog.groups().associateBy { it.name.lowercase() }.toMutableMap()
            val productsByName = store.products().groupBy { it.name.lowercase() }.toMutableMap()
            val usedNames = productsByName.keys.toMutableSet()
            // SKUs and barcodes already in the catalog, lowercased, so imported codes cannot
            // collide with them ignoring case.
            val usedCodes = catalog.codes().values.flatten().filter(String::isNotBlank)
                .map { it.lowercase() }.toMutableSet()
            var nextProductId = -1L
            val planned = LinkedHashMap<String, PlannedArticle>()
            for (source in data.articles) {
                val row = source.row
                val product = row.product
                // The article needs a mapped category, or none at all, and a tax code accepted
                // above.
                if (source.category.isNotEmpty() && source.category !in categoryIds ||
                    product.vat !in validTaxes
                ) {
                    excluded++
                    continue
                }
                val matches = productsByName[product.name.lowercase()].orEmpty()
                // Any name match counts as a conflict. With exactly one match that is identical
                // apart from package and groups, the existing article is planned under its real
                // id, so packs and groups can still point at it, but it is never re-saved.
                if (matches.isNotEmpty()) {
                    conflicts++
                    val existing = matches.singleOrNull()
                    if (existing != null) {
                        val existingRow = catalog.article(existing)
                        if (existing.price == product.price && existing.vat == product.vat &&
                            existing.category == product.category &&
                            existingRow.copy(product = product, packageId = 0L, groups = emptyList()) == row
                        ) planned[source.key] = PlannedArticle(source, existing.id, existingRow)
                    }
                    continue
                }
                val codes = listOf(row.sku, row.barcode).filter(String::isNotBlank).map { it.lowercase() }
                // A name or code claimed by an earlier article in this same import is also a
                // conflict.
                if (product.name.lowercase() in usedNames || codes.any { it in usedCodes }) {
                    conflicts++
                    continue
                }
                usedNames.add(product.name.lowercase())
                usedCodes.addAll(codes)
                planned[source.key] = PlannedArticle(source, nextProductId--, null)
            }

            // Drop planned articles whose package or option groups cannot be resolved until nothing changes.
            val allGroups = (data.groups + data.articles.flatMap { it.groups }).distinct()
            // Each pass resolves groups against the ids still planned. A group is valid when it
            // equals the local group of that name, or else the first imported group of that name,
            // ignoring id and name case. Removing articles can invalidate groups and packs that
            // pointed at them, hence the repeat.
            do {
                val projectedIds = planned.mapValues { it.value.projectedId }
                val projected = mutableMapOf<String, CatalogGroup>()
                val validGroups = mutableSetOf<SourceGroup>()
                for (source in allGroups) {
                    val group = source.resolve(projectedIds) ?: continue
                    val local = existingGroups[source.name.lowercase()]
                        ?: projected.getOrPut(source.name.lowercase()) { group }
                    if (local.copy(id = 0, name = group.name) == group) validGroups.add(source)
                }
                // Rejects articles whose pack is missing or not a packaging article, or that use
                // an invalid group. A matched existing article is also rejected when its stored
                // package or group ids differ from what the import describes.
                val rejected = planned.values.filter { article ->
                    val source = article.source
                    val pack = planned[source.pack]
                    val packInvalid = source.pack.isNotEmpty() && (pack == null || !pack.source.row.packaging)
                    val existing = article.existing
                    packInvalid || source.groups.any { it !in validGroups } ||
                        existing != null && (existing.packageId != (pack?.projectedId ?: 0L) ||
                            existing.groups != source.groups.map { existingGroups[it.name.lowercase()]?.id })
                }
                for (article in rejected) {
                    planned.remove(article.source.key)
                    // Only new articles add to excluded; matched ones were already counted as
                    // conflicts.
                    if (article.existing == null) excluded++
                }
            } while (rejected.isNotEmpty())

            // Starts with the real ids of matched existing articles, so packs and group options
            // can point at them.
            val created = planned.values.filter { it.existing != null }
                .associate { it.source.key to it.projectedId }.toMutableMap()
            val rows = LinkedHashMap<String, Article>()
            // Packaging articles are saved first, so their ids are in created before any article
            // attached to them needs one.
            for (article in planned.values.sortedByDescending { it.source.row.packaging }) {
                if (article.existing != null) continue
                val source = article.source
                val row = source.row.copy(
                    packageId = if (source.pack.isEmpty()) 0L else created.getValue(source.pack),
                )
                // A missing or rejected image still saves the article, just without image bytes.
                val image = readImage(images, source.imageId)
                val id = catalog.saveArticle(row, image)
                created[source.key] = id
                rows[source.key] = row.copy(product = row.product.copy(id = id))
                added++
            }

            val groups = mutableMapOf<SourceGroup, Long>()
            // Groups are saved only after the articles they link to have real ids. Only top-level
            // groups and groups still used by planned articles are considered.
            for (source in (data.groups + planned.values.flatMap { it.source.groups }).distinct()) {
                // resolve now uses real ids. A group that still links to an unknown product counts
                // as a conflict and is not saved.
                val group = source.resolve(created)
                if (group == null) {
                    conflicts++
                    continue
                }
                // A same-named local group is reused. Otherwise the group is saved and reloaded by
                // exact name to learn its id.
                val local = existingGroups.getOrElse(source.name.lowercase()) {
                    catalog.saveGroup(group)
                    catalog.groups().first { it.name == source.name }
                        .also { saved -> existingGroups[source.name.lowercase()] = saved }
                }
                // A group that differs from the local one of the same name counts as a conflict
                // and gets no id.
                if (local.copy(id = 0, name = group.name) == group) groups[source] = local.id
                else conflicts++
            }
            // New articles with option groups are saved a second time with the group ids. getValue
            // requires every group such an article uses to have been mapped above.
            for ((key, value) in rows) {
                val sourceGroups = planned.getValue(key).source.groups
                if (sourceGroups.isNotEmpty()) {
                    catalog.saveArticle(value.copy(groups = sourceGroups.map { groups.getValue(it) }))
                }
            }
        }
        return Result(added, conflicts, excluded)
    }
}
