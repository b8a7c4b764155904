/*
 * A SQLite store queues fiscal documents under the key (scope, origin, id), each row holding its
 * JSON metadata, a state string, a due time, an attempt count and a job string. stage inserts rows
 * inside a transaction, pending hands out up to four due, unfinished rows in sequence order, and
 * defer and update reschedule them while counting attempts. cursor reports the highest sequence
 * stored per origin, and known lets callers skip ids already present. ensureOriginalTexts derives
 * one extra row per sent Z report through known and stage, and summary turns per-state counts into
 * a display line.
 */
package ro.dorsaren.micropos

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.util.UUID
import org.json.JSONObject

/**
 * The schema is version 1, and any version change reaches onUpgrade, which throws.
 */
class FiscalDocumentQueue(context: Context) : SQLiteOpenHelper(context, "cloud-fiscal-documents.sqlite", null, 1) {
    data class Row(val origin: String, val id: String, val metadata: JSONObject, val state: String, val attempts: Int, val job: String)

    override fun onCreate(database: SQLiteDatabase) {
        /**
         * The primary key makes insertOrThrow in stage throw on a repeated id within one scope and
         * origin. Because due defaults to 0, a new row is eligible for pending at once for any
         * non-negative now.
         */
        database.execSQL("CREATE TABLE documents(scope TEXT NOT NULL,origin TEXT NOT NULL,id TEXT NOT NULL,sequence INTEGER NOT NULL,metadata TEXT NOT NULL,state TEXT NOT NULL,due INTEGER NOT NULL DEFAULT 0,attempts INTEGER NOT NULL DEFAULT 0,job TEXT NOT NULL DEFAULT '',PRIMARY KEY(scope,origin,id))")
        /**
         * The index follows the column order of the pending filter: scope, then state, then due.
         */
        database.execSQL("CREATE INDEX pending_documents ON documents(scope,state,due)")
    }

    override fun onUpgrade(database: SQLiteDatabase, oldVersion: Int, newVersion: Int) = error("Migrare de documente necunoscută")

    /**
     * COALESCE yields 0 when the origin has no rows. For example, stored sequences 3 and 7 return
     * 7.
     */
    fun cursor(scope: String, origin: String): Long = readableDatabase.rawQuery(
        "SELECT COALESCE(MAX(sequence),0) FROM documents WHERE scope=? AND origin=?",
        arrayOf(scope, origin)
    ).use {
        it.moveToFirst()
        it.getLong(0)
    }

    fun known(scope: String, origin: String, id: String): Boolean = readableDatabase.rawQuery(
        "SELECT 1 FROM documents WHERE scope=? AND origin=? AND id=?",
        arrayOf(scope, origin, id)
    ).use { it.moveToFirst() }

