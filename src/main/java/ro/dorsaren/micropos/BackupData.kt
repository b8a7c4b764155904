/*
 * Backs up the app's SQLite database and restores it from such a copy. Export copies every user
 * table into a scratch database, checks it, and zips it next to a lowercase hex SHA-256 of its
 * bytes. Read turns a picked stream, either a ZIP or a raw database, into a size-capped temporary
 * file and checks the hash when one is present. Inspect validates that file against the live
 * schema and upgrades an older copy in place. Restore validates the copy again and replaces all
 * live rows inside one transaction, so it expects a file that read returned.
 */
package ro.dorsaren.micropos

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.security.DigestInputStream
import java.security.DigestOutputStream
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

object BackupData {
    /**
     * Summary of a validated copy: its schema version, its product count and its count of sales
     * whose state is not 'cart'.
     */
    data class Preview(
        val version: Int,
        val products: Long,
        val receipts: Long
    )

    private const val DB_ENTRY = "micropos.db3"
    private const val HASH_ENTRY = "micropos.sha256"
    /**
     * Byte cap applied to each copied stream: the spooled archive, the database entry or a raw
     * database file.
     */
    private const val MAX_BYTES = 2147483648L

    /**
     * Only names matching this are quoted, so a name can never hold a double quote that would
     * break out of the quoting in quoted().
     */
    private val namePattern = Regex("[A-Za-z_][A-Za-z0-9_]*")

    private fun quoted(name: String): String {
        require(namePattern.matches(name)) { "Identificator SQLite necunoscut." }
        return "\"$name\""
    }

    private fun SQLiteDatabase.single(sql: String): Long {
        rawQuery(sql, null).use { cursor ->
            cursor.moveToFirst()
            return cursor.getLong(0)
        }
    }

    private fun SQLiteDatabase.strings(sql: String): List<String> {
        return rawQuery(sql, null).use { cursor ->
            buildList {
                while (cursor.moveToNext()) add(cursor.getString(0))
            }
        }
    }

    /**
     * User tables sorted by name, without sqlite_ internals (the ESCAPE makes '_' literal) or
     * android_metadata; validate relies on this order when it compares lists with ==, and restore
     * when it deletes in reverse.
     */
    private fun SQLiteDatabase.tables(): List<String> = strings(
        "SELECT name FROM sqlite_master WHERE type='table'" +
            "\n            AND name NOT LIKE 'sqlite\\_%' ESCAPE '\\' AND name!='android_metadata' ORDER BY name"
    )
    /**
     * Index 1 of each table_info row is the column name; an unusual table name fails in quoted()
     * before any SQL runs.
     */
    private fun SQLiteDatabase.columns(table: String): List<String> =
        rawQuery("PRAGMA table_info(${quoted(table)})", null).use { cursor ->
            buildList { while (cursor.moveToNext()) add(cursor.getString(1)) }
        }

    /**
     * The empty lambda is the database error handler, so a corrupt copy is reported to the caller
     * instead of going to the platform's default handling.
     */
    private fun File.readOnly(): SQLiteDatabase = SQLiteDatabase.openDatabase(
        path,
        null,
        SQLiteDatabase.OPEN_READONLY or SQLiteDatabase.NO_LOCALIZED_COLLATORS
    ) {}

    /**
     * quick_check(1) yields the single row "ok" when it finds nothing, and foreign_key_check
     * yields one row per violation, so any row at all fails.
     */
    private fun SQLiteDatabase.checks() {
        require(strings("PRAGMA quick_check(1)") == listOf("ok")) { "Baza de date este deteriorată." }
        require(!rawQuery("PRAGMA foreign_key_check", null).use { it.moveToFirst() }) {
            "Baza conține referințe nevalide."
        }
    }

    /**
     * setTransactionSuccessful runs only if block returns; if it throws, endTransaction rolls
     * everything back.
     */
    private fun <T> SQLiteDatabase.transaction(block: () -> T): T {
        beginTransactionNonExclusive()
        try {
            return block().also { setTransactionSuccessful() }
        } finally {
            endTransaction()
        }
    }

