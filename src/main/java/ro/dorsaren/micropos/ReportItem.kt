/*
 * A sold line used in reports, whose amounts are computed on each read.
 */
package ro.dorsaren.micropos

data class ReportItem(
    val product: String,
    val category: String,
    val unit: String,
    val milli: Long,
    val price: Long,
    val excluded: Boolean,
    val attributes: List<SaleChoice>,
    val discount: LineDiscount = LineDiscount(),
) {
    val gross get() = reportAmount(price, milli)
    /**
     * Applies this line's own discount to gross.
     */
    val beforeOrderDiscount get() = discount.net(gross)
}
