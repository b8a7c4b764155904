/*
 * Exports the local catalog as JSON with a SHA-256 revision, and later writes back an edited copy
 * of it, but only if the database still matches that revision. snapshot reads products, articles
 * and the catalog tables to build the JSON, the revision and, if asked, the image bytes keyed by
 * their hashes. apply compares the pending save's baseRevision with a fresh snapshot and checks
 * the rows. It then backs up, inserts new products, rewrites every article and stores a receipt
 * per session and save id. That receipt's baseRevision is the post-save revision, and hasReceipt
 * and forget read or clear receipts.
 */
package ro.dorsaren.micropos

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.graphics.BitmapFactory
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest
import java.util.UUID

object OnlineImportData {
    /**
     * Images are keyed by their content hash, so products sharing identical bytes keep a single
     * entry.
     */
    data class Snapshot(val revision:String,val catalog:JSONObject,val images:Map<String,ByteArray>)

    /**
     * Gives lowercase hex, 64 characters; masking with 255 makes each byte unsigned, so byte -1
     * becomes "ff" rather than a negative number.
     */
    fun hash(bytes:ByteArray)=MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it.toInt() and 255) }
    /** Created on first use: by apply, forget, or a backup check that may copy the table in. */
    fun createReceiptTable(db:SQLiteDatabase)=db.execSQL("CREATE TABLE IF NOT EXISTS online_import_receipt(session TEXT PRIMARY KEY,saveId TEXT NOT NULL,payload TEXT NOT NULL)")
    /**
     * The receipt table is only created on first use, so its presence is checked first.
     * Without that check, the second query would fail on a database where neither has run.
     */
    fun hasReceipt(pos:PosApp,sessionId:String,saveId:String)=pos.store.readableDatabase.let { db-> db.rawQuery("SELECT 1 FROM sqlite_master WHERE type='table' AND name='online_import_receipt'",null).use { it.moveToFirst() } && db.rawQuery("SELECT 1 FROM online_import_receipt WHERE session=? AND saveId=?",arrayOf(sessionId,saveId)).use { c->c.moveToFirst() } }

    fun snapshot(store:Store,full:Boolean=true,includeImages:Boolean=false):Snapshot {
        val catalogStore=CatalogStore(store)
        val db=store.readableDatabase
        // Maps each product id to its catalogActive flag; products without a row here are treated
        // as enabled in the details below.
        val catalogActive=db.rawQuery("SELECT id,catalogActive FROM products",null).use { cursor->buildMap<Long,Boolean>{while(cursor.moveToNext())put(cursor.getLong(0),cursor.getInt(1)!=0)} }
        val images=linkedMapOf<String,ByteArray>()
        val imageRows=JSONArray()
        // Sorting by id keeps the product array order stable between snapshots.
        val products=store.products(full).sortedBy { it.id }
        val productsJson=JSONArray(products.map { product->
            val article=catalogStore.article(product)
            JSONObject().put("id",product.id.toString()).put("name",product.name).put("priceMinor",product.price).put("vatCode",product.vat).put("category",product.category).put("unit",article.unit).put("sku",article.sku).put("barcode",article.barcode).put("variable",article.variable).put("visible",article.visible).put("description",article.description).also {
                if(full) {
                    // A product without an image gets an empty hash, which apply reads as "no
                    // image".
                    val image=catalogStore.image(product.id);val hash=image?.let(::hash).orEmpty()
                    // Every image's hash goes into the revision rows, but bytes are collected only
                    // when includeImages is set.
                    if(image!=null) { imageRows.put(JSONArray().put(product.id.toString()).put(hash));if(includeImages)images[hash]=image }
                    // packageId 0 means no package and is written as an empty string; sourceKey is
                    // JSON null when demoKey is null.
                    it.put("details",JSONObject().put("enabled",catalogActive[product.id]!=false).put("favorite",article.favorite).put("position",article.position).put("weighted",article.weighted).put("packaging",article.packaging).put("noDiscount",article.noDiscount).put("packageId",if(article.packageId==0L)"" else article.packageId.toString()).put("factor",article.factor).put("groupIds",JSONArray(article.groups.map(Long::toString))).put("imageUrl",article.imageUrl).put("imageHash",hash).put("sourceKey",product.demoKey ?: JSONObject.NULL))
                }
            }
        })
        val result=JSONObject().put("products",productsJson).put("categories",JSONArray(catalogStore.categories().map(CatalogCategory::name))).put("units",JSONArray(catalogStore.units())).put("taxes",JSONArray(catalogStore.taxes().map { JSONObject().put("code",it.code).put("rate",it.rate ?: JSONObject.NULL) }))
        // schemaVersion 2 and groups appear only in full snapshots, and apply keys its full
        // handling on that version.
        if(full) result.put("schemaVersion",2).put("groups",JSONArray(catalogStore.groups().map { JSONObject().put("id",it.id.toString()).put("name",it.name) }))
        // The revision is a hash over the raw rows of every catalog table
        val tables=JSONArray()
        (listOf("products","catalog_articles","catalog_categories","catalog_units","catalog_taxes","catalog_groups")).forEach { table->
            val rows=JSONArray(); db.rawQuery("SELECT * FROM $table ORDER BY rowid",null).use { cursor-> rows.put(JSONArray(cursor.columnNames.toList())); while(cursor.moveToNext()) rows.put(JSONArray().also { r-> for(i in 0 until cursor.columnCount) r.put(if(cursor.isNull(i))JSONObject.NULL else cursor.getString(i)) }) }
            tables.put(JSONArray().put(table).put(rows))
        }
        // In full mode image changes also alter the revision; a non-full revision ignores images,
        // so full and non-full revisions of the same data differ.
        if(full) tables.put(JSONArray().put("catalog_images").put(imageRows))
        return Snapshot(hash(tables.toString().toByteArray(Charsets.UTF_8)),result,images)
    }

    /**
     * Runs all checks and writes inside catalogStore.transaction and returns the receipt; each
     * failed check or require throws out of the block.
     */
    fun apply(context:Context,store:Store,sessionId:String,pending:JSONObject,downloadedImages:Map<String,ByteArray> = emptyMap()):JSONObject {
        val catalogStore=CatalogStore(store)
        return catalogStore.transaction {
            val db=store.writableDatabase
            createReceiptTable(db)
            val saveId=pending.getString("saveId")
            // An already applied save returns its stored receipt
            db.rawQuery("SELECT payload FROM online_import_receipt WHERE session=? AND saveId=?",arrayOf(sessionId,saveId)).use { if(it.moveToFirst()) return@transaction JSONObject(it.getString(0)) }
            // A non-empty cart blocks the import.
            check(store.cart().isEmpty()) { "Închide bonul în curs înainte de aplicare." }
            require(System.currentTimeMillis()<pending.getLong("expiresUnixMilliseconds")) { "Sesiunea a expirat." }
            // A missing schemaVersion counts as 1; only 2 enables details, images and
            // catalogActive updates.
            val fullSchema=pending.optInt("schemaVersion",1)==2
            // Images are included when full so a target hash already stored locally can be reused
            // without being downloaded.
            val current=snapshot(store,fullSchema,fullSchema)
            require(current.revision==pending.getString("baseRevision")) { "Nomenclatorul local a fost modificat între timp. Pornește o sesiune nouă pentru a păstra modificările locale." }
            val localProducts=store.products(fullSchema).associateBy { it.id.toString() }
            val rows=pending.getJSONArray("products")
            // At most 10,000 product rows are accepted.
            require(rows.length()<=10_000)
            val resolved=(0 until rows.length()).map { rows.getJSONObject(it) }
            // IDs must be unique and cover every local product, so the import may add products but
            // never leave one out.
            require(resolved.map { it.getString("id") }.let { ids -> ids.distinct().size==ids.size && ids.containsAll(localProducts.keys) }) { "Lista articolelor este incompletă." }
            // The backup is taken only after validation and before any write, and expiry is
            // checked again because the backup takes time.
            ImportBackupStorage.create(context,store)
            require(System.currentTimeMillis()<pending.getLong("expiresUnixMilliseconds")) { "Timpul pentru salvare a expirat în timpul backupului. Nomenclatorul nu a fost modificat." }
            val articles=localProducts.mapValues { catalogStore.article(it.value) }
            // Maps the string id from the payload to the numeric product id; new products are
            // added to it below.
            val byGlobal=localProducts.mapValues { it.value.id }.toMutableMap()
            resolved.forEach { item->
                val globalId=item.getString("id")
                // IDs that already exist locally are skipped; any other id must be "new:" followed
                // by a valid UUID.
                if(globalId in byGlobal) return@forEach
                require(globalId.startsWith("new:") && runCatching { UUID.fromString(globalId.removePrefix("new:")) }.isSuccess) { "Failed requirement." }
                val values=ContentValues(); values.put("name",item.getString("name")); values.put("price",item.getLong("priceMinor")); values.put("vat",item.getInt("vatCode")); values.put("category",item.getString("category"))
                // The inserted row id becomes the product's id, so later packageId references to
                // "new:" ids resolve through byGlobal.
                byGlobal[globalId]=db.insertOrThrow("products",null,values)
            }
            // Clears sku, barcode and packId before rewriting, for all articles in full mode but
            // only catalogActive ones otherwise, so every value comes from the rows saved next.
            db.execSQL("UPDATE catalog_articles SET sku='',barcode='',packId=0"+if(fullSchema)"" else " WHERE catalogActive=1")
            // Packaging articles are saved first
            resolved.sortedBy { if(it.optJSONObject("details")?.optBoolean("packaging")==true) 0 else 1 }.forEach { item->
                val globalId=item.getString("id")
                val old=articles[globalId]
                // Existing products keep their other fields and take the new name, price, vat and
                // category; new ones are built with their inserted id.
                val product=old?.product?.copy(name=item.getString("name"),price=item.getLong("priceMinor"),vat=item.getInt("vatCode"),category=item.getString("category")) ?: Product(byGlobal.getValue(globalId),item.getString("name"),item.getLong("priceMinor"),item.getInt("vatCode"),item.getString("category"))
                var article=(old ?: Article(product)).copy(product=product,sku=item.getString("sku"),barcode=item.getString("barcode"),description=item.getString("description"),unit=item.getString("unit"),variable=item.getBoolean("variable"),visible=item.getBoolean("visible"))
                var enabled=true
                var updatedImage:ByteArray?=null
                var removedImage=false
                if(fullSchema) {
                    val details=item.getJSONObject("details")
                    // The row's sourceKey must equal the local demoKey; a missing or null
                    // sourceKey becomes null, so new products must not carry one.
                    require(details.optString("sourceKey").takeUnless { details.isNull("sourceKey") }==old?.product?.demoKey) { "Identificator de origine diferit." }
                    // A non-empty packageId must be a known id, or getValue throws.
                    val packageId=details.getString("packageId").let { if(it.isEmpty()) 0L else byGlobal.getValue(it) }
                    val groups=details.getJSONArray("groupIds");val groupIds=(0 until groups.length()).map { groups.getString(it).toLong() }
                    article=article.copy(favorite=details.getBoolean("favorite"),position=details.getInt("position"),weighted=details.getBoolean("weighted"),packaging=details.getBoolean("packaging"),noDiscount=details.getBoolean("noDiscount"),packageId=packageId,factor=details.getInt("factor"),groups=groupIds,imageUrl=details.getString("imageUrl"))
                    enabled=details.getBoolean("enabled")
                    val targetHash=details.getString("imageHash")
                    val localImage=old?.let { catalogStore.image(it.product.id) }
                    val localHash=localImage?.let(::hash).orEmpty()
                    if(targetHash!=localHash) {
                        // An empty target hash means the image is removed; otherwise the bytes
                        // come from downloadedImages first, then the current snapshot.
                        if(targetHash.isEmpty()) removedImage=true else {
                            updatedImage=downloadedImages[targetHash] ?: current.images[targetHash] ?: error("Imaginea nu a fost transferată.")
                            // Accepts at most 2 MiB, i.e. 2,097,152 bytes, and the bytes must hash
                            // to the target.
                            require(updatedImage.size<=2*1024*1024 && hash(updatedImage)==targetHash) { "Imaginea transferată este invalidă." }
                            val options=BitmapFactory.Options().apply { inJustDecodeBounds=true }
                            // Only bounds are decoded; bytes that cannot be decoded leave outWidth
                            // and outHeight outside 1..4096, which fails the check below.
                            BitmapFactory.decodeByteArray(updatedImage,0,updatedImage.size,options)
                            require(options.outWidth in 1..4096 && options.outHeight in 1..4096) { "Imaginea este invalidă sau depășește 4096 pixeli." }
                        }
                    }
                }
                // saveArticle returns the product id used to set catalogActive in both tables;
                // products is keyed by id, catalog_articles by product.
                val productId=catalogStore.saveArticle(article,updatedImage,removedImage)
                if(fullSchema) listOf("products","catalog_articles").forEach { table->db.execSQL("UPDATE $table SET catalogActive=? WHERE ${if(table=="products")"id" else "product"}=?",arrayOf(if(enabled)1L else 0L,productId)) }
            }
            // The receipt's baseRevision is taken after saving, so a later session can start from
            // the saved state.
            val saved=snapshot(store,fullSchema,false)
            require(System.currentTimeMillis()<pending.getLong("expiresUnixMilliseconds")) { "Confirmarea salvării a depășit limita de timp. Nicio modificare nu a fost aplicată." }
            val receipt=JSONObject().put("saveId",saveId).put("applied",true).put("baseRevision",saved.revision).put("catalog",saved.catalog)
            // REPLACE keeps a single receipt per session and save id.
            db.execSQL("INSERT OR REPLACE INTO online_import_receipt(session,saveId,payload) VALUES(?,?,?)",arrayOf(sessionId,saveId,receipt.toString()))
            receipt
        }
    }

    /**
     * The table is created first so the delete works on a database where it does not exist yet; it
     * removes every receipt of the session.
     */
    fun forget(pos:PosApp,sessionId:String) {
        createReceiptTable(pos.store.writableDatabase)
        pos.store.writableDatabase.delete("online_import_receipt","session=?",arrayOf(sessionId))
    }
}
