/*
 * A period is either unbounded, with both ends null, or a half-open millisecond range; the
 * companion snaps times to local midnight and formats them.
 */
package ro.dorsaren.micropos

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

data class ReportPeriod(val from: Long? = null, val until: Long? = null) {
    init { require(from == null && until == null || from != null && until != null && from < until) }
    fun label(text: (Int) -> String): String {
        val start = from ?: return text(R.string.report_all)
        // until is exclusive, so the last day shown is until minus one millisecond; a range
        // spanning exactly one day shows a single date.
        return if (nextDay(start) == until) shortDate(start) else "${shortDate(start)} – ${shortDate(until!! - 1)}"
    }
    companion object {
        fun day(time: Long) = Calendar.getInstance().run {
            timeInMillis = time
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            timeInMillis
        }
        /**
         * Adds one calendar day rather than 24 hours, so a day with a clock change still ends at
         * the next midnight.
         */
        fun nextDay(time: Long) = Calendar.getInstance().run {
            timeInMillis = day(time)
            add(Calendar.DATE, 1)
            timeInMillis
        }
        fun today(): ReportPeriod {
            val now = System.currentTimeMillis()
            return ReportPeriod(day(now), nextDay(now))
        }
        fun shortDate(time: Long) = SimpleDateFormat("dd.MM.yyyy", Locale.ROOT).format(Date(time))
        fun dateTime(time: Long) = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ROOT).format(Date(time))
    }
}
