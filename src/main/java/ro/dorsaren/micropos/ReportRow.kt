package ro.dorsaren.micropos

/** One line of a report: a day, product or group with its quantity, net amount and details. */
data class ReportRow(
    val label: String,
    val quantity: String,
    val amount: Long,
    val detail: String,
    val paymentDetails: String = "",
)
