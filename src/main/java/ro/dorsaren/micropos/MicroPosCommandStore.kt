package ro.dorsaren.micropos

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONObject

/**
 * Cloud commands stored per hub session, in the order they were received. Rows are never deleted;
 * an acknowledged row only stops being pending. Only schema version 1 exists.
 */
class MicroPosCommandStore(context: Context) : SQLiteOpenHelper(context, "cloud-commands.sqlite", null, 1) {
    data class Row(val id: String, val payload: JSONObject, val phase: String, val origin: String, val result: JSONObject?)

    override fun onCreate(database: SQLiteDatabase) {
        database.execSQL("CREATE TABLE commands(sequence INTEGER PRIMARY KEY,session TEXT NOT NULL,id TEXT NOT NULL,payload TEXT NOT NULL,phase TEXT NOT NULL,origin TEXT NOT NULL DEFAULT '',result TEXT,UNIQUE(session,id))")
        database.execSQL("CREATE INDEX pending_commands ON commands(session,phase)")
    }

    /**
     * Opening a database from any other version throws here instead of migrating or dropping
     * stored commands.
     */
    override fun onUpgrade(database: SQLiteDatabase, oldVersion: Int, newVersion: Int) = error("Migrare de comenzi necunoscută")

    /**
     * A command already stored for this session is ignored, so a re-sent command keeps its phase
     * and result.
     */
    fun add(session: String, command: JSONObject) {
        val values = ContentValues().apply {
            put("session", session)
            put("id", command.getString("id"))
            put("payload", command.toString())
            put("phase", "Received")
        }
        writableDatabase.insertWithOnConflict("commands", null, values, SQLiteDatabase.CONFLICT_IGNORE)
    }

    /**
     * Rows not yet acknowledged, oldest first.
     */
    fun rows(session: String): List<Row> = readableDatabase.rawQuery(
        "SELECT id,payload,phase,origin,result FROM commands WHERE session=? AND phase<>'Acknowledged' ORDER BY sequence",
        arrayOf(session)
    ).use { cursor ->
        buildList {
            while (cursor.moveToNext()) add(Row(cursor.getString(0), JSONObject(cursor.getString(1)), cursor.getString(2), cursor.getString(3), if (cursor.isNull(4)) null else JSONObject(cursor.getString(4))))
        }
    }

    fun hasPending(session: String): Boolean = readableDatabase.rawQuery(
        "SELECT 1 FROM commands WHERE session=? AND phase<>'Acknowledged' LIMIT 1",
        arrayOf(session)
    ).use { it.moveToFirst() }

    /**
     * Rows are matched by command id alone, since a Row does not carry its session. origin
     * defaults to the row's own, so a plain phase change keeps it.
     */
    fun phase(row: Row, phase: String, origin: String = row.origin) {
        writableDatabase.execSQL(
            "UPDATE commands SET phase=?,origin=? WHERE id=?",
            arrayOf(phase, origin, row.id)
        )
    }

    /**
     * Saves the result together with the Finished phase.
     */
    fun result(row: Row, value: JSONObject) {
        writableDatabase.execSQL(
            "UPDATE commands SET phase='Finished',result=? WHERE id=?",
            arrayOf(value.toString(), row.id)
        )
    }
}
