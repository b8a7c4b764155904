/*
 * Pairs a product with a milli count and a per-line discount.
 */
package ro.dorsaren.micropos

data class Line(
    val product: Product,
    val milli: Int,
    val discount: LineDiscount = LineDiscount()
)