    /**
     * Binds each cell by its stored SQLite type so copied values keep that type; statement
     * parameters are 1-based, hence i + 1.
     */
    private fun SQLiteStatement.bindRow(cursor: android.database.Cursor) {
        for (i in 0 until cursor.columnCount) {
            when (cursor.getType(i)) {
                android.database.Cursor.FIELD_TYPE_NULL -> bindNull(i + 1)
                android.database.Cursor.FIELD_TYPE_INTEGER -> bindLong(i + 1, cursor.getLong(i))
                android.database.Cursor.FIELD_TYPE_FLOAT -> bindDouble(i + 1, cursor.getDouble(i))
                android.database.Cursor.FIELD_TYPE_BLOB -> bindBlob(i + 1, cursor.getBlob(i))
                else -> bindString(i + 1, cursor.getString(i))
            }
        }
    }

    /**
     * Copies by the source's column names; the target may have extra columns, which take their
     * defaults. Example: source (id,name), target (id,name,price) gives INSERT INTO
     * "t"("id","name") VALUES(?,?).
     */
    private fun copyRows(source: SQLiteDatabase, target: SQLiteDatabase, name: String) {
        val sourceColumns = source.columns(name)
        val targetColumns = target.columns(name)
        require(sourceColumns.isNotEmpty() && targetColumns.containsAll(sourceColumns)) {
            "Structură incompatibilă pentru tabelul $name"
        }
        val list = sourceColumns.joinToString(",") { quoted(it) }
        val placeholders = sourceColumns.joinToString(",") { "?" }
        target.compileStatement("INSERT INTO ${quoted(name)}($list) VALUES($placeholders)").use { statement ->
            source.rawQuery("SELECT $list FROM ${quoted(name)}", null).use { cursor ->
                while (cursor.moveToNext()) {
                    statement.bindRow(cursor)
                    statement.executeInsert()
                }
            }
        }
    }

    /**
     * Recreates each table from its stored CREATE statement and fills it, then adds explicit
     * indexes (automatic ones have NULL sql and come from the table constraints), copies
     * user_version, and runs checks on the result.
     */
    private fun createSnapshot(source: SQLiteDatabase, file: File) {
        SQLiteDatabase.openOrCreateDatabase(file, null).use { target ->
            target.transaction {
                for (table in source.tables()) {
                    val schema = source.rawQuery(
                        "SELECT sql FROM sqlite_master WHERE type='table' AND name=?",
                        arrayOf(table)
                    ).use { cursor ->
                        cursor.moveToFirst()
                        cursor.getString(0)
                    }
                    target.execSQL(schema)
                    copyRows(source, target, table)
                }
                source.strings("SELECT sql FROM sqlite_master WHERE type='index' AND sql IS NOT NULL")
                    .forEach(target::execSQL)
                target.version = source.version
            }
            target.checks()
        }
    }

    private fun consistentSnapshot(live: SQLiteDatabase, scratch: File) {
        // A connection already inside a transaction is copied through directly, so the snapshot
        // sees that transaction's own view of the data.
        if (live.inTransaction()) {
            createSnapshot(live, scratch)
            return
        }
        File(live.path).readOnly().use { stable ->
            // Retry while another writer changes the database during the copy.
            repeat(3) {
                // data_version changes when another connection commits, so equal values before and
                // after mean the copy saw a single state.
                val before = stable.single("PRAGMA data_version")
                val result = runCatching { createSnapshot(stable, scratch) }
                val after = stable.single("PRAGMA data_version")
                // If the copy failed while nothing changed, getOrThrow rethrows its error; a
                // failure during a change is retried like any other change.
                if (before == after) return result.getOrThrow()
                // deleteDatabase also removes the scratch file's journal files, so the next try
                // starts from an empty database.
                SQLiteDatabase.deleteDatabase(scratch)
            }
            error("Datele au fost modificate în timpul copierii. Reîncearcă după finalizarea bonului.")
        }
    }

