package ro.dorsaren.micropos

import android.database.Cursor

/** Reads a sale from the first seven columns of the current row; missing text columns become empty. */
fun Cursor.sale(): Sale = Sale(
    getString(0), getString(1), getLong(2), getLong(3), getString(4) ?: "", getString(5) ?: "", getString(6) ?: "",
)
