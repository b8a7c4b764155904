/*
 * Turns typed phone text into a tel: URI, or null.
 */
package ro.dorsaren.micropos

internal object SupportContact {
    fun phone(value: String): String? {
        if (!value.trim().matches(Regex("""\+?[0-9\s().-]+"""))) return null
        val digits = value.filter { it in '0'..'9' }
        if (digits.length !in 7..15) return null
        return when {
            value.trim().startsWith('+') -> "+$digits"
            // For example, "0040 721" becomes tel:+40721.
            digits.startsWith("00") -> "+${digits.drop(2)}"
            else -> digits
        }.let { "tel:$it" }
    }
}