    fun export(context: Context, store: Store, archive: File) {
        // deleteDatabase in the finally block removes this scratch copy whether the export
        // succeeds or throws.
        val scratch = File.createTempFile("backup-db-", ".db3", context.cacheDir)
        try {
            val database = store.readableDatabase
            consistentSnapshot(database, scratch)
            val digest = MessageDigest.getInstance("SHA-256")
            FileOutputStream(archive).use { file -> ZipOutputStream(file).use { zip ->
                zip.putNextEntry(ZipEntry(DB_ENTRY))
                scratch.inputStream().use { input ->
                    DigestInputStream(input, digest).copyTo(zip)
                }
                zip.closeEntry()
                zip.putNextEntry(ZipEntry(HASH_ENTRY))
                zip.write(hex(digest.digest()).toByteArray(Charsets.US_ASCII))
                zip.closeEntry()
                zip.finish()
                // finish() writes the ZIP central directory first, then sync() forces the archive
                // to storage before the streams close.
                file.fd.sync()
            } }
        } finally {
            SQLiteDatabase.deleteDatabase(scratch)
        }
    }

    /**
     * Returns a temporary file the caller owns; on any error it is deleted and the error rethrown.
     */
    fun read(context: Context, input: InputStream): File {
        val result = File.createTempFile("restore-", ".db3", context.cacheDir)
        try {
            val buffered = if (input is BufferedInputStream) input else BufferedInputStream(input)
            buffered.use { stream ->
                // A leading 'P' marks a ZIP archive; anything else is taken as a raw database.
                stream.mark(4)
                val first = stream.read()
                stream.reset()
                // ZIP archives start with the bytes "PK", while an SQLite database file starts
                // with "SQLite format 3".
                if (first == 'P'.code) {
                    // The archive is spooled to disk because ZipFile needs a file to read entries
                    // from.
                    val temporaryArchive = File.createTempFile("restore-archive-", ".zip", context.cacheDir)
                    try {
                        temporaryArchive.outputStream().use { output ->
                            stream.copyBounded(output, MAX_BYTES)
                        }
                        unpack(temporaryArchive, result)
                    } finally {
                        temporaryArchive.delete()
                    }
                } else {
                    FileOutputStream(result).use { stream.copyBounded(it, MAX_BYTES) }
                }
            }
            // An empty raw input would produce an empty file, which is refused here.
            require(result.length() > 0) { "Fișierul ales este gol." }
            return result
        } catch (ex: Throwable) {
            SQLiteDatabase.deleteDatabase(result)
            throw ex
        }
    }

    /**
     * Accepts at most 8 non-directory entries: exactly one whose name ends in .db3 or .sqlite (any
     * case), written to result while hashed, an optional hash entry, and nothing else.
     */
    private fun unpack(input: File, result: File) {
        val digest = MessageDigest.getInstance("SHA-256")
        ZipFile(input).use { zip ->
            var databaseFound = false
            var expectedHash: String? = null
            var entries = 0
            for (entry in zip.entries()) {
                entries++
                require(entries <= 8 && !entry.isDirectory) { "Structură ZIP incompatibilă." }
                when {
                    entry.name.endsWith(".db3", true) || entry.name.endsWith(".sqlite", true) -> {
                        require(!databaseFound) { "Arhiva conține mai multe baze de date." }
                        FileOutputStream(result).use { output ->
                            zip.getInputStream(entry).use { bounded ->
                                bounded.copyBounded(DigestOutputStream(output, digest), MAX_BYTES)
                            }
                        }
                        databaseFound = true
                    }
                    entry.name == HASH_ENTRY -> {
                        require(expectedHash == null)
                        // The hash entry is capped at 128 bytes and trimmed, so a trailing newline
                        // still matches.
                        expectedHash = ByteArrayOutputStream().use { output ->
                            zip.getInputStream(entry).use { stream ->
                                stream.copyBounded(output, 128L)
                            }
                            output.toString("US-ASCII").trim()
                        }
                    }
                    else -> throw IllegalArgumentException("Intrare ZIP necunoscută: ${entry.name.take(80)}")
                }
            }
            require(databaseFound) { "Baza de date lipsește din arhivă." }
            // A missing hash entry skips the check; a present one must equal the lowercase hex
            // that hex() produces.
            expectedHash?.let { require(it == hex(digest.digest())) { "Suma de control a copiei nu corespunde." } }
        }
    }

