/*
 * Tracks whether the catalog is managed remotely, keeping a flag in private SharedPreferences and
 * in the cloud_catalog_control row with id 1. confirm sets both, requireLocal throws when either
 * is set, and recover copies a set database flag back into preferences.
 */
package ro.dorsaren.micropos

import android.content.Context
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import kotlin.concurrent.withLock

object CatalogAuthority {
    const val message = "Administrarea este gestionată din MicroPOSCloud. Catalogul salvat rămâne disponibil offline."

    private fun Context.prefs(): SharedPreferences =
        getSharedPreferences("cloud-catalog-authority", Context.MODE_PRIVATE)

    fun managed(context: Context): Boolean = context.prefs().getBoolean("managed", false)

    fun confirm(pos: PosApp) {
        // Taking the database gate keeps other gated writers from interleaving with the flag
        // update.
        pos.databaseGate.withLock {
            val db = pos.store.writableDatabase
            db.beginTransaction()
            try {
                // commit is synchronous; if it returns false, check throws and the transaction
                // ends without success, so the row update is not kept.
                check(pos.prefs().edit().putBoolean("managed", true).commit())
                db.execSQL("UPDATE cloud_catalog_control SET managed=1 WHERE id=1")
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }
    }

    fun requireLocal(context: Context, db: SQLiteDatabase) {
        val managed = managed(context) || db.rawQuery(
            "SELECT managed FROM cloud_catalog_control WHERE id=1",
            null
        ).use { rows -> rows.moveToFirst() && rows.getInt(0) == 1 }
        // error throws IllegalStateException carrying the user-facing message.
        if (managed) error(message)
    }

    fun recover(context: Context, db: SQLiteDatabase) {
        val managed = db.rawQuery("SELECT managed FROM cloud_catalog_control WHERE id=1", null)
            .use { rows -> rows.moveToFirst() && rows.getInt(0) == 1 }
        // Only raises the preference to true and never clears it.
        if (managed) check(context.prefs().edit().putBoolean("managed", true).commit())
    }
}
