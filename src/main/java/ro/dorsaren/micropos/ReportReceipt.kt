package ro.dorsaren.micropos

/** Un bon din raport: linii, plati si codul fiscal. */
data class ReportReceipt(
    val id: String,
    val stamp: Long,
    val net: Long,
    val number: String,
    val operator: String,
    val reference: String,
    val fiscalCode: String,
    val lines: List<ReportItem>,
    val payments: List<Pair<String, Long>>,
)