    /**
     * Each byte becomes two lowercase hex digits, so a SHA-256 digest gives 64 characters.
     */
    private fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

    /**
     * Throws as soon as the running total passes the limit, before writing that chunk. Example:
     * limit 128 with reads of 100 then 100 gives 200 > 128, so only the first 100 bytes were
     * written.
     */
    private fun InputStream.copyBounded(output: OutputStream, limit: Long) {
        val buffer = ByteArray(32 * 1024)
        var total = 0L
        while (true) {
            val read = read(buffer)
            if (read < 0) break
            total += read
            require(total <= limit) { "Fișierul depășește dimensiunea maximă acceptată." }
            output.write(buffer, 0, read)
        }
    }

    /**
     * Every check throws IllegalArgumentException with a user message; the copy is accepted only
     * if all of them pass.
     */
    private fun validate(source: SQLiteDatabase, live: SQLiteDatabase): Preview {
        require(
            source.single(
                "SELECT count(*) FROM sqlite_master WHERE type IN ('trigger','view')" +
                    "\n            OR upper(ltrim(sql)) LIKE 'CREATE VIRTUAL TABLE%'"
            ) == 0L
        ) { "Structură de backup neacceptată." }
        val backupTables = source.tables()
        require(backupTables.containsAll(listOf("products", "sales", "lines"))) {
            "Selectează o copie MicroPOS Kotlin. Pentru un catalog MAUI folosește Import catalog."
        }
        // A copy newer than the live schema is refused; an older one is upgraded later by inspect.
        require(source.version in 1..live.version) { "Versiune de backup incompatibilă." }
        val liveTables = live.tables()
        // tables() is sorted by name, so == compares names in order. A backup with the same
        // version must have exactly the live tables, but for online_import_receipt, which a copy
        // made before any online import lacks; an older one may lack some.
        require(liveTables.containsAll(backupTables) && (source.version < live.version || liveTables - "online_import_receipt" == backupTables - "online_import_receipt")) {
            "Tabele incompatibile cu această versiune."
        }
        // Each backup column must be a plain identifier present in the live table, so copyRows can
        // later quote and insert it.
        backupTables.forEach { table ->
            val backupColumns = source.columns(table)
            require(backupColumns.all { namePattern.matches(it) } && live.columns(table).containsAll(backupColumns)) {
                "Coloane necunoscute în $table"
            }
        }
        // With matching versions a copy may not lack columns, since no upgrade will add them.
        if (source.version == live.version) {
            backupTables.forEach { table ->
                require(source.columns(table).toSet() == live.columns(table).toSet()) {
                    "Tabel incomplet în copie: $table"
                }
            }
        }
        source.checks()

        if ("company" in backupTables && "company" in liveTables) {
            // Normalizes the company code: " ro123 " becomes "RO123", then "123". An empty code on
            // either side skips the comparison.
            fun cui(database: SQLiteDatabase) = database.strings("SELECT cui FROM company WHERE id=1")
                .firstOrNull().orEmpty().trim().uppercase().removePrefix("RO").trim()
            val current = cui(live)
            val backup = cui(source)
            require(current.isEmpty() || backup.isEmpty() || current == backup) {
                "Copia aparține altei societăți."
            }
        }
        // Every line must belong to an existing sale and have positive quantity and non-negative
        // price.
        require(
            source.single(
                "SELECT count(*) FROM lines l LEFT JOIN sales s ON s.id=l.sale\n" +
                    "            WHERE s.id IS NULL OR l.qty<=0 OR l.price<0"
            ) == 0L
        ) { "Linii de bon nevalide." }
        // From version 5, a subline (parent<>0) must point to a top-level line with that entry in
        // the same sale.
        if (source.version >= 5) {
            require(
                source.single(
                    "SELECT count(*) FROM lines child LEFT JOIN lines parent\n" +
                        "            ON parent.entry=child.parent AND parent.sale=child.sale AND parent.parent=0\n" +
                        "            WHERE child.parent<>0 AND parent.entry IS NULL"
                ) == 0L
            ) { "Sublinie de bon fără părinte valid." }
        }
        // From version 7, a zero-price line passes only if it is top-level and has a child with a
        // positive price; older copies may not hold zero-price lines at all.
        val freeLineSql = if (source.version >= 7) {
            "SELECT count(*) FROM lines p WHERE p.price=0 AND\n" +
                "            (p.parent<>0 OR NOT EXISTS (SELECT 1 FROM lines c WHERE c.sale=p.sale AND c.parent=p.entry AND c.price>0))"
        } else "SELECT count(*) FROM lines WHERE price=0"
        require(source.single(freeLineSql) == 0L) { "Linie cu preț zero fără sublinie fiscală." }
        require(
            source.single(
                "SELECT count(*) FROM products WHERE price NOT BETWEEN 0 AND 999999999 OR vat NOT BETWEEN 1 AND 8 OR trim(name)=''"
            ) == 0L
        ) { "Articole nevalide." }
        if ("sale_payments" in backupTables) {
            require(
                source.single(
                    "SELECT count(*) FROM sale_payments p LEFT JOIN sales s ON s.id=p.sale\n" +
                        "            WHERE s.id IS NULL OR p.received<=0 OR p.tender NOT IN ('CASH','CARD','OTHER')"
                ) == 0L
            ) { "Plăți de bon nevalide." }
        }
        // Building ReceiptOptions for each sale makes an unknown DiscountMode name, or any other
        // error from that construction, stop validation.
        if (source.version >= 4) {
            source.rawQuery("SELECT discountMode,discountValue,fiscalCode FROM sales", null).use { cursor ->
                while (cursor.moveToNext()) {
                    ReceiptOptions(
                        DiscountMode.valueOf(cursor.getString(0)),
                        cursor.getLong(1),
                        cursor.getString(2)
                    )
                }
            }
        }

        // At most one sale may be the current cart; carts are left out of the receipt count below.
        require(source.single("SELECT count(*) FROM sales WHERE state='cart'") <= 1) { "Mai multe bonuri curente." }
        return Preview(
            source.version,
            source.single("SELECT count(*) FROM products"),
            source.single("SELECT count(*) FROM sales WHERE state!='cart'")
        )
    }

