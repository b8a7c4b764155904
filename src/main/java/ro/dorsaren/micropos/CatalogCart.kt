/*
 * Writes catalog articles as rows of the current sale's lines table and keeps each parent row
 * consistent with its child rows. add and edit run inside store.editCatalogCart, which passes them
 * the database and the sale key. Both first check that what the caller holds still matches the
 * catalog or the stored rows, then validate option choices and prices before writing. A parent row
 * has parent 0, and its children carry the parent's entry id, an attributeSlot and a fixedQty
 * flag. copy duplicates a sale's rows and renumbers the parent links.
 */
package ro.dorsaren.micropos

import android.content.ContentValues
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import org.json.JSONArray
import org.json.JSONObject

/** Catalog-backed writes to the lines of a sale. */
object CatalogCart {
    /**
     * One child row to insert: slot is the choice's index in the parent's option list, or -1 for
     * packaging, and fixed marks a row whose quantity does not follow the parent's.
     */
    private data class Child(val product: Product, val slot: Int, val fixed: Boolean = false)

    /**
     * Builds one lines row from a product snapshot. The defaults parent 0 and slot -1 describe a
     * top-level line, and a null vatRate is stored as SQL NULL.
     */
    private fun values(
        sale: String,
        p: Product,
        qty: Int,
        parent: Long = 0,
        slot: Int = -1,
        fixed: Boolean = false
    ) = ContentValues().apply {
        put("sale", sale)
        put("product", p.id)
        put("name", p.name)
        put("price", p.price)
        put("vat", p.vat)
        if (p.vatRate == null) putNull("vatRate") else put("vatRate", p.vatRate)
        put("vatSource", "Catalog")
        put("qty", qty)
        put("unit", p.unit)
        put("department", p.department)
        put("category", p.category)
        put("attributes", p.attributes)
        put("excluded", if (p.excluded) 1 else 0)
        put("parent", parent)
        put("attributeSlot", slot)
        put("fixedQty", if (fixed) 1 else 0)
    }

    /**
     * Reads back the JSON that attributes writes. getString throws if name is absent, while group,
     * price and productId fall back to empty or 0.
     */
    fun choices(raw: String): List<SaleChoice> =
        JSONArray(raw).let { a -> (0 until a.length()).map { i -> a.getJSONObject(i).let { o ->
            SaleChoice(o.optString("group"), o.getString("name"), o.optLong("price"), o.optLong("productId"))
        } } }

    private fun attributes(groups: List<CatalogGroup>, choices: List<SaleChoice>, previous: List<SaleChoice> = emptyList()): String {
        // No two choices may share both group and name.
        require(choices.map { it.group to it.name }.toSet().size == choices.size)
        groups.forEach { g ->
            val n = choices.count { it.group == g.name }
            // Each group needs between min and max choices, so min 1 and max 1 means exactly one,
            // and a group with no choices counts as 0.
            require(g.min <= n && n <= g.max) { "Verifică selecția pentru ${g.name}" }
        }
        choices.forEach { c ->
            require(groups.any { g -> g.name == c.group && g.options.any {
                // A choice must match an enabled option of its own group by name and product id.
                // Its price must equal the option's current price unless the same choice was
                // already on the line, so an edit can keep a price the catalog has since changed.
                it.enabled && it.name == c.name && it.productId == c.productId && (it.price == c.price || c in previous)
            } }) { "Opțiunile articolului s-au modificat." }
        }
        return JSONArray().also { a -> choices.forEach { a.put(JSONObject().put("group", it.group).put("name", it.name)
            .put("price", it.price).put("productId", it.productId)) } }.toString()
    }

    /**
     * Freezes catalog data onto the product. department falls back to 1 when the category is
     * missing or its department is not positive, and vatRate stays null when no tax has the
     * product's vat code.
     */
    private fun snapshot(a: Article, categories: List<CatalogCategory>, catalog: CatalogStore): Product {
        val base = a.product
        return base.copy(
            unit = a.unit,
            department = categories.find { it.name == a.product.category }?.department?.takeIf { it > 0 } ?: 1,
            excluded = a.packaging || a.noDiscount,
            vatRate = catalog.taxes().find { it.code == a.product.vat }?.rate
        )
    }

    private fun linked(store: Store, id: Long, catalog: CatalogStore, categories: List<CatalogCategory>): Product =
        snapshot(catalog.article(store.product(id) ?: error("Articolul a fost șters.")), categories, catalog)

