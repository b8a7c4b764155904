/*
 * Discount arithmetic for anything with a mode and a value. A fixed amount is capped at the
 * subtotal; a percentage is in hundredths of a percent, with at most 10000 (100%) allowed.
 */
package ro.dorsaren.micropos

import java.math.BigDecimal
import java.math.RoundingMode

interface Discount {
    val mode: DiscountMode
    val value: Long

    fun validate() {
        require(value >= 0 && (mode != DiscountMode.PERCENT || value <= 10_000))
    }

    fun reduction(subtotal: Long): Long = when (mode) {
        DiscountMode.VALUE -> value.coerceAtMost(subtotal)
        // Value 1250 means 12.5%: 1999 × 0.1250 = 249.875, rounded half up to 250, and the caption
        // shows 12,5%.
        DiscountMode.PERCENT -> if (value == 0L) 0L else subtotal
            .toBigDecimal()
            .multiply(BigDecimal.valueOf(value, 4))
            .setScale(0, RoundingMode.HALF_UP)
            .longValueExact()
    }

    fun net(subtotal: Long) = subtotal - reduction(subtotal)

    fun caption(uiText: (Int) -> String): String = if (mode == DiscountMode.PERCENT)
        "${uiText(R.string.ui_discount)} ${BigDecimal.valueOf(value, 2).stripTrailingZeros().toPlainString().replace('.', ',')}%"
    else uiText(R.string.msg_fixed_discount)
}
