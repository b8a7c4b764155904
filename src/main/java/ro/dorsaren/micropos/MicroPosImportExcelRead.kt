/*
 * Imports a product catalog from a spreadsheet workbook into the local store and returns the
 * number of product rows it applied. `read` takes the "Produse" sheet, optional JSON metadata from
 * "_MicroPOS" and image fragments from "Imagini". Inside one catalog transaction it turns every
 * row into a validated `Entry` before the first insert. Writing then runs in passes: new products
 * get IDs, codes and package links of imported products are blanked, images borrowed from other
 * products are captured, and articles are saved with packaging articles first. Image URLs that
 * need downloading reach the caller's map only after the transaction block returns.
 */
package ro.dorsaren.micropos

import android.content.ContentValues
import android.graphics.BitmapFactory
import android.util.Base64
import java.math.BigDecimal
import java.net.URI
import java.text.Normalizer
import java.util.TreeMap
import org.json.JSONObject
import ro.dorsaren.micropos.MicroPosImportExcel.Cell
import ro.dorsaren.micropos.MicroPosImportExcel.Workbook

/**
 * Holds no state, so calls share no data; everything an import needs lives in locals of `read`.
 */
internal object MicroPosImportExcelRead {
    /**
     * One validated row. `source` is the row's product ID, or "row:N" when that cell is empty, and
     * package links use it. `packageKey` is the source of the linked packaging row, or empty.
     * `imageHash` is null when there is no hash column and empty when the cell is blank. `line`
     * keeps the sheet row number for error messages.
     */
    private data class Entry(
        val source: String,
        val article: Article,
        val enabled: Boolean,
        val packageKey: String,
        val imageHash: String?,
        val line: Int
    )

    /**
     * Builds the key for headers and yes/no cells. NFD splits accented letters, the filter drops
     * combining marks, spaces and punctuation, and the result is lowercased, so "Preț (lei)"
     * becomes "pretlei".
     */
    private fun key(value: String): String = Normalizer.normalize(value, Normalizer.Form.NFD)
        .filter(Char::isLetterOrDigit).lowercase()

    /**
     * Compares names and codes after NFC normalization and ignoring case, so composed and
     * decomposed spellings of the same text match.
     */
    private fun same(first: String, second: String) = Normalizer.normalize(first, Normalizer.Form.NFC)
        .equals(Normalizer.normalize(second, Normalizer.Form.NFC), true)