    private fun attributeChildren(store: Store, choices: List<SaleChoice>, previous: Map<SaleChoice, Product> = emptyMap()): List<Child> {
        // Only choices accepted by CatalogPricing.fiscalChild become child rows. withIndex keeps
        // each choice's position in the full list, and that position is stored as attributeSlot so
        // edit can map a row back to its choice.
        val fiscal = choices.withIndex().filter { CatalogPricing.fiscalChild(it.value) }
        if (fiscal.isEmpty()) return emptyList()
        val catalog = CatalogStore(store); val categories = catalog.categories()
        // A kept choice reuses its stored product from previous; otherwise the linked product is
        // reloaded and given the absolute value of the choice's price.
        return fiscal.map { (slot, choice) ->
            Child(previous[choice] ?: linked(store, choice.productId, catalog, categories).copy(price = kotlin.math.abs(choice.price)), slot)
        }
    }

    /** Compares two line products ignoring the row ids. */
    private fun sameSnapshot(old: Product, fresh: Product): Boolean =
        old.copy(lineId = 0, parent = 0) == fresh.copy(lineId = 0, parent = 0)

    /**
     * CatalogPricing.packageQuantity derives each child's quantity from its fixed flag and the
     * parent quantity.
     */
    private fun insertChildren(db: SQLiteDatabase, sale: String, parent: Long, qty: Int, children: List<Child>) = children.forEach { child ->
        db.insertOrThrow("lines", null, values(sale, child.product, CatalogPricing.packageQuantity(child.fixed, qty), parent, child.slot, child.fixed))
    }

    private fun validPrice(price: Long, qty: Int, options: List<SaleChoice>) {
        val children = options.filter { CatalogPricing.fiscalChild(it) }
        // A parent whose line value is zero passes only when some fiscal child, priced at its
        // absolute value, gives a positive lineValue at this quantity.
        require(price in 0..999_999_999 && (lineValue(price, qty) > 0 || children.any { lineValue(kotlin.math.abs(it.price), qty) > 0 })) { "Prețul rezultat este în afara limitelor." }
    }

    fun add(store: Store, a: Article, base: Long, qty: Int, choices: List<SaleChoice>): Long =
        store.editCatalogCart { db, sale ->
            val catalog = CatalogStore(store)
            val live = store.product(a.product.id) ?: error("Articolul a fost șters.")
            // Fails when the product is gone, inactive or hidden, or when the article rebuilt from
            // the live product differs from the caller's.
            require(store.activeProduct(a.product.id) && a.visible && catalog.article(live) == a) { "Articolul a fost modificat. Selectează-l din nou." }
            require((a.variable || base == live.price) && base in 1L..999_999_999L && qty in 1..9_999_999)
            // Non-weighted quantities must be multiples of 1000, so 3 units is 3000.
            require(a.weighted || qty % 1000 == 0) { "Articolul se vinde în unități întregi." }
            val groups = catalog.saleGroups(a)
            val parentAttrs = attributes(groups, choices)
            // The choices' parent part is added to the base, e.g. base 500 plus a part of 150
            // stores 650.
            val categories = catalog.categories(); val product = snapshot(a, categories, catalog).copy(price = base + CatalogPricing.parentPart(choices), attributes = parentAttrs)
            validPrice(product.price, qty, choices)
            val packaging = if (a.packageId == 0L) null else {
                linked(store, a.packageId, catalog, categories).let { it.copy(price = CatalogPricing.packagePrice(it.price, a.factor).also { p -> require(p in 1..999_999_999L) { "Ambalajul sau factorul este invalid." } }) }
            }
            val children = attributeChildren(store, choices).toMutableList()
            // Packaging follows the attribute children with slot -1, and it is a fixed row only
            // for weighted articles.
            if (packaging != null) children.add(Child(packaging, -1, a.weighted))
            val current = store.lines(sale)
            val existing = current.filter { it.product.parent != 0L }.groupBy { it.product.parent }
            // Finds an undiscounted top-level line with the same snapshot whose children match the
            // new ones one by one in stored order. The SQL count is needed because sameSnapshot
            // compares products only and cannot see fixedQty.
            val match = current.filter { it.product.parent == 0L && it.discount.value == 0L && sameSnapshot(it.product, product) }.find { parent ->
                val rows = existing[parent.product.lineId].orEmpty()
                rows.size == children.size && rows.indices.all { sameSnapshot(rows[it].product, children[it].product) } &&
                    db.rawQuery("SELECT count(*) FROM lines WHERE sale=? AND parent=? AND fixedQty=1", arrayOf(sale, parent.product.lineId.toString())).use { c -> c.moveToFirst(); c.getInt(0) } == children.count { it.fixed }
            }
            if (match != null) {
                // Merging adds quantities, e.g. 2000 plus 1000 gives 3000, capped at 9_999_999.
                // Fixed children keep their quantity.
                val next = match.milli + qty; require(next <= 9_999_999) { "Cantitatea maximă a fost depășită." }
                db.execSQL("UPDATE lines SET qty=? WHERE entry=?", arrayOf(next, match.product.lineId))
                db.execSQL("UPDATE lines SET qty=? WHERE sale=? AND parent=? AND fixedQty=0", arrayOf(next, sale, match.product.lineId))
                match.product.lineId
            } else db.insertOrThrow("lines", null, values(sale, product, qty)).also { parent -> insertChildren(db, sale, parent, qty, children) }
        }

