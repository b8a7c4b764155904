/*
 * A bold, centered, rounded text badge that pins itself to a FrameLayout cell's top-right corner
 * and shows a quantity given in thousandths, disappearing when that quantity is not positive.
 */
package ro.dorsaren.micropos

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import java.math.BigDecimal

// the top-right quantity indicator of a product cell.
internal class QuantityBadge(context: Context) : TextView(context) {
    init {
        textSize = 14f
        setTypeface(null, Typeface.BOLD)
        gravity = Gravity.CENTER
        minWidth = px(context, 30)
        minHeight = px(context, 28)
        setTextColor(context.getColor(R.color.pos_on_header))
        background = surface(context, R.color.pos_action_fill, null, 14)
        setPadding(px(context, 6), 0, px(context, 6), 0)
        // Accessibility services skip this view, so its count text is not read out.
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    fun cornerLayoutParams() = FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
        Gravity.END or Gravity.TOP
    )

    fun showCount(milli: Long) {
        // Scale 3 turns thousandths into units: 1500 becomes 1.500, then "1,5"; 2000 strips to
        // "2".
        text = BigDecimal.valueOf(milli, 3).stripTrailingZeros().toPlainString().replace('.', ',')
        // Zero or negative counts still set the text but collapse the badge.
        visibility = if (milli > 0L) View.VISIBLE else View.GONE
    }
}