    /**
     * A bad row throws IllegalArgumentException prefixed with its row number. `requestedImages` is
     * filled only after the transaction block returns, so a failed import adds nothing to it.
     */
    fun read(store: Store, parts: Map<String, ByteArray>, requestedImages: MutableMap<Long, String>): Int {
        val workbook = Workbook(parts)
        val productRows = workbook.rows("Produse")
        val headers = productRows.firstOrNull()?.cells.orEmpty()
        val normalizedHeaders = headers.values.map { key(it.value) }
        /**
         * Blank headers are ignored, but two headers with the same key would overwrite each other
         * in `columns` below, so they are rejected.
         */
        require(normalizedHeaders.filter(String::isNotEmpty).size == normalizedHeaders.filter(String::isNotEmpty).distinct().size) {
            "Coloane duplicate."
        }
        /**
         * Maps each header key to its column index, so cells are found by normalized header name
         * whatever the column order.
         */
        val columns = headers.entries.associate { key(it.value.value) to it.key }
        for (requiredHeader in listOf("Denumire", "Preț (lei)", "Grupă TVA")) {
            require(key(requiredHeader) in columns) { "Lipsește coloana $requiredHeader." }
        }

        // Catalog metadata is stored as numbered JSON fragments in the hidden sheet.
        val metadata = if (workbook.has("_MicroPOS")) {
            val metaRows = workbook.rows("_MicroPOS", maxRows = 1000, minColumns = 3)
            // The first metadata row must carry the format tag in column 1 and version "1" in
            // column 2.
            require(metaRows.firstOrNull()?.cells?.get(1)?.value == "micropos-import-excel") { "Versiune Excel neacceptată." }
            require(metaRows.first().cells[2]?.value == "1") { "Versiune Excel neacceptată." }
            // Only "Catalog" rows count. Sorting by fragment index, with unparseable values as -1,
            // orders them, and the next check requires indices exactly 0, 1, 2, and so on, so a
            // missing, repeated or non-numeric index fails.
            val fragments = metaRows.drop(1).filter { it.cells[0]?.value == "Catalog" }
                .sortedBy { it.cells[1]?.value?.toIntOrNull() ?: -1 }
            require(fragments.isNotEmpty() && fragments.withIndex().all { (index, row) -> row.cells[1]?.value == index.toString() }) { "Metadate Excel incomplete." }
            // The column-2 texts are joined in index order and parsed as one JSON object; a
            // missing schemaVersion counts as 1.
            JSONObject(fragments.joinToString("") { it.cells[2]?.value.orEmpty() }).also {
                require(it.optInt("schemaVersion", 1) in 1..2) { "Versiunea nomenclatorului nu este acceptată." }
            }
        } else null

        val images = readImages(workbook)
        val catalogStore = CatalogStore(store)
        val pendingImages = linkedMapOf<Long, String>()
        val count = catalogStore.transaction {
            // The snapshot is taken before any write, so it records each product's image hash as
            // it was before the import.
            val snapshot = OnlineImportData.snapshot(store, true)
            val current = store.products(true).map(catalogStore::article)
            // Reads active flags keyed by product id; `use` closes the cursor.
            val currentActive = store.readableDatabase.rawQuery("SELECT id,catalogActive FROM products", null).use {
                buildMap { while (it.moveToNext()) put(it.getLong(0), it.getInt(1) != 0) }
            }
            val metadataGroups = metadata?.optJSONArray("groups")
            val knownGroups = catalogStore.groups()
            val taxes = metadata?.optJSONArray("taxes")
            val knownTaxes = catalogStore.taxes()
            val seenProducts = HashSet<Long>()
            val seenSources = HashSet<String>()
            // Drops the header row and skips rows whose cells are all blank.
            val entries = productRows.drop(1).filter { row -> row.cells.values.any { it.value.isNotBlank() } }.map { row ->
                try {
                    fun has(name: String): Boolean = key(name) in columns
                    fun cell(name: String): Cell = columns[key(name)]?.let { row.cells[it] } ?: Cell("")
                    fun text(name: String): String = cell(name).value.trim()
                    // Codes should be text cells. A numeric cell passes only when its value is 1
                    // to 15 plain digits, so values with a decimal point or exponent are rejected.
                    fun code(name: String): String {
                        val value = cell(name)
                        if (value.numeric) require(value.value.matches(Regex("[0-9]{1,15}"))) { "Păstrează codurile și ID-urile ca text în Excel." }
                        return value.value.trim()
                    }
                    // Parses a non-negative decimal written with a comma or a dot and scales it to
                    // an integer: "12,5" at scale 2 gives 1250. An empty cell returns `fallback`
                    // when one is given; otherwise BigDecimal throws. Extra digits beyond the
                    // scale, such as "1.234" at scale 2, make longValueExact throw, which rejects
                    // the row.
                    fun number(name: String, scale: Int, fallback: Long? = null): Long {
                        val raw = text(name)
                        if (raw.isEmpty() && fallback != null) return fallback
                        val parsed = BigDecimal(raw.replace(',', '.'))
                        require(parsed.signum() >= 0)
                        return parsed.movePointRight(scale).longValueExact()
                    }
                    // A missing column or blank cell keeps `fallback`. After key normalization
                    // "Da", "true" and "1" mean true and "Nu", "false" and "0" mean false, so " DA
                    // " also works; any other value fails.
                    fun optional(name: String, fallback: Boolean): Boolean {
                        if (!has(name)) return fallback
                        return when (key(text(name))) {
                            "" -> fallback
                            key("Da"), "true", "1" -> true
                            key("Nu"), "false", "0" -> false
                            else -> error("Folosește Da sau Nu pentru $name.")
                        }
                    }

                    var name = text("Denumire")
                    val skuInput = code("Cod intern")
                    val barcodeInput = code("Cod de bare")
                    require(name.isNotBlank() && name.length <= 64) { "Denumire invalidă." }
                    // When a code is given, an article matches if any non-empty input equals its
                    // sku or barcode. Without codes, only articles that have no codes can match,
                    // and they match by name. Example: sku "A1" matching product 5 while the
                    // barcode matches product 7 gives two candidates, so the row fails.
                    val candidates = if (skuInput.isNotEmpty() || barcodeInput.isNotEmpty()) {
                        current.filter { candidate -> listOf(skuInput, barcodeInput).filter(String::isNotEmpty).any { value -> same(value, candidate.sku) || same(value, candidate.barcode) } }
                    } else current.filter { it.sku.isEmpty() && it.barcode.isEmpty() && same(it.product.name, name) }
                    require(candidates.size <= 1) { "Articolul corespunde mai multor produse. Verifică codurile." }
                    val matched = candidates.singleOrNull()
                    // Rejects a second row that resolves to the same existing product.
                    require(matched == null || seenProducts.add(matched.product.id)) { "Mai multe rânduri corespund aceluiași articol." }
                    // Without a product ID the source is built from the row number, e.g. "row:12".
                    // Sources must be unique because package references look them up.
                    val source = code("ID produs").ifEmpty { "row:${row.number}" }
                    require(source.length <= 80 && seenSources.add(source)) { "ID produs duplicat sau invalid." }

                    val taxGroup = number("Grupă TVA", 0)
                    require(taxGroup in 1..8) { "Grupă TVA invalidă." }
                    val taxCode = taxGroup.toInt()
                    // A metadata tax is used only when exactly one metadata entry has this code.
                    val metadataTax = taxes?.let {
                        (0 until it.length()).map(it::getJSONObject).singleOrNull { metadataTax -> metadataTax.optInt("code") == taxCode }
                    }
                    // Without a metadata tax, the local tax with the same code is used. With one,
                    // a local tax matching both code and rate wins; otherwise a single local tax
                    // with that rate is accepted even if its code differs. A null metadata rate
                    // allows only the code-plus-null-rate match.
                    val tax = if (metadataTax == null) {
                        knownTaxes.singleOrNull { it.code == taxCode }
                    } else {
                        val rate = if (metadataTax.isNull("rate")) null else metadataTax.getInt("rate")
                        knownTaxes.singleOrNull { candidate -> candidate.code == taxCode && candidate.rate == rate }
                            ?: rate?.let { expected -> knownTaxes.singleOrNull { candidate -> candidate.rate == expected } }
                    }
                    require(tax != null) { "Grupa TVA nu are un corespondent sigur în catalogul local." }

                    // With a UM column, a blank cell takes the catalog's first unit. Without the
                    // column, an existing article keeps its unit and a new one gets "buc". The
                    // chosen name must then match a catalog unit.
                    val unitName = if (has("UM")) text("UM").ifEmpty { catalogStore.units().first() } else matched?.unit ?: "buc"
                    val unit = catalogStore.units().firstOrNull { same(it, unitName) } ?: error("Unitatea $unitName nu există în catalog.")
                    val price = number("Preț (lei)", 2)
                    require(price <= 999_999_999L) { "Preț invalid." }
                    val category = if (has("Categorie")) text("Categorie") else matched?.product?.category.orEmpty()
                    require(category.length <= 64) { "Categorie prea lungă." }
                    // Existing articles start from their stored values. New ones start from a
                    // product with id 0, which the first writing pass replaces.
                    val base = matched ?: Article(Product(0L, name, price, tax.code, category))
                    // IDs are separated by semicolons. When metadata lists groups, each ID must
                    // appear there and is mapped by name to a single local group; an ID missing
                    // from the metadata fails. Without metadata groups, IDs are compared with
                    // local group ids directly.
                    val groupIds = if (has("Atribute (ID-uri)")) {
                        text("Atribute (ID-uri)").split(';').map(String::trim).filter(String::isNotEmpty).map { declaredId ->
                            val metadataGroup = metadataGroups?.let { (0 until it.length()).map(it::getJSONObject).singleOrNull { entry -> entry.getString("id") == declaredId } }
                            val group = if (metadataGroup != null) {
                                knownGroups.filter { same(it.name, metadataGroup.getString("name")) }.singleOrNull()
                            } else if (metadataGroups == null) {
                                knownGroups.singleOrNull { it.id.toString() == declaredId }
                            } else null
                            requireNotNull(group) {
                                "Atributul ${metadataGroup?.optString("name") ?: declaredId} trebuie să existe în catalogul local."
                            }.id
                        }
                    } else base.groups
                    require(groupIds.distinct().size == groupIds.size) { "Atribute duplicate." }

                    val imageUrl = if (has("Adresă imagine (HTTPS)")) text("Adresă imagine (HTTPS)") else base.imageUrl
                    // Accepts only an empty value or an https URL with a host, no user info and at
                    // most 2000 characters. URI throws on malformed text, and that error is
                    // reported for the row.
                    require(imageUrl.isEmpty() || URI(imageUrl).run { imageUrl.length <= 2000 && scheme == "https" && !host.isNullOrEmpty() && userInfo == null }) { "Adresa imaginii trebuie să folosească HTTPS." }
                    // Null leaves the stored image alone. An empty string makes the later
                    // `saveArticle` call receive true as its third argument. Any other value must
                    // be 64 lowercase hex digits.
                    val imageHash = (if (has("Imagine (SHA256)")) text("Imagine (SHA256)") else null)?.also { require(it.isEmpty() || it.matches(Regex("[a-f0-9]{64}"))) { "Amprentă imagine invalidă." } }
                    // A blank position defaults to 0. A blank factor defaults to 1000, which is 1
                    // at scale 3, and "2,5" becomes 2500.
                    val position = if (has("Poziție")) number("Poziție", 0, 0L) else base.position.toLong()
                    val factor = if (has("Factor ambalaj")) number("Factor ambalaj", 3, 1000) else base.factor.toLong()
                    require(position <= Int.MAX_VALUE && factor in 1..9_999_999) { "Poziția sau factorul este invalid." }

                    val product = base.product.copy(name = name, price = price, vat = tax.code, category = category)
                    // When the package column exists, packageId is set to 0 here and resolved from
                    // packageKey while saving.
                    val article = base.copy(
                        product = product,
                        sku = if (has("Cod intern")) skuInput else base.sku,
                        barcode = if (has("Cod de bare")) barcodeInput else base.barcode,
                        description = if (has("Descriere")) cell("Descriere").value else base.description,
                        unit = unit,
                        visible = optional("Vizibil la vânzare", base.visible),
                        variable = optional("Preț variabil", base.variable),
                        favorite = optional("Favorit", base.favorite),
                        position = position.toInt(),
                        weighted = optional("Cântăribil", base.weighted),
                        packaging = optional("Este ambalaj", base.packaging),
                        noDiscount = optional("Exclus de la reducere", base.noDiscount),
                        factor = factor.toInt(),
                        packageId = if (has("Ambalaj asociat (ID)")) 0L else base.packageId,
                        groups = groupIds,
                        imageUrl = imageUrl
                    )
                    require(article.description.length <= 2000 && skuInput.length <= 64 && barcodeInput.length <= 64) { "Câmp text prea lung." }
                    // A new product defaults to active; an existing one stays active unless its
                    // stored flag is off.
                    Entry(source, article,
                        enabled = optional("Activ", matched == null || currentActive[matched.product.id] != false),
                        packageKey = if (has("Ambalaj asociat (ID)")) code("Ambalaj asociat (ID)") else "",
                        imageHash = imageHash, line = row.number)
                } catch (error: Exception) {
                    // Rethrows any failure in the row, including parse errors that carry no
                    // message, with the sheet row number, so the import stops at the first bad
                    // row.
                    throw IllegalArgumentException("Rândul ${row.number}: ${error.message}", error)
                }
            }
            // Applies only after every row has been parsed.
            require(entries.size <= 10_000) { "Prea multe articole." }
            val productIds = linkedMapOf<String, Long>()
            val database = store.writableDatabase
            // First pass: each new article gets a products row, so every source has an ID before
            // package links between rows are resolved.
            entries.forEach { entry ->
                productIds[entry.source] = entry.article.product.id.takeIf { it != 0L } ?: database.insertOrThrow(
                    "products", null, ContentValues().apply {
                        put("name", entry.article.product.name)
                        put("price", entry.article.product.price)
                        put("vat", entry.article.product.vat)
                        put("category", entry.article.product.category)
                    }
                )
            }
            // Blanks codes and package links of all imported products before any article is saved
            // below, so none of these products still holds its old values in those columns while
            // others are saved.
            productIds.values.forEach { productId ->
                database.execSQL("UPDATE catalog_articles SET sku='',barcode='',packId=0 WHERE product=?", arrayOf(productId))
            }
            val catalogProducts = snapshot.catalog.getJSONArray("products")
            // Maps each image hash to the product that had it before the import; when products
            // share a hash, the last one wins.
            val productsByImage = (0 until catalogProducts.length()).map(catalogProducts::getJSONObject)
                .mapNotNull { product ->
                    val hash = product.getJSONObject("details").getString("imageHash")
                    hash.takeIf(String::isNotEmpty)?.let { it to product.getString("id").toLong() }
                }.toMap()
            // Images that rows take from another product, and not from the Imagini sheet, are
            // read before any row is saved, so an earlier row that replaces that product's image
            // cannot change what they get.
            val borrowed = entries.mapNotNull { entry -> entry.imageHash?.takeIf { it !in images && productsByImage[it] != entry.article.product.id } }.toSet()
            val borrowedImages = productsByImage.filterKeys(borrowed::contains).mapValues { catalogStore.image(it.value) }
            entries.sortedBy { if (it.article.packaging) 0 else 1 }.forEach { entry ->
                try {
                    val productId = productIds.getValue(entry.source)
                    // A package cell must name the source of another row in this file. Without the
                    // column, the article keeps its old package id.
                    val packageId = if (entry.packageKey.isEmpty()) entry.article.packageId
                        else productIds[entry.packageKey] ?: error("Ambalajul asociat lipsește din fișier.")
                    val saved = entry.article.copy(product = entry.article.product.copy(id = productId), packageId = packageId)
                    val existingHash = catalogStore.image(productId)?.let(OnlineImportData::hash).orEmpty()
                    // An image is loaded only when the hash is non-empty and differs from the
                    // stored one. It comes from the Imagini sheet first, then from any product
                    // that had that hash before the import.
                    val image = entry.imageHash?.takeIf { it.isNotEmpty() && it != existingHash }?.let {
                        images[it] ?: borrowedImages[it] ?: error("Imaginea nu este inclusă în fișier.")
                    }
                    catalogStore.saveArticle(saved, image, entry.imageHash?.isEmpty() == true)
                    // Writes the active flag to both tables after saveArticle, so the value from
                    // the file is what remains.
                    listOf("products" to "id", "catalog_articles" to "product").forEach { (table, column) ->
                        database.execSQL("UPDATE $table SET catalogActive=? WHERE $column=?", arrayOf(if (entry.enabled) 1L else 0L, productId))
                    }
                    // Queues a URL only when the row gives no non-empty hash, and only if the
                    // product has no stored image or its URL differs from the one before the
                    // import.
                    if (saved.imageUrl.isNotEmpty() && entry.imageHash?.isEmpty() != false) {
                        val previous = catalogStore.image(productId)
                        if (previous == null || current.firstOrNull { it.product.id == productId }?.imageUrl != saved.imageUrl) {
                            pendingImages[productId] = saved.imageUrl
                        }
                    }
                } catch (error: Exception) {
                    throw IllegalArgumentException("Rândul ${entry.line}: ${error.message}", error)
                }
            }
            entries.size
        }
        requestedImages.putAll(pendingImages)
        return count
    }