    fun edit(store: Store, expected: Line, qty: Int, discount: LineDiscount, selected: List<SaleChoice>? = null): Unit =
        store.editCatalogCart { db, sale ->
            val lines = store.lines(sale)
            val locked = lines.find { it.product.lineId == expected.product.lineId }
            // The stored line must still equal the caller's copy, so an edit based on stale data
            // fails.
            require(locked == expected) { "Linia de bon s-a modificat." }
            val id = expected.product.lineId; require(expected.product.parent == 0L) { "Modifică articolul principal." }
            // Lines flagged excluded cannot carry a discount.
            require(qty >= 0 && qty < 10_000_000 && (!expected.product.excluded || discount.value == 0L)) { "Failed requirement." }
            // An unchanged quantity passes as is. A new quantity must be whole unless the article
            // is weighted.
            require(qty == expected.milli || qty % 1000 == 0 || CatalogStore(store).article(expected.product).weighted) { "Articolul se vinde în unități întregi." }
            val args = arrayOf(sale, id.toString())
            // Zero removes the children first, then the parent.
            if (qty == 0) { db.delete("lines", "sale=? AND parent=?", args); db.delete("lines", "sale=? AND entry=?", args) }
            else {
                val previous = choices(expected.product.attributes)
                var price = expected.product.price; var attributes = expected.product.attributes
                if (selected != null) {
                    val catalog = CatalogStore(store)
                    attributes = attributes(catalog.saleGroups(catalog.article(expected.product)), selected, previous)
                    // Swaps the old parent part for the new one, e.g. 650 with old part 150 and
                    // new part 200 becomes 700.
                    price = price - CatalogPricing.parentPart(previous) + CatalogPricing.parentPart(selected)
                    val linesById = lines.associateBy { it.product.lineId }
                    val preserved = mutableMapOf<SaleChoice, Product>()
                    // Each attribute child is keyed by the previous choice at its slot, so choices
                    // kept in the new selection reuse their stored product.
                    db.rawQuery("SELECT entry,attributeSlot FROM lines WHERE sale=? AND parent=? AND attributeSlot>=0", args).use { cursor ->
                        while (cursor.moveToNext()) preserved[previous[cursor.getInt(1)]] = linesById.getValue(cursor.getLong(0)).product
                    }
                    // Only attribute children are replaced, and packaging rows with slot -1 stay.
                    db.delete("lines", "sale=? AND parent=? AND attributeSlot>=0", args)
                    insertChildren(db, sale, id, qty, attributeChildren(store, selected, preserved))
                }
                validPrice(price, qty, selected ?: previous)
                // A value discount may not exceed the line value at the new price and quantity.
                if (discount.mode == DiscountMode.VALUE) require(discount.value <= lineValue(price, qty)) { "Discountul depășește valoarea liniei." }
                db.execSQL("UPDATE lines SET qty=?,price=?,attributes=?,discountMode=?,discountValue=? WHERE sale=? AND entry=?", arrayOf(qty, price, attributes, discount.mode.name, discount.value, sale, id))
                // All children take the new quantity except fixed ones, which are reset to 1000.
                db.execSQL("UPDATE lines SET qty=CASE WHEN fixedQty=1 THEN 1000 ELSE ? END WHERE sale=? AND parent=?", arrayOf(qty, sale, id))
            }
        }

    fun copy(db: SQLiteDatabase, source: String, target: String, migrateOpen: Boolean = true) {
        val parents = mutableMapOf<Long?, Long>()
        // Entry order puts each parent before its children, so its new id is already in parents
        // when they are copied. Otherwise getValue throws.
        db.rawQuery("SELECT * FROM lines WHERE sale=? ORDER BY entry", arrayOf(source)).use { cursor ->
            while (cursor.moveToNext()) {
                val values = ContentValues()
                DatabaseUtils.cursorRowToContentValues(cursor, values)
                val oldId = values.getAsLong("entry"); val oldParent = values.getAsLong("parent")
                // Removing entry lets the insert assign a fresh id.
                values.remove("entry"); values.put("sale", target)
                if (oldParent != 0L) values.put("parent", parents.getValue(oldParent))
                parents[oldId] = db.insertOrThrow("lines", null, values)
            }
        }
        if (migrateOpen) CatalogPricing.migrateOpenSale(db, target)
    }
}
