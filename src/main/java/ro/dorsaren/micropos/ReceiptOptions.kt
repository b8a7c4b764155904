package ro.dorsaren.micropos

data class ReceiptOptions(
    override val mode: DiscountMode = DiscountMode.PERCENT,
    override val value: Long = 0,
    val fiscalCode: String = "",
) : Discount {
    init {
        validate()
        // the fiscal code is optional; when present it is at most 32 characters of digits,
        // optionally prefixed by "RO"
        require(fiscalCode.isEmpty() || fiscalCode.length <= 32 &&
            fiscalCode.matches(Regex("(RO)?[0-9]+"))
        )
    }
}