    /**
     * Modifies the copy file in place when its version is older, so the returned preview then
     * carries the live version.
     */
    fun inspect(store: Store, file: File): Preview {
        // The live database gets the online import's table, so a copy that holds it can restore.
        OnlineImportData.createReceiptTable(store.writableDatabase)
        val version = store.readableDatabase.version
        val preview = file.readOnly().use { source -> validate(source, store.readableDatabase) }
        if (preview.version != version) {
            // Upgrade the backup copy in place to the live schema, then validate it again.
            SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READWRITE) {}.use { source ->
                source.transaction {
                    // The live store's upgrade code runs on the copy itself, inside one
                    // transaction, so a failed upgrade leaves the copy unchanged.
                    store.onUpgrade(source, source.version, version)
                    source.version = version
                }
            }
            return file.readOnly().use { source -> validate(source, store.readableDatabase) }
        }
        return preview
    }

    fun restore(store: Store, file: File) {
        // Checked here and again inside the transaction, so the catalog condition still holds at
        // the moment rows are replaced.
        store.requireLocalCatalog()
        inspect(store, file)
        file.readOnly().use { source ->
            val target = store.writableDatabase
            validate(source, target)
            target.beginTransactionNonExclusive()
            try {
                store.requireLocalCatalog()
                // Foreign keys are checked at commit rather than per statement, so tables can be
                // emptied and filled in name order.
                target.execSQL("PRAGMA defer_foreign_keys=ON")
                val backupTables = source.tables()
                // Empties every live table, including those missing from the copy, so they end up
                // empty after the restore.
                target.tables().asReversed().forEach { target.delete(quoted(it), null, null) }
                backupTables.forEach { copyRows(source, target, it) }
                // A failed check here, or any earlier error, skips setTransactionSuccessful, so
                // endTransaction rolls back and the live data stays as it was.
                target.checks()
                target.setTransactionSuccessful()
            } finally {
                target.endTransaction()
            }
        }
    }
}
