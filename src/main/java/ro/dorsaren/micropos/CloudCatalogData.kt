/*
 * Keeps a local point-of-sale catalog in step with a cloud catalog. install migrates the schema
 * once: it adds a catalogActive flag to the catalog tables, makes name, SKU and barcode uniqueness
 * apply only to active rows, and creates a single-row control table holding tenant, catalog,
 * revision and hash. bind ties the terminal to one tenant and catalog. export turns the local
 * catalog into JSON for a first upload and is allowed only while no revision has been applied.
 * apply checks a downloaded revision in full before any write, then, inside one transaction,
 * deactivates every catalog row and upserts the document's rows under negated ids, with version
 * reading the control row that both compare against.
 */
package ro.dorsaren.micropos

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest
import java.util.UUID

object CloudCatalogData {
    /**
     * Mirrors the control row: a fresh install holds an empty tenant and catalog and revision 0,
     * which bind, export and apply read as not yet bound and nothing applied.
     */
    data class Version(val tenant: String, val catalog: String, val revision: Long, val hash: String)

    // Tabelele cu nume unic sunt reconstruite pentru ca unicitatea să privească doar rândurile active.
    fun install(db: SQLiteDatabase) {
        /**
         * Rows that exist before the migration get catalogActive 1 from the column default, so
         * existing local data stays visible.
         */
        listOf("products", "catalog_articles", "catalog_units", "catalog_taxes", "catalog_tenders").forEach {
            db.execSQL("ALTER TABLE $it ADD COLUMN catalogActive INTEGER NOT NULL DEFAULT 1")
        }
        listOf(
            Triple("catalog_categories",
                "id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT NOT NULL COLLATE NOCASE,parent INTEGER NOT NULL DEFAULT 0,department INTEGER NOT NULL DEFAULT 1",
                "id,name,parent,department"),
            Triple("catalog_groups",
                "id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT NOT NULL COLLATE NOCASE,minCount INTEGER NOT NULL,maxCount INTEGER NOT NULL,options TEXT NOT NULL",
                "id,name,minCount,maxCount,options"),
            Triple("operators",
                "id INTEGER PRIMARY KEY,name TEXT NOT NULL COLLATE NOCASE,manager INTEGER NOT NULL,position TEXT NOT NULL,onShift INTEGER NOT NULL,pin TEXT NOT NULL DEFAULT ''",
                "id,name,manager,position,onShift,pin")
        ).forEach { (table, columns, copied) ->
            db.execSQL("ALTER TABLE $table RENAME TO ${table}_pre_cloud")
            db.execSQL("CREATE TABLE $table($columns,catalogActive INTEGER NOT NULL DEFAULT 1)")
            // The copy lists only the old columns, so every copied row takes catalogActive 1 from
            // the default, and the partial index is built after the data is in place.
            db.execSQL("INSERT INTO $table($copied) SELECT $copied FROM ${table}_pre_cloud")
            db.execSQL("DROP TABLE ${table}_pre_cloud")
            db.execSQL("CREATE UNIQUE INDEX ${table}_active_name ON $table(name COLLATE NOCASE) WHERE catalogActive=1")
        }
        /**
         * SKU and barcode indexes are rebuilt as partial indexes: empty codes never clash, and a
         * code held by an inactive article can be reused by an active one.
         */
        db.execSQL("DROP INDEX catalog_sku")
        db.execSQL("DROP INDEX catalog_barcode")
        db.execSQL("CREATE UNIQUE INDEX catalog_sku ON catalog_articles(sku COLLATE NOCASE) WHERE sku<>'' AND catalogActive=1")
        db.execSQL("CREATE UNIQUE INDEX catalog_barcode ON catalog_articles(barcode COLLATE NOCASE) WHERE barcode<>'' AND catalogActive=1")
        /**
         * CHECK(id=1) limits the table to one row, and the insert below creates it with defaults;
         * version reads row 1 with no fallback, so it relies on this row existing.
         */
        db.execSQL("CREATE TABLE cloud_catalog_control(id INTEGER PRIMARY KEY CHECK(id=1),managed INTEGER NOT NULL DEFAULT 0,tenant TEXT NOT NULL DEFAULT '',catalog TEXT NOT NULL DEFAULT '',revision INTEGER NOT NULL DEFAULT 0,hash TEXT NOT NULL DEFAULT '')")
        db.execSQL("INSERT INTO cloud_catalog_control(id) VALUES(1)")
    }

