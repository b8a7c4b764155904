/*
 * Keeps a SQLite table of applied catalog revisions for each catalog and reads it back in pages.
 * install creates the table and backfills a row with no applied time for each positive revision in
 * cloud_catalog_control. record adds a timestamped row inside the caller's transaction, and list
 * returns the current catalog's rows, newest revision first. The (catalog, revision) primary key
 * with INSERT OR IGNORE keeps one row per revision, so the first name and time stored for it stay.
 */
package ro.dorsaren.micropos

import android.database.sqlite.SQLiteDatabase

object CatalogSyncHistory {
    /**
     * applied holds epoch millis from record, or null for rows backfilled by install.
     */
    data class Entry(val revision: Long, val name: String, val applied: Long?)

    fun install(db: SQLiteDatabase) {
        db.execSQL("""CREATE TABLE IF NOT EXISTS cloud_catalog_sync_history(catalog TEXT NOT NULL,revision INTEGER NOT NULL,name TEXT NOT NULL,applied INTEGER,PRIMARY KEY(catalog,revision))""")
        db.execSQL(
            """INSERT OR IGNORE INTO cloud_catalog_sync_history
               SELECT catalog,revision,'Nomenclatoare · versiunea ' || revision,NULL
               FROM cloud_catalog_control WHERE revision>0""",
        )
    }

    // Înlocuiește „Â·” cu punctul median în etichete.
    fun repairLabels(db: SQLiteDatabase) {
        db.execSQL(
            """UPDATE cloud_catalog_sync_history
               SET name=replace(name,?,?)
               WHERE instr(name,?)>0""",
            arrayOf("Â·", "·", "Â·"),
        )
    }

    fun record(db: SQLiteDatabase, version: CloudCatalogData.Version) {
        // Throws unless the caller holds a transaction, so this row commits or rolls back with the
        // caller's other writes.
        check(db.inTransaction())
        db.execSQL(
            """INSERT OR IGNORE INTO cloud_catalog_sync_history(catalog,revision,name,applied)
               VALUES(?,?,?,?)""",
            arrayOf(version.catalog, version.revision, "Nomenclatoare · versiunea ${version.revision}", System.currentTimeMillis()),
        )
    }

    fun list(store: Store, limit: Int = 50, offset: Int = 0): List<Entry> {
        val version = CloudCatalogData.version(store)
        val db = store.readableDatabase
        // limit is clamped to 1..100 and a negative offset to 0; for example, limit 0 queries 1
        // row.
        return db.rawQuery(
            """SELECT revision,name,applied
               FROM cloud_catalog_sync_history
               WHERE catalog=?
               ORDER BY revision DESC LIMIT ? OFFSET ?""",
            arrayOf(version.catalog, limit.coerceIn(1, 100).toString(), offset.coerceAtLeast(0).toString()),
        ).use { cursor ->
            buildList {
                // Checks for SQL NULL first so backfilled rows map to a null applied time.
                while (cursor.moveToNext()) add(Entry(cursor.getLong(0), cursor.getString(1), cursor.isNull(2).let { if (it) null else cursor.getLong(2) }))
            }
        }
    }
}
