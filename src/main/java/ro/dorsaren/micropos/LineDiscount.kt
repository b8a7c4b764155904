/*
 * Per-line discount, zero percent by default; construction runs validate.
 */
package ro.dorsaren.micropos

data class LineDiscount(
    override val mode: DiscountMode = DiscountMode.PERCENT,
    override val value: Long = 0
) : Discount { init { validate() } }
