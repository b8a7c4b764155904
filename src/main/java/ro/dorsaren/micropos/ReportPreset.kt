/*
 * Each preset turns a timestamp into a ReportPeriod whose end is exclusive; ALL returns
 * ReportPeriod() with no bounds. The others start from the day of now, move the calendar back to
 * the range start, then advance by span steps of unit to get the end.
 */
package ro.dorsaren.micropos

import java.util.Calendar

/** Intervalele rapide din dialogul de perioada. Calculate la ziua calendaristica. */
enum class ReportPreset(val title: Int) {
    TODAY(R.string.report_today),
    YESTERDAY(R.string.report_yesterday),
    THIS_WEEK(R.string.report_this_week),
    LAST_WEEK(R.string.report_last_week),
    THIS_MONTH(R.string.report_this_month),
    LAST_MONTH(R.string.report_last_month),
    LAST_7(R.string.report_last_7),
    LAST_30(R.string.report_last_30),
    THIS_YEAR(R.string.report_this_year),
    LAST_YEAR(R.string.report_last_year),
    ALL(R.string.report_all);

    fun period(now: Long = System.currentTimeMillis()): ReportPeriod {
        if (this == ALL) return ReportPeriod()
        val cal = Calendar.getInstance().apply { timeInMillis = ReportPeriod.day(now) }
        val unit = when (this) {
            THIS_MONTH, LAST_MONTH -> Calendar.MONTH
            THIS_YEAR, LAST_YEAR -> Calendar.YEAR
            else -> Calendar.DAY_OF_MONTH
        }
        when (this) {
            THIS_MONTH, LAST_MONTH -> {
                cal.set(Calendar.DAY_OF_MONTH, 1)
                if (this == LAST_MONTH) cal.add(unit, -1)
            }

            THIS_YEAR, LAST_YEAR -> {
                cal.set(Calendar.DAY_OF_YEAR, 1)
                if (this == LAST_YEAR) cal.add(unit, -1)
            }

            YESTERDAY -> cal.add(unit, -1)
            THIS_WEEK, LAST_WEEK -> {
                // Turns DAY_OF_WEEK into days since Monday: Sunday (1) gives 6, Monday (2) gives
                // 0.
                val sinceMonday = (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7
                cal.add(unit, -sinceMonday - if (this == LAST_WEEK) 7 else 0)
            }

            // Going back 6 days makes today the seventh day of the range.
            LAST_7 -> cal.add(unit, -6)
            LAST_30 -> cal.add(unit, -29)
            else -> Unit
        }
        val start = cal.timeInMillis
        val span = when (this) {
            THIS_WEEK, LAST_WEEK, LAST_7 -> 7
            LAST_30 -> 30
            else -> 1
        }
        // E.g. THIS_MONTH on 14 June starts on 1 June and ends at 1 July.
        cal.add(unit, span)
        return ReportPeriod(start, cal.timeInMillis)
    }
}
