package ro.dorsaren.micropos

import android.app.Activity
import android.os.Build
import android.view.View
import android.widget.LinearLayout
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/**
 * Adds the zone offset at that instant, then floors to whole days so instants before the epoch
 * still round down.
 */
private fun localDay(zone: TimeZone, instant: Long): Long {
    val offset = zone.getOffset(instant)
    return Math.floorDiv(instant + offset, TimeUnit.DAYS.toMillis(1))
}

fun fiscalWarningDays(
    expiry: Long,
    now: Long,
    zone: TimeZone = TimeZone.getDefault()
): Int? {
    // An expiry at or before now gives null even when it falls on the same local day.
    if (expiry <= now) return null
    val days = localDay(zone, expiry) - localDay(zone, now)
    // Only expiries 1 to 14 calendar days ahead give a count. Expiry later today is 0 and gives
    // null; now 23:50 with expiry 00:30 next day gives 1.
    return days.takeIf { it in 1..14 }?.toInt()
}

fun Activity.withExpiryNotice(content: View): View {
    val notice = FiscalExpiryNotice(this)
    return LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        addView(notice, -1, -2)
        addView(
            content,
            LinearLayout.LayoutParams(-1, 0, 1f)
        )
        // While the notice is shown it takes the top system inset itself.
        setOnApplyWindowInsetsListener { view, insets ->
            val top = if (notice.visibility == View.VISIBLE) insets.systemWindowInsetTop else 0
            view.setPadding(0, top, 0, 0)
            // A hidden notice passes insets through unchanged; otherwise the top inset is consumed
            // so the content does not pad for it again.
            if (top == 0) insets else if (Build.VERSION.SDK_INT >= 29) {
                insets.inset(0, top, 0, 0)
            } else {
                @Suppress("DEPRECATION")
                insets.replaceSystemWindowInsets(
                    insets.systemWindowInsetLeft,
                    0,
                    insets.systemWindowInsetRight,
                    insets.systemWindowInsetBottom
                )
            }
        }
    }
}
