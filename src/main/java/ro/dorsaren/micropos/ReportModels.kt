/*
 * Report helpers: quantities are kept in thousandths, amounts are rounded half-up, and sale
 * choices get display names and lower-cased keys.
 */
package ro.dorsaren.micropos

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale

fun reportQty(milli: Long): String =
    BigDecimal.valueOf(milli, 3).stripTrailingZeros().toPlainString().replace('.', ',')

/**
 * Example: a price of 1999 with 1500 thousandths gives 2998.5, which rounds to 2999.
 * longValueExact throws if the result overflows a Long.
 */
fun reportAmount(price: Long, milli: Long): Long = BigDecimal.valueOf(price)
    .multiply(BigDecimal.valueOf(milli, 3))
    .setScale(0, RoundingMode.HALF_UP)
    .longValueExact()

val SaleChoice.reportName
    get() = if (group.isBlank()) name else "$group · $name"

val SaleChoice.addedUnitPrice get() = if (productId != 0L) price.coerceAtLeast(0) else price

val SaleChoice.reportKey get() = group.lowercase(Locale.ROOT) to name.lowercase(Locale.ROOT)
