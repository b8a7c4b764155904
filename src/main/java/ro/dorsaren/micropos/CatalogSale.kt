package ro.dorsaren.micropos

import android.app.Activity
import android.database.sqlite.SQLiteConstraintException
import java.math.BigDecimal

fun catalogError(activity: Activity, error: Exception) {
    // A constraint failure means a duplicate record. Other errors show their own message, such as
    // the decimalValue prompt.
    val message = when (error) {
        is SQLiteConstraintException -> activity.getString(R.string.catalog_this_record_already_exists)
        else -> error.message ?: activity.getString(R.string.catalog_invalid_data)
    }
    PosAlertBuilder(activity)
        .setTitle(activity.getString(R.string.catalog_check_the_details))
        .setMessage(catalogMessage(activity, message))
        .setPositiveButton(activity.getString(R.string.catalog_close), null)
        .show()
}

fun amountInput(amount: Long): String = BigDecimal.valueOf(amount, 2).toPlainString().replace('.', ',')

fun decimalValue(value: String): Long {
    val normalized = value.trim().replace(',', '.')
    // There is no sign and at most 7 whole digits, so 9999999,99 becomes 999999999.
    require(normalized.matches(Regex("[0-9]{1,7}([.][0-9]{1,2})?"))) { "Introdu o valoare cu maximum două zecimale." }
    return BigDecimal(normalized).movePointRight(2).longValueExact()
}
