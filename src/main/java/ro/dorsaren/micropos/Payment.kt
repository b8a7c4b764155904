/*
 * Holds a payment's fiscal code, received amount and label, and maps the code back to a tender.
 */
package ro.dorsaren.micropos

data class Payment(val fiscalCode: Int, val received: Long, val label: String) {
    constructor(tender: Tender, received: Long) : this(tender.code, received, tender.label)
    val tender: Tender get() = when (fiscalCode) { Tender.CASH.code -> Tender.CASH; Tender.CARD.code -> Tender.CARD; else -> Tender.OTHER }
}
