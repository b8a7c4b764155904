package ro.dorsaren.micropos

/** A saved sale as the history and documents list it; [time] is the row's stamp. */
data class Sale(
    val id: String,
    val state: String,
    val time: Long,
    val amount: Long,
    val info: String,
    val reference: String,
    val operatorName: String,
)
