package ro.dorsaren.micropos

import java.math.BigDecimal

/* Numele implicite ale modurilor de plata, dupa cod, cu textul tradus. */
private val defaultTenderNames = mapOf(
    1 to ("Numerar" to R.string.report_cash),
    2 to ("Card" to R.string.report_card),
    3 to ("Credit" to R.string.tender_credit),
    4 to ("Tichete de masă" to R.string.tender_meal),
    5 to ("Tichete valorice" to R.string.tender_value),
    6 to ("Voucher" to R.string.tender_voucher),
    7 to ("Plată modernă" to R.string.tender_modern),
    8 to ("Avans numerar" to R.string.tender_advance),
    9 to ("Alte metode" to R.string.tender_other),
)

/* Un nume implicit neschimbat se afiseaza tradus; altfel ramane cel dat. */
fun tenderLabel(code: Int, name: String, text: (Int) -> String): String {
    val known = defaultTenderNames[code]
    // Renamed tenders and unknown codes are shown exactly as stored.
    return if (known != null && name == known.first) text(known.second) else name
}

/* Cantitatile sunt pastrate in miimi. */
fun milliText(milli: Int): String =
    BigDecimal.valueOf(milli.toLong(), 3).stripTrailingZeros().toPlainString().replace('.', ',')

fun parseMilli(s: String): Int? = runCatching {
    // Zero, signs and more than three decimals are rejected. Any bad input returns null instead of
    // throwing.
    require(s.trim().matches(Regex("[0-9]{1,4}([.,][0-9]{1,3})?")))
    val milli = BigDecimal(s.trim().replace(',', '.')).movePointRight(3).intValueExact()
    require(milli in 1..9_999_999)
    milli
}.getOrNull()

/* Pret unitar inmultit cu cantitatea in miimi, rotunjit. */
fun lineValue(price: Long, milli: Int): Long = (Math.multiplyExact(price, milli.toLong()) + 500) / 1000

/**
 * Trailing zeros are dropped, so 1500 shows as 1,5 and 2000 as 2.
 */
fun Line.quantityText(): String = milliText(milli)

fun Line.selectionCaption(): String {
    if (product.attributes == "[]") return ""
    // Fiscal-child choices are separate lines, so only the rest are listed.
    return CatalogCart.choices(product.attributes)
        .filter { !CatalogPricing.fiscalChild(it) }
        .joinToString(" · ") { it.name }
}

fun Line.gross(): Long = lineValue(product.price, milli)

fun Line.amount(): Long = discount.net(gross())

/* Baza reducerii pe bon: liniile care nu sunt excluse. */
fun discountBase(lines: List<Line>): Long = lines.filter { !it.product.excluded }.sumOf { it.amount() }

fun ReceiptOptions.reduction(lines: List<Line>): Long =
    if (value == 0L) 0L else reduction(discountBase(lines))

fun ReceiptOptions.net(lines: List<Line>): Long = total(lines) - reduction(lines)