    /**
     * The row must carry an "id" string and a numeric "sequence", or getString or getLong throws
     * before anything is written. When a ZReport arrives, rows in notice, requested or read with
     * the same deviceId, serial and integer-parsed reportNumber become resolved and have their job
     * cleared. This happens in the same transaction as the insert.
     */
    fun stage(scope: String, origin: String, row: JSONObject, state: String) {
        val values = ContentValues().apply {
            put("scope", scope)
            put("origin", origin)
            put("id", row.getString("id"))
            put("sequence", row.getLong("sequence"))
            put("metadata", row.toString())
            put("state", state)
        }
        val database = writableDatabase
        database.beginTransaction()
        try {
            check(database.insertOrThrow("documents", null, values) > 0)
            if (row.optString("kind") == "ZReport") {
                // The ids are collected first, so the cursor is closed before any UPDATE runs.
                val matchingIds = buildList {
                    database.rawQuery(
                        "SELECT id,metadata FROM documents WHERE scope=? AND origin=? AND state IN ('notice','requested','read')",
                        arrayOf(scope, origin)
                    ).use { cursor ->
                        while (cursor.moveToNext()) {
                            val metadata = JSONObject(cursor.getString(1))
                            // optInt gives 0 when deviceId is missing, so two rows that both lack
                            // it match. "007" and "7" both parse to 7 and match, and two
                            // non-numeric report numbers both give null and match as well.
                            if (metadata.optInt("deviceId") == row.optInt("deviceId") &&
                                metadata.optString("serial") == row.optString("serial") &&
                                metadata.optString("reportNumber").toIntOrNull() == row.optString("reportNumber").toIntOrNull()
                            ) add(cursor.getString(0))
                        }
                    }
                }
                matchingIds.forEach {
                    database.execSQL(
                        "UPDATE documents SET state='resolved',job='' WHERE scope=? AND origin=? AND id=?",
                        arrayOf(scope, origin, it)
                    )
                }
            }
            // If the insert or check throws, this line is skipped and endTransaction rolls back
            // both the insert and the resolutions.
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Sequence is per origin, so with several origins the rows interleave by sequence number.
     * SQLite applies the column's integer affinity to the bound text when comparing it with due.
     */
    fun pending(scope: String, now: Long): List<Row> = readableDatabase.rawQuery(
        "SELECT origin,id,metadata,state,attempts,job FROM documents WHERE scope=? AND state IN ('queued','notice','requested','read','text-pending','text-running','text-ready') " +
            "AND due<=? ORDER BY sequence LIMIT 4",
        arrayOf(scope, now.toString())
    ).use { cursor ->
        buildList {
            while (cursor.moveToNext()) add(Row(cursor.getString(0), cursor.getString(1), JSONObject(cursor.getString(2)), cursor.getString(3), cursor.getInt(4), cursor.getString(5)))
        }
    }

    /**
     * The id is a name-based UUID of "ZOriginalText:" plus the original id, so the same report
     * always gives the same id. The known check then keeps repeated calls from staging it twice.
     * The copy keeps the original sequence, and since its kind is not ZReport, stage resolves
     * nothing for it.
     */
    fun ensureOriginalTexts(scope: String) {
        val sent = readableDatabase.rawQuery(
            "SELECT origin,metadata FROM documents WHERE scope=? AND state='sent'",
            arrayOf(scope)
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) add(cursor.getString(0) to JSONObject(cursor.getString(1)))
            }
        }
        for ((origin, original) in sent) {
            if (original.optString("kind") != "ZReport") continue
            val id = UUID.nameUUIDFromBytes(("ZOriginalText:" + original.getString("id")).toByteArray(Charsets.UTF_8)).toString()
            if (known(scope, origin, id)) continue
            val row = JSONObject(original.toString()).put("id", id).put("kind", "ZOriginalText").also { metadata ->
                listOf("size", "sha256", "fileName").forEach(metadata::remove)
            }
            stage(scope, origin, row, "text-pending")
        }
    }

    /**
     * Only due and attempts change; state and job stay as they were.
     */
    fun defer(scope: String, row: Row, due: Long) {
        writableDatabase.execSQL(
            "UPDATE documents SET due=?,attempts=attempts+1 WHERE scope=? AND origin=? AND id=?",
            arrayOf(due, scope, row.origin, row.id)
        )
    }

    /**
     * With the default due of 0 the row is due again immediately, and the job is kept unless one
     * is passed.
     */
    fun update(scope: String, row: Row, state: String, due: Long = 0, job: String = row.job) {
        writableDatabase.execSQL(
            "UPDATE documents SET state=?,due=?,attempts=attempts+1,job=? WHERE scope=? AND origin=? AND id=?",
            arrayOf(state, due, job, scope, row.origin, row.id)
        )
    }

    fun summary(scope: String): String = readableDatabase.rawQuery(
        "SELECT state,COUNT(*) FROM documents WHERE scope=? GROUP BY state",
        arrayOf(scope)
    ).use { cursor ->
        val counts = buildMap {
            while (cursor.moveToNext()) put(cursor.getString(0), cursor.getInt(1))
        }
        // States such as resolved fall into none of the three totals. The waiting total uses the
        // same seven states that pending selects.
        val sent = counts["sent"] ?: 0
        val waiting = listOf("queued", "notice", "requested", "read", "text-pending", "text-running", "text-ready").sumOf { counts[it] ?: 0 }
        val review = counts["error"] ?: 0
        "Confirmate: $sent · În așteptare: $waiting · De verificat: $review"
    }
}
