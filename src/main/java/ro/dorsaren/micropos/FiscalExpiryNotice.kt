/*
 * A bold banner shows how many days remain before fiscal access expires, or a simulator notice,
 * above a screen's content. While attached, it registers refresh with the session's notices and
 * re-reads session.access whenever those fire, and it unregisters on detach. display shows text
 * only for an expiry one to fourteen local calendar days ahead or for a simulator, and otherwise
 * hides the banner. withExpiryNotice stacks the banner over the content and gives it the top
 * system inset while it is visible.
 */
package ro.dorsaren.micropos

import android.app.Activity
import android.graphics.Typeface
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.text.DateFormat
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.TimeUnit

class FiscalExpiryNotice(private val screen: Activity) : TextView(screen) {
    private val session get() = (screen.application as PosApp).fiscalNetSession

    init {
        tag = TAG
        gravity = Gravity.CENTER
        setTypeface(null, Typeface.BOLD)
        textSize = 14f
        setTextColor(screen.getColor(R.color.pos_error))
        setBackgroundColor(screen.getColor(R.color.pos_soft))
        setPadding(screen.px(10), screen.px(4), screen.px(10), screen.px(4))
        accessibilityLiveRegion = ACCESSIBILITY_LIVE_REGION_POLITE
        isFocusable = true
        // session.read runs only when a launch intent exists, and before the activity starts. The
        // toast covers three cases: no installed package, no launch intent, or startActivity
        // throwing.
        setOnClickListener {
            val launch = FiscalNet.installedPackage(screen)?.let(screen.packageManager::getLaunchIntentForPackage)
            if (launch != null) session.read(screen, true) { session.invalidate() }
            val opened = launch?.let { runCatching { screen.startActivity(it) }.isSuccess } == true
            if (!opened) Toast.makeText(screen, R.string.access_unavailable, Toast.LENGTH_LONG).show()
        }
        visibility = View.GONE
    }

    private fun refresh() {
        val state = session.access
        // Expiry is passed only while access is allowed, so disallowed access hides the banner
        // unless a simulator id is set.
        display(if (state.allowed) state.expiresAt else null, state.simulatorId != null)
    }

    /**
     * The simulator text takes precedence over the day count. Text and description are rewritten
     * only when they change, and a null text keeps the old text but hides it.
     */
    internal fun display(expiresAt: Long?, simulator: Boolean = false) {
        val days = expiresAt?.let { fiscalWarningDays(it, System.currentTimeMillis()) }
        val text = when {
            simulator -> screen.getString(R.string.access_simulator)
            days != null -> {
                val formatter = DateFormat.getDateInstance(DateFormat.SHORT, resources.configuration.locales[0])
                val date = formatter.format(Date(requireNotNull(expiresAt)))
                if (days == 1) screen.getString(R.string.access_tomorrow, date)
                else screen.getString(R.string.access_days, days, date)
            }
            else -> null
        }
        if (text != null && this.text.toString() != text) {
            this.text = text
            contentDescription = "$text ${screen.getString(R.string.access_open)}"
        }
        val target = if (text == null) GONE else VISIBLE
        if (visibility != target) {
            // Asking the parent to reapply insets reruns the listener in withExpiryNotice, so its
            // top padding follows the new visibility.
            visibility = target
            (parent as? View)?.requestApplyInsets()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Removal in onDetachedFromWindow depends on a new ::refresh comparing equal to this one,
        // which Kotlin bound references to the same function and receiver do.
        session.notices += ::refresh
        refresh()
    }

    override fun onDetachedFromWindow() {
        session.notices -= ::refresh
        super.onDetachedFromWindow()
    }

    companion object {
        const val TAG = "fiscalExpiryNotice"
    }
}

private fun localDay(zone: TimeZone, instant: Long): Long {
    val offset = zone.getOffset(instant)
    // Adding the zone offset at that instant and floor-dividing by a day gives a local
    // calendar-day number. floorDiv keeps instants before the epoch on the correct day.
    return Math.floorDiv(instant + offset, TimeUnit.DAYS.toMillis(1))
}

/**
 * Whole local calendar days are counted, not 24-hour spans. Expiry at 01:00 with now at 23:00 the
 * previous day gives 1, shown as tomorrow. Expiry later the same day gives 0, and 15 days gives
 * null.
 */
fun fiscalWarningDays(
    expiry: Long,
    now: Long,
    zone: TimeZone = TimeZone.getDefault()
): Int? {
    if (expiry <= now) return null
    val days = localDay(zone, expiry) - localDay(zone, now)
    return days.takeIf { it in 1..14 }?.toInt()
}

fun withExpiryNotice(activity: Activity, content: View): View {
    val notice = FiscalExpiryNotice(activity)
    return LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        addView(notice, MATCH_PARENT, WRAP_CONTENT)
        addView(
            content,
            LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f)
        )
        // While the notice is shown it takes the top system inset itself.
        setOnApplyWindowInsetsListener { view, insets ->
            val top = if (notice.visibility == View.VISIBLE) insets.systemWindowInsetTop else 0
            view.setPadding(0, top, 0, 0)
            // The content receives the insets minus the top that was consumed here, using inset on
            // API 29 and later and replaceSystemWindowInsets before that.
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
