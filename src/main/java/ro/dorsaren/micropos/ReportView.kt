/*
 * Bundles one report's kind, period, net total, receipt count, payment totals and rows.
 */
package ro.dorsaren.micropos

data class ReportView(
    val kind: ReportKind,
    val period: ReportPeriod,
    val net: Long,
    val receipts: Int,
    val sold: String,
    val paymentTotals: List<Pair<String, Long>>,
    val rows: List<ReportRow>
)
