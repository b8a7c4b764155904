/*
 * Adds per-line VAT columns when missing and copies catalog rates into a sale's lines while it is
 * cart, held or pending.
 */
package ro.dorsaren.micropos

import android.database.sqlite.SQLiteDatabase

object ReceiptTaxSnapshot {
    fun install(db: SQLiteDatabase) {
        val columns = db.rawQuery("PRAGMA table_info(lines)", null).use { c ->
            buildSet { while (c.moveToNext()) add(c.getString(1)) }
        }
        // Checking the names first lets install run again without duplicate-column errors.
        if ("vatRate" !in columns) db.execSQL("ALTER TABLE lines ADD COLUMN vatRate INTEGER")
        if ("vatSource" !in columns) db.execSQL("ALTER TABLE lines ADD COLUMN vatSource TEXT")
    }

    fun freeze(db: SQLiteDatabase, sale: String) {
        // Lines with vatSource set keep their rate; an unmatched code stores a null rate still
        // marked Catalog.
        db.execSQL(
            """UPDATE lines SET vatRate=(SELECT rate FROM catalog_taxes WHERE code=lines.vat),
            vatSource='Catalog' WHERE sale=? AND vatSource IS NULL AND EXISTS
            (SELECT 1 FROM sales WHERE id=lines.sale AND state IN ('cart','held','pending'))""",
            arrayOf(sale)
        )
    }
}
