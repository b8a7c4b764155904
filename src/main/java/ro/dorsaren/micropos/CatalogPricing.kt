/*
 * Computes package and option prices for cart lines. During a schema upgrade it also rewrites open
 * sales so that a package's value sits on its fiscal child line instead of on the parent. upgrade
 * adds two columns to lines, collects the cart and held sales that have package lines, and runs
 * migrateOpenSale on each one. migrateOpenSale calls migratePackages first. It recomputes the
 * sale's amount and discount cap only when at least one package moved. Quantities are in
 * thousandths, so lineValue(price, 1000) equals price.
 */
package ro.dorsaren.micropos

import android.database.sqlite.SQLiteDatabase

/**
 * Preturile articolelor pachet si migrarea vanzarilor deschise care au
 * pachete: valoarea pachetului trece pe copilul fiscal.
 **/
object CatalogPricing {

    /* Suma alegerilor fara produs sau cu pret negativ; acestea raman pe
       articolul parinte. */
    fun parentPart(choices: List<SaleChoice>): Long = choices.sumOf {
        // Example: choices (productId 0, price 0), (productId 7, price -200) and (productId 7,
        // price 300) sum to 0 - 200 + 0 = -200. A choice with a product and a negative price
        // counts here and is also a fiscalChild.
        if (it.productId == 0L || it.price < 0) it.price else 0L
    }

    /* Alegerile cu produs si pret propriu devin linii fiscale separate. */
    fun fiscalChild(choice: SaleChoice): Boolean = choice.productId != 0L && choice.price != 0L

    /**
     * factor is treated as a quantity in thousandths. Price 250 with factor 4000 gives
     * (250*4000+500)/1000 = 1000. lineValue throws ArithmeticException when the product overflows
     * a Long.
     */
    fun packagePrice(price: Long, factor: Int): Long = lineValue(price, factor)

    /* Adauga coloanele noi si migreaza vanzarile deschise care au pachete. */
    fun upgrade(db: SQLiteDatabase) {
        // Existing lines get attributeSlot -1. migratePackages joins only children with a negative
        // slot, so every pre-existing child qualifies.
        db.execSQL("ALTER TABLE lines ADD COLUMN attributeSlot INTEGER NOT NULL DEFAULT -1")
        db.execSQL("ALTER TABLE lines ADD COLUMN fixedQty INTEGER NOT NULL DEFAULT 0")
        // Sale ids are collected and the cursor is closed before any migration writes to lines.
        val sales = mutableListOf<String>()
        db.rawQuery(
            """SELECT DISTINCT l.sale FROM lines l JOIN sales s ON s.id=l.sale
            WHERE l.packFactor>0 AND s.state IN ('cart','held')""", null,
        ).use { while (it.moveToNext()) sales += it.getString(0) }
        sales.forEach { migrateOpenSale(db, it) }
    }

    fun migrateOpenSale(db: SQLiteDatabase, sale: String) {
        // Sales with no migrated package keep their stored amount and discount.
        if (!migratePackages(db, sale)) return
        var total = 0L
        var excluded = 0L
        // Recomputes each line's net from its updated price and quantity. Excluded lines are
        // summed apart, so the sale discount applies only to the others.
        db.rawQuery(
            "SELECT qty,price,discountMode,discountValue,excluded FROM lines WHERE sale=?",
            arrayOf(sale),
        ).use { cursor -> while (cursor.moveToNext()) {
            val discount = LineDiscount(DiscountMode.valueOf(cursor.getString(2)), cursor.getLong(3))
            val net = discount.net(lineValue(cursor.getLong(1), cursor.getInt(0)))
            if (cursor.getInt(4) == 0) total += net else excluded += net
        } }
        // Reads the sale-level discount from the sales row with this id.
        val discount = db.rawQuery("SELECT discountMode,discountValue FROM sales WHERE id=?", arrayOf(sale)).use {
            it.moveToFirst()
            LineDiscount(DiscountMode.valueOf(it.getString(0)), it.getLong(1))
        }
        // A value discount is capped at the non-excluded total: total 800 with value 1000 stores
        // 800. A percent discount is stored unchanged.
        val cap = if (discount.mode == DiscountMode.VALUE) minOf(total, discount.value) else discount.value
        // Only held sales get a recomputed amount: the discounted total plus the excluded lines.
        // Cart sales keep their amount but still store the capped discount value.
        db.execSQL("UPDATE sales SET amount=CASE WHEN state='held' THEN ? ELSE amount END,discountValue=? WHERE id=?",
            arrayOf(discount.net(total) + excluded, cap, sale))
    }

    /* Muta pretul pachetului pe copilul fiscal; intoarce true daca a migrat
       macar un pachet. */
    private fun migratePackages(db: SQLiteDatabase, sale: String): Boolean {
        data class Pack(val parent: Long, val child: Long, val price: Long, val qty: Int, val fixed: Boolean)

        // Pairs each package parent of the sale with its children whose attributeSlot is negative.
        // The weighted flag comes from the parent product's article, or 0 when the product has no
        // article.
        val packages = db.rawQuery(
            """SELECT p.entry,c.entry,c.price,p.packFactor,p.qty,COALESCE(a.weighted,0)
            FROM lines p JOIN lines c ON c.parent=p.entry AND c.sale=p.sale AND c.attributeSlot<0
            LEFT JOIN catalog_articles a ON a.product=p.product WHERE p.sale=? AND p.packFactor>0""",
            arrayOf(sale),
        ).use { cursor -> buildList {
            while (cursor.moveToNext()) {
                // A package counts as fixed when its article is weighted or its quantity is not a
                // whole number of units, for example qty 1500.
                val fixed = cursor.getInt(5) != 0 || cursor.getInt(4) % 1000 != 0
                val price = packagePrice(cursor.getLong(2), cursor.getInt(3))
                // A package whose price falls outside 1..999,999,999 is skipped, and its parent
                // keeps its packFactor.
                if (price !in 1..999_999_999) continue
                add(Pack(cursor.getLong(0), cursor.getLong(1), price, qty = packageQuantity(fixed, cursor.getInt(4)), fixed))
            }
        } }
        // Each child takes the package price and quantity. The parent's packFactor is then zeroed,
        // so the upgrade query no longer selects it.
        packages.forEach {
            db.execSQL("UPDATE lines SET price=?,qty=?,fixedQty=? WHERE entry=?",
                arrayOf(it.price, it.qty, if (it.fixed) 1 else 0, it.child))
            db.execSQL("UPDATE lines SET packFactor=0 WHERE entry=?", arrayOf(it.parent))
        }
        return packages.isNotEmpty()
    }

    /* Cantitatea fixa devine o singura unitate (1000 de miimi). */
    fun packageQuantity(fixed: Boolean, qty: Int): Int = if (fixed) 1000 else qty
}
