package ro.dorsaren.micropos

import java.math.BigDecimal
import java.util.UUID

/**
 * '^' separates command fields, and control or line-separator characters would break one command
 * per line.
 */
internal fun printable(name: String) =
    name.isNotBlank() && name.length <= 64 &&
        name.none { it == '^' || it.isISOControl() || it == '\u2028' || it == '\u2029' }

internal fun cents(input: String): Long? {
    val canonical = input.trim().replace(',', '.')
    // Comma or dot, at most 7 integer digits and 2 decimals: "12,5" gives 1250; "0,00" gives null.
    if (!canonical.matches(Regex("[0-9]{1,7}(\\.[0-9]{1,2})?"))) return null
    return BigDecimal(canonical).movePointRight(2).longValueExact().takeIf { it > 0L }
}

// canonical lei amount from integer bani — no floating point anywhere near money.
internal fun money(value: Long) = BigDecimal.valueOf(value, 2).toPlainString().replace('.', ',') + " lei"

internal fun total(lines: List<Line>) = lines.sumOf { amount(it) }

// printer commands for one receipt, one per line: JOBID, optional CF, the S lines with their
// discounts and TL choice lines, the receipt discount after ST (excluded lines follow it),
// then one P per payment.
internal fun receiptCommands(
    id: String,
    lines: List<Line>,
    tender: Tender,
): List<String> = receiptCommands(id, lines, listOf(Payment(tender, total(lines))))

internal fun receiptCommands(
    id: String,
    lines: List<Line>,
    payments: List<Payment>,
    options: ReceiptOptions = ReceiptOptions(),
): List<String> {
    // Only the lowercase canonical form survives the round trip, so an uppercase id is refused.
    require(UUID.fromString(id).toString() == id && lines.isNotEmpty())
    return buildList<String> {
        fun append(line: Line) {
            require(printable(line.product.name) && line.product.price in 0..999_999_999 &&
                line.product.vat in 1..8 && line.milli in 1..9_999_999)
            if (line.product.price == 0L) {
                // a zero-priced parent is left off when priced children in this order carry the
                // sale; any other zero-priced line is refused
                require(line.product.parent == 0L && line.product.lineId > 0L && lines.any {
                    it.product.parent == line.product.lineId && it.product.price > 0L
                })
                return
            }
            require(printable(line.product.unit) && line.product.department in 0..99)
            // The ">" prefix plus 63 characters keeps a child label within 64.
            val label = if (line.product.parent != 0L) ">" + line.product.name.take(63) else line.product.name
            add("S^$label^${line.product.price}^${line.milli}^${line.product.unit}^${line.product.vat}^${line.product.department}")
            val discount = line.discount.reduction(line.gross())
            if (discount > 0L) {
                require(!line.product.excluded)
                add(if (line.discount.mode == DiscountMode.PERCENT) "DP^${line.discount.value}" else "DV^$discount")
            }
            // selected choices that are not fiscal children are printed as TL text lines
            if (line.product.attributes != "[]") CatalogCart.choices(line.product.attributes)
                .filter { !CatalogPricing.fiscalChild(it) }
                .forEach {
                    require(printable(it.name))
                    add("TL^>" + it.name.take(63))
                }
        }
        add("JOBID^$id")
        // optional fiscal code line
        options.fiscalCode.takeIf { it.isNotEmpty() }?.let { add("CF^$it") }
        val total = total(lines)
        val reduction = reduction(options, lines)
        val discountActive = reduction > 0L
        // Lines above ST^ take the receipt discount; excluded lines are added after it.
        if (discountActive) {
            lines.filterNot { it.product.excluded }.forEach { append(it) }
            add("ST^")
            add(if (options.mode == DiscountMode.PERCENT) "DP^${options.value}" else "DV^$reduction")
            lines.filter { it.product.excluded }.forEach { append(it) }
        } else lines.forEach { append(it) }
        var remaining = total - reduction
        require(remaining > 0L) { "Totalul bonului trebuie să fie pozitiv." }
        // every payment must still be needed; only cash may exceed what is left (change)
        payments.forEach { payment ->
            require(remaining > 0L && payment.received > 0L)
            // Only cash may overpay: 5000 due and 6000 cash prints P with 6000 and leaves 0; any
            // later payment is refused.
            require(payment.tender == Tender.CASH || payment.received <= remaining)
            require(payment.fiscalCode in 1..9)
            add("P^" + payment.fiscalCode + "^" + payment.received)
            remaining -= minOf(remaining, payment.received)
        }
        require(remaining == 0L) { "Bonul nu este achitat integral." }
    }
}