    /**
     * Rebuilds images from the "Imagini" sheet into a map from declared hash to decoded bytes.
     * Each row holds a hash, MIME type, part index and Base64 chunk. A missing sheet gives an
     * empty map.
     */
    private fun readImages(book: Workbook): Map<String, ByteArray> {
        if (!book.has("Imagini")) return emptyMap()
        // Per hash, keeps the declared type and chunks keyed by part index; the TreeMap keeps
        // parts sorted.
        val streams = linkedMapOf<String, Pair<String, TreeMap<Int, String>>>()
        book.rows("Imagini", maxRows = 20_001, minColumns = 4).drop(1)
            .filter { row -> row.cells.values.any { it.value.isNotBlank() } }
            .forEach { row ->
                val hash = row.cells[0]?.value.orEmpty()
                val type = row.cells[1]?.value.orEmpty()
                val part = row.cells[2]?.value?.toIntOrNull()
                val data = row.cells[3]?.value.orEmpty()
                require(hash.matches(Regex("[a-f0-9]{64}")) && type in setOf("image/png", "image/jpeg", "image/webp") &&
                    part != null && part in 0..1000 && data.length <= 30_000) { "Fragment imagine invalid." }
                val stream = streams.getOrPut(hash) { type to TreeMap() }
                // All rows of a hash must share one type, and `put` returning a previous value
                // means a part index repeats.
                require(stream.first == type && stream.second.put(part, data) == null) { "Fragment imagine duplicat." }
            }
        // Adds up decoded sizes across all images, so together they cannot exceed 33,554,432
        // bytes.
        var totalBytes = 0L
        return streams.mapValues { (hash, stream) ->
            require(stream.second.keys.withIndex().all { (expected, part) -> expected == part }) { "Imagine incompletă." }
            val data = stream.second.values.joinToString("")
            // Checks the joined text as padded Base64 whose length is a multiple of 4 before
            // decoding.
            require(data.length <= 2_796_204 && data.length % 4 == 0 &&
                data.matches(Regex("[A-Za-z0-9+/]*={0,2}"))) { "Conținut Base64 invalid." }
            Base64.decode(data, Base64.NO_WRAP).also { bytes ->
                totalBytes += bytes.size
                // Each image must be 12 to 2,097,152 bytes, and the hash of the decoded bytes must
                // equal the declared hash.
                require(bytes.size in 12..2_097_152 && totalBytes <= 33_554_432L &&
                    OnlineImportData.hash(bytes) == hash) { "Imagine prea mare sau amprentă invalidă." }
                // inJustDecodeBounds reads only the header, filling size and MIME type without
                // building a bitmap; undecodable data leaves the width outside 1..4096 and fails.
                val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
                require(options.outWidth in 1..4096 && options.outHeight in 1..4096 && options.outMimeType == stream.first) {
                    "Format sau dimensiuni imagine invalide."
                }
            }
        }
    }
}
