/*
 * Decides from a reason text whether a Z report is required. It returns true for either listed
 * numeric code or err70, or for a 24-hour mention together with a Z-report, fiscal-day or
 * shift-opening phrase.
 */
package ro.dorsaren.micropos

import java.text.Normalizer

object DailyReportZ {
    private val accents = Regex("\\p{M}+")
    private val elapsedDay = Regex("\\b24\\s*(?:de\\s+)?(?:ore|hours?|h)\\b")
    private val datecsDayLimit = Regex("(?<!\\d)-(?:111024|110811)(?!\\d)")
    private val customDayLimit = Regex("\\berr70\\b")

    fun required(reason: String): Boolean {
        // Accents are stripped and case folded first, so "Deschiderea turei: depășite 24 de ore"
        // becomes plain lowercase and matches.
        val reason = Normalizer.normalize(reason, Normalizer.Form.NFD)
            .replace(accents, "").lowercase(java.util.Locale.ROOT)
        if (datecsDayLimit.containsMatchIn(reason) || customDayLimit.containsMatchIn(reason)) return true
        if (!elapsedDay.containsMatchIn(reason)) return false
        val scopes = listOf(
            "raport z",
            "raportul z",
            "z report",
            "z-report",
            "deschiderea zilei fiscale",
            "deschiderea turei",
            "fiscal day",
        )
        return scopes.any { reason.contains(it) }
    }
}