    /**
     * Lowercase hex SHA-256, always 64 characters; masking with 255 turns a signed byte such as -1
     * into 255, printed "ff", so export and apply produce matching image hashes.
     */
    fun hash(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes)
        .joinToString("") { "%02x".format(it.toInt() and 255) }

    fun bind(store: Store, tenant: String, catalog: String) {
        // UUID.fromString throws IllegalArgumentException for a malformed id before the database
        // is opened for writing.
        UUID.fromString(tenant); UUID.fromString(catalog); val db = store.writableDatabase
        db.beginTransaction()
        try {
            // The read and the update share one transaction, so a terminal already bound keeps its
            // tenant and catalog; binding again with the same pair just rewrites the same values.
            val old = version(store)
            require(old.tenant.isEmpty() || old.tenant == tenant) { "Terminal asociat altei firme." }
            require(old.catalog.isEmpty() || old.catalog == catalog) { "Catalog Cloud diferit." }
            db.execSQL("UPDATE cloud_catalog_control SET tenant=?,catalog=? WHERE id=1", arrayOf(tenant, catalog))
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    /**
     * Assumes install has inserted row 1; the result of moveToFirst is not checked.
     */
    fun version(store: Store): Version = store.readableDatabase.rawQuery(
        "SELECT tenant,catalog,revision,hash FROM cloud_catalog_control WHERE id=1", null).use {
        it.moveToFirst(); Version(it.getString(0), it.getString(1), it.getLong(2), it.getString(3))
    }

    /**
     * Each row becomes one array element in query order; use closes the cursor even when convert
     * throws.
     */
    private fun array(db: SQLiteDatabase, sql: String, convert: (Cursor) -> JSONObject): JSONArray =
        db.rawQuery(sql, null).use { c -> JSONArray().apply { while (c.moveToNext()) put(convert(c)) } }

    fun export(pos: PosApp): JSONObject {
        val db = pos.store.readableDatabase
        // Export serves only the first upload; once apply has stored a revision above 0, this
        // throws IllegalStateException.
        check(version(pos.store).revision == 0L) { "Catalogul este deja preluat din Cloud." }
        val rawCatalog = CatalogStore(pos.store)
        val company = pos.operators.company(); val taxes = rawCatalog.taxes()
        val categories = rawCatalog.categories(); val products = pos.store.products()
        // apply stores cloud rows under negated ids, so any product id of 0 or below means cloud
        // data is present and the export is refused.
        require(products.all { it.id > 0L }) { "Importul inițial nu mai este disponibil." }
        return JSONObject().put("schema", 1).put("company", JSONObject().put("name", company.name)
            .put("cui", company.cui).put("address", company.address).put("vatPayer", company.vatPayer))
            .put("categories", JSONArray(categories.map { JSONObject().put("id", it.id).put("name", it.name).put("parent", it.parent).put("department", it.department) }))
            .put("units", JSONArray(rawCatalog.units()))
            .put("taxes", JSONArray(taxes.map { JSONObject().put("code", it.code).put("rate", if (it.rate == null) JSONObject.NULL else it.rate) }))
            .put("tenders", JSONArray(rawCatalog.paymentTypes().map { JSONObject().put("code", it.code).put("name", it.name).put("mapping", it.mapping).put("enabled", it.enabled).put("protocol", it.protocol) }))
            .put("groups", JSONArray(rawCatalog.groups().map { group -> JSONObject().put("id", group.id).put("name", group.name).put("min", group.min).put("max", group.max).put("options", JSONArray(group.options.map { JSONObject().put("name", it.name).put("price", it.price).put("enabled", it.enabled).put("productId", it.productId).put("syncPrice", it.syncPrice) })) }))
            .put("operators", array(db, "SELECT id,name,manager,position,onShift,pin FROM operators WHERE catalogActive=1") {
                // The stored pin column is sent as pinVerifier, and apply writes that key back
                // into the same column.
                JSONObject().put("id", it.getLong(0)).put("name", it.getString(1)).put("manager", it.getInt(2) == 1)
                    .put("position", it.getString(3)).put("onShift", it.getInt(4) == 1).put("pinVerifier", it.getString(5))
            })
            .put("articles", JSONArray(products.map { p ->
                val article = rawCatalog.article(p); val image = rawCatalog.image(p.id)
                // Products keep their category as a name, so the id is found by a case-insensitive
                // name match, and 0 is sent when nothing matches.
                val category = categories.firstOrNull { it.name.equals(p.category, true) }
                JSONObject().put("id", p.id).put("name", p.name).put("price", p.price).put("vat", p.vat)
                    .put("categoryId", category?.id ?: 0L).put("sku", article.sku).put("barcode", article.barcode)
                    .put("description", article.description).put("unit", article.unit).put("variable", article.variable)
                    .put("weighted", article.weighted).put("packaging", article.packaging).put("packageId", article.packageId)
                    .put("factor", article.factor).put("groups", JSONArray(article.groups)).put("imageHash", if (image == null) "" else hash(image))
                    .put("imageUrl", article.imageUrl).put("visible", article.visible).put("favorite", article.favorite)
                    .put("position", article.position).put("noDiscount", article.noDiscount)
            }))
    }

    // ID-urile Cloud trebuie să fie pozitive și sub 2^53.
    private fun JSONObject.id(key: String = "id"): Long = getLong(key).also {
        // Accepts 1 to 9007199254740991, the integers a JSON double holds exactly; rejecting 0
        // leaves 0 free to mean no reference in categoryId, packageId and productId.
        require(it in 1 until (1L shl 53))
    }

    /**
     * getJSONArray and getJSONObject throw JSONException when the key is missing or an element is
     * not an object.
     */
    private fun JSONObject.objects(key: String): List<JSONObject> = getJSONArray(key).let { array ->
        List(array.length()) { array.getJSONObject(it) }
    }

    /**
     * id comes first because replace keys its update on the first column, and the company row is
     * id 1.
     */
    private const val COMPANY = "id,name,cui,address,vatPayer"

    private fun JSONObject.objectOf(key: String): JSONObject = getJSONObject(key)
    /**
     * A missing flag takes the default and is then mapped to the 1 or 0 stored in INTEGER columns.
     */
    private fun JSONObject.yes(key: String, default: Boolean = false) = if (optBoolean(key, default)) 1 else 0
    /**
     * Only null, String, Int, Long and ByteArray are accepted; Booleans must go through yes first,
     * and anything else throws IllegalStateException.
     */
    private fun ContentValues.valueOf(column: String, value: Any?) {
        when (value) {
            null -> putNull(column)
            is String -> put(column, value); is Int -> put(column, value)
            is Long -> put(column, value); is ByteArray -> put(column, value)
            else -> error("Unsupported catalog field")
        }
    }
    // Actualizează rândul după prima coloană; dacă nu există, îl inserează.
    private fun replace(db: SQLiteDatabase, table: String, columns: String, vararg values: Any?) {
        val fields = columns.split(',')
        // The column count must match the value count, and a transaction must be open, so the
        // update and any insert commit or roll back with the rest of the sync.
        require(fields.size == values.size && db.inTransaction())
        val row = ContentValues(); fields.zip(values).forEach { (column, value) -> row.valueOf(column, value) }
        // The key value is passed as a string argument. For example, replace on catalog_units with
        // "buc", 1 updates the row named buc and inserts it only when no row matched;
        // insertOrThrow raises constraint violations as exceptions.
        if (db.update(table, row, "${fields.first()}=?", arrayOf("${values.first()}")) == 0)
            db.insertOrThrow(table, null, row)
    }

    fun apply(store: Store, envelope: JSONObject, expected: Version, images: Map<String, File>) {
        // The envelope must carry schema 1 and exactly the tenant, catalog and revision the caller
        // expects, otherwise IllegalArgumentException is thrown before the document is read.
        require(envelope.getInt("schema") == 1 && envelope.getString("tenantId") == expected.tenant &&
            envelope.getString("catalogId") == expected.catalog && envelope.getLong("revision") == expected.revision)
        val document = envelope.getJSONObject("document"); require(document.getInt("schema") == 1)
        val articles = document.objects("articles"); val categories = document.objects("categories")
            val groups = document.objects("groups")
            val operators = document.objects("operators")
            // ID-urile Cloud trebuie să fie unice; local sunt stocate negate.
            val productIds = articles.map { it.id() }.toSet(); val categoryIds = categories.map { it.id() }.toSet()
            val groupIds = groups.map { it.id() }.toSet()
            // Comparing set sizes with list sizes catches duplicates: articles with ids 4, 4 and 9
            // give a set of two and fail; id() also range-checks every id.
            require(productIds.size == articles.size && categoryIds.size == categories.size && groupIds.size == groups.size)
            require(operators.map { it.id() }.distinct().size == operators.size)
            // Cel puțin un articol activ.
            require(articles.any { it.optBoolean("enabled", true) })
            // Cel puțin un manager în tură.
            require(operators.any { it.getBoolean("manager") && it.getBoolean("onShift") })
        val taxes = document.objects("taxes"); val paymentTypes = document.objects("tenders")
        val units = document.getJSONArray("units").let { JSONArray(List(it.length()) { i -> it.getString(i) }) }
        // The unit list must contain "buc", and the article loop below requires each article's
        // unit to appear in this list.
        require("buc" in (0 until units.length()).map { units.getString(it) })
        // Tax codes must fall in 1..8 and tender codes in 1..9; these codes become the keys of
        // catalog_taxes and catalog_tenders.
        require(taxes.all { it.getInt("code") in 1..8 } && paymentTypes.all { it.getInt("code") in 1..9 })
        // References are checked only against this document and not the database, because the
        // write phase deactivates everything the document omits.
        articles.forEach { article ->
            require(article.getString("name").isNotBlank() && article.getLong("price") in 0..999_999_999 &&
                article.getString("unit") in units.let { a -> List(a.length()) { a.getString(it) } })
            require(taxes.any { it.getInt("code") == article.getInt("vat") })
            require(article.getLong("categoryId") == 0L || article.getLong("categoryId") in categoryIds)
            require(article.getLong("packageId") == 0L || article.getLong("packageId") in productIds)
            val assigned = article.getJSONArray("groups")
            for (i in 0 until assigned.length())
                require(assigned.getLong(i) in groupIds)
            val imageHash = article.getString("imageHash")
            // A non-empty hash needs a file in images whose content hashes to the same value, so a
            // corrupted or mismatched download fails before any write.
            if (imageHash.isNotEmpty()) {
                val image = images[imageHash]
                require(image != null && hash(image.readBytes()) == imageHash)
            }
        }
        groups.forEach { group ->
            group.objects("options").forEach { option ->
                require(option.getLong("productId") == 0L || option.getLong("productId") in productIds)
            }
        }
        // All checks above run outside the transaction, so any failure up to here leaves the
        // database untouched.
        val db = store.writableDatabase
        db.beginTransaction()
        try {
            // Nu se aplică peste un bon deschis.
            check(store.cart().isEmpty()) {
                "Catalogul va fi aplicat după închiderea bonului curent."
            }
            // The version is read again inside the transaction, so the tenant, catalog and
            // revision checks see the state this write replaces.
            val current = version(store)
            require(current.tenant.isEmpty() || current.tenant == expected.tenant)
            require(current.catalog.isEmpty() || current.catalog == expected.catalog)
            // O revizie mai veche este respinsă; aceeași revizie trebuie să aibă
            // același hash și nu se reaplică.
            require(current.revision <= expected.revision)
            // The same revision with the same hash returns without writing, and finally ends the
            // transaction; the same revision with a different hash throws.
            if (current.revision == expected.revision) {
                require(current.hash == expected.hash)
                return
            }
            // Every row of the eight tables is deactivated first. Omitted rows, including local
            // ones with positive ids, stay inactive, and the partial unique indexes then ignore
            // them, so names reused by the document don't collide.
            listOf("products", "catalog_articles", "catalog_categories", "catalog_units", "catalog_taxes", "catalog_tenders", "catalog_groups", "operators").forEach { db.execSQL("UPDATE $it SET catalogActive=0") }
            // Cloud id 7 with parent 3 is stored as id -7 with parent -3, while parent 0 stays 0.
            categories.forEach { replace(db, "catalog_categories", "id,name,parent,department,catalogActive",
                    -it.id(), it.getString("name"), it.getLong("parent").let { p -> if (p == 0L) 0L else -p }, it.getInt("department"), it.yes("enabled", true)) }
            units.let { a -> (0 until a.length()).forEach { replace(db, "catalog_units", "name,catalogActive", a.getString(it), 1) } }
            // A JSON null rate is stored as SQL NULL; any other rate is read as an integer.
            taxes.forEach { replace(db, "catalog_taxes", "code,rate,catalogActive", it.getInt("code"), if (it.isNull("rate")) null else it.getInt("rate"), 1) }
            paymentTypes.forEach { replace(db, "catalog_tenders", "code,name,mapping,enabled,protocol,catalogActive", it.getInt("code"), it.getString("name"), it.getString("mapping"), it.yes("enabled", true), it.yes("protocol"), 1) }
            groups.forEach { group ->
                val options = group.getJSONArray("options")
                // Option productIds are negated in place on the document's own JSON objects before
                // the array is saved as text: 12 becomes -12, and 0 stays 0.
                for (i in 0 until options.length()) options.getJSONObject(i).put(
                    "productId",
                    options.getJSONObject(i).getLong("productId").let { id -> if (id == 0L) 0L else -id }
                )
                replace(db, "catalog_groups", "id,name,minCount,maxCount,options,catalogActive",
                        -group.id(), group.getString("name"), group.getInt("min"), group.getInt("max"), options.toString(), group.yes("enabled", true))
            }
            articles.forEach { article ->
                val id = -article.id()
                // The category name is looked up with the cloud id before negation; categoryId 0
                // matches no category and yields an empty name.
                val category = categories.firstOrNull { it.getLong("id") == article.getLong("categoryId") }?.getString("name") ?: ""
                replace(db, "products", "id,name,price,vat,category,catalogActive", id, article.getString("name"), article.getLong("price"), article.getInt("vat"), category, article.yes("enabled", true))
                val assigned = article.getJSONArray("groups")
                val assignedGroups = JSONArray(List(assigned.length()) { index ->
                    assigned.getLong(index).let { value -> if (value == 0L) 0L else -value }
                })
                    // The catalog_articles row is keyed by the same negated id; packageId and
                    // group ids are negated like the other references, and enabled becomes
                    // catalogActive.
                    replace(db, "catalog_articles", "product,sku,barcode,description,unit,variable,weighted,packaging,packId,factor,groupsJson," +
                        "imageUrl,visible,favorite,position,noDiscount,catalogActive",
                        id, article.getString("sku"), article.getString("barcode"), article.getString("description"), article.getString("unit"), article.yes("variable"), article.yes("weighted"), article.yes("packaging"), article.getLong("packageId").let { v -> if (v == 0L) 0L else -v }, article.getInt("factor"), assignedGroups.toString(), article.getString("imageUrl"), article.yes("visible", true), article.yes("favorite"), article.getInt("position"), article.yes("noDiscount"), article.yes("enabled", true))

                // Any stored image for the product is deleted first, so an article with no
                // matching file in images ends up with no image.
                db.delete("catalog_images", "product=?", arrayOf("$id"))
                images[article.getString("imageHash")]?.let {
                    replace(db, "catalog_images", "product,image", id, it.readBytes())
                }
            }
            // Operators are always written as active; onShift defaults to true, and a missing
            // pinVerifier stores an empty pin.
            operators.forEach {
                replace(db, "operators", "id,name,manager,position,onShift,pin,catalogActive", -it.id(), it.getString("name"), it.yes("manager"), it.getString("position"), it.yes("onShift", true), it.optString("pinVerifier", ""), 1)
            }
            companyObject(document).let { company ->
                replace(db, "company", COMPANY, 1, company.getString("name"), company.getString("cui"),
                    company.getString("address"), company.yes("vatPayer"))
            }
            // The new version is written last, inside the same transaction, so a failure anywhere
            // above rolls back both the catalog and the version, and the same revision can be
            // applied again.
            db.execSQL("UPDATE cloud_catalog_control SET managed=1,tenant=?,catalog=?,revision=?,hash=? WHERE id=1", arrayOf(expected.tenant, expected.catalog, expected.revision, expected.hash))
            // record receives the same db while the transaction is open, so its writes commit or
            // roll back with the catalog.
            CatalogSyncHistory.record(db, expected)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Throws JSONException when the document has no company object, which aborts the surrounding
     * transaction.
     */
    private fun companyObject(document: JSONObject) = document.objectOf("company")
}
