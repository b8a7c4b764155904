/*
 * Builds a report of one kind for a period by folding sale receipts into running totals, then
 * turning them into a ReportView. Each add call updates the overall net and receipt count, the
 * tender amounts (capped at the receipt net), the unit quantities, and per-row buckets keyed by
 * day, product, category or attribute choice. The order-level discount is spread over non-excluded
 * lines so that product and category rows add up to the receipt net, with any difference placed in
 * an unallocated row. result only reads this state, so it can be called after any number of adds.
 */
package ro.dorsaren.micropos

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale

class ReportAccumulator(
    private val period: ReportPeriod,
    private val kind: ReportKind,
    private val text: (Int) -> String
) {
    /**
     * Holds one report row. Which fields are filled depends on kind: DAILY uses net, count, lines
     * and tenders; PRODUCTS and CATEGORIES use net, count, units and products; ATTRIBUTES uses
     * net, units and products but never increments count.
     */
    private class Group(val label: String) {
        var net = 0L
        var count = 0
        val units = linkedMapOf<String, Long>()
        /**
         * Names are stored lowercased, so products that differ only in case count once in the
         * distinct-product figure.
         */
        val products = mutableSetOf<String>()
        val tenders = linkedMapOf<String, Long>()
        var lines = 0
    }

    private var net = 0L
    private var count = 0
    /**
     * The default key from group is an empty string paired with the lowercased label, so labels
     * that differ only in case merge and keep the first spelling seen. Attribute rows are keyed by
     * choice.reportKey instead.
     */
    private val groups = linkedMapOf<Pair<String, String>, Group>()
    private val tenders = linkedMapOf<String, Long>()
    private val units = linkedMapOf<String, Long>()

    private fun group(label: String, id: Pair<String, String> = "" to label.lowercase()) =
        groups.getOrPut(id) { Group(label) }

    private fun add(map: MutableMap<String, Long>, key: String, value: Long) {
        // addExact throws ArithmeticException on Long overflow rather than wrapping to a wrong
        // total.
        map[key] = Math.addExact(map[key] ?: 0L, value)
    }

    private fun units(map: Map<String, Long>) =
        map.entries.joinToString(" · ") { "${reportQty(it.value)} ${it.key}" }.ifEmpty { "0" }

    fun add(sale: ReportReceipt) {
        net = Math.addExact(net, sale.net)
        count++
        val day = if (kind == ReportKind.DAILY) group(ReportPeriod.day(sale.stamp).toString()) else null
        day?.let { it.net += sale.net; it.count++; it.lines += sale.lines.size }
        // Payments are counted only up to the receipt's net; any uncovered rest goes to an unspecified tender.
        var remaining = sale.net
        sale.payments.forEach { (label, raw) ->
            val applied = raw.coerceAtMost(remaining)
            if (applied > 0) {
                add(tenders, label, applied)
                day?.tenders?.let { add(it, label, applied) }
                remaining -= applied
            }
        }
        if (remaining > 0) {
            add(tenders, text(R.string.report_unspecified_tender), remaining)
            day?.tenders?.let { add(it, text(R.string.report_unspecified_tender), remaining) }
        }
        val beforeDiscounts = sale.lines.sumOf { it.beforeOrderDiscount }
        val eligible = sale.lines.filter { !it.excluded }.sumOf { it.beforeOrderDiscount }
        // The discount is the gap between the line totals and the net, clamped to what eligible
        // lines can absorb. Example: lines of 300 and a net of 250 give 50. A net above the line
        // sum gives 0.
        val orderDiscount = (beforeDiscounts - sale.net).coerceIn(0, eligible)
        var eligibleSoFar = 0L
        var assignedDiscount = 0L
        var allocated = 0L
        sale.lines.forEach { item ->
            add(units, item.unit, item.milli)
            var itemNet = item.beforeOrderDiscount
            // Spread the order-level discount over non-excluded lines in proportion to their amounts.
            if (orderDiscount > 0 && !item.excluded) {
                eligibleSoFar += item.beforeOrderDiscount
                // The target is the cumulative share up to this line, rounded, so the per-line
                // shares always sum to exactly orderDiscount with no drift. Example: three eligible
                // lines of 100 and orderDiscount 100 give targets 33, 67, 100, so shares of 33, 34,
                // 33.
                val target = BigDecimal.valueOf(eligibleSoFar).multiply(BigDecimal.valueOf(orderDiscount))
                    .divide(BigDecimal.valueOf(eligible), 0, RoundingMode.HALF_UP).longValueExact()
                // Subtracts only this line's share, which is the new cumulative target minus what
                // earlier lines already took.
                itemNet -= target - assignedDiscount
                assignedDiscount = target
            }
            // Tracks the line nets so that a mismatch with sale.net can be caught. Example: all
            // lines are excluded, totalling 300, with a net of 250, so allocated stays 300.
            allocated += itemNet
            when (kind) {
                ReportKind.PRODUCTS, ReportKind.CATEGORIES -> {
                    val label = if (kind == ReportKind.PRODUCTS) item.product
                        else item.category.ifBlank { text(R.string.report_unspecified_category) }
                    val g = group(label)
                    g.net += itemNet
                    g.count++
                    add(g.units, item.unit, item.milli)
                    g.products += item.product.lowercase()
                }
                // Attribute rows take the choice's added price times the quantity rather than the
                // line net. Lines without attributes add nothing here.
                ReportKind.ATTRIBUTES -> item.attributes.forEach { choice ->
                    val g = group(choice.reportName, choice.reportKey)
                    g.net += reportAmount(choice.addedUnitPrice, item.milli)
                    add(g.units, item.unit, item.milli)
                    g.products += item.product.lowercase()
                }
                ReportKind.DAILY -> Unit
            }
        }
        // Only product and category rows absorb the difference, so their row nets sum to the
        // report net. In the example above, the unallocated row gets -50.
        if (allocated != sale.net && kind in setOf(ReportKind.PRODUCTS, ReportKind.CATEGORIES)) {
            val g = group(text(R.string.report_unallocated))
            g.net += sale.net - allocated
            g.count++
        }
    }

    /**
     * Tenders are sorted by amount, largest first. Daily rows are newest first by the parsed
     * label, attribute rows by total units, and other rows by net, with ties broken by label.
     */
    fun result() = ReportView(
        kind, period, net, count, units(units), tenders.toList().sortedByDescending { it.second },
        (if (kind == ReportKind.DAILY) groups.values.sortedByDescending { it.label.toLong() }
            else if (kind == ReportKind.ATTRIBUTES) groups.values.sortedWith(
                compareByDescending<Group> { it.units.values.sum() }.thenBy { it.label }
            )
            else groups.values.sortedWith(compareByDescending<Group> { it.net }.thenBy { it.label })).map {
            // Daily rows show receipt and line counts plus tenders. Product rows show line counts.
            // Category and attribute rows show distinct product counts.
            when (kind) {
                ReportKind.DAILY -> ReportRow(
                    ReportPeriod.shortDate(it.label.toLong()),
                    if (it.count == 1) text(R.string.report_one_receipt) else String.format(Locale.ROOT, text(R.string.report_receipt_count), it.count),
                    it.net,
                    if (it.lines == 1) text(R.string.report_one_line) else String.format(Locale.ROOT, text(R.string.report_line_count), it.lines),
                    it.tenders.entries.joinToString(" · ") { (label, value) -> "$label ${money(value)}" }
                )
                ReportKind.PRODUCTS -> ReportRow(
                    it.label, units(it.units), it.net,
                    if (it.count == 1) text(R.string.report_one_line) else String.format(Locale.ROOT, text(R.string.report_line_count), it.count)
                )
                else -> ReportRow(
                    it.label, units(it.units), it.net,
                    if (it.products.size == 1) text(R.string.report_one_product) else String.format(Locale.ROOT, text(R.string.report_product_count), it.products.size)
                )
            }
        }
    )
}
