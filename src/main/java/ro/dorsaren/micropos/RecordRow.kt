/*
 * A tappable list row with a bold title, optional muted detail, optional bold amount and a chevron
 * on a rounded surface with a ripple. Layout is fixed at construction: with font scale 1.4 or
 * more, or screens under 340dp wide, the amount stacks under the detail in the text column;
 * otherwise it sits to the right, capped at 40% of screen width. bind fills the texts and hides
 * empty parts, and can be called again to reuse the row.
 */
package ro.dorsaren.micropos

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.RippleDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.TextView

class RecordRow(context: Context) : LinearLayout(context) {
    private val title = text(16f, R.color.pos_ink, true)
    private val detail = text(14f, R.color.pos_muted)
    private val amount = text(16f, R.color.pos_ink, true)
    private val arrow = text(23f, R.color.pos_muted).apply {
        text = "›"
        // Screen readers skip the decorative chevron.
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        setPaddingRelative(px(context, 8), 0, 0, 0)
    }
    /**
     * Read once here, so the row keeps its layout until it is rebuilt.
     */
    private val stacked = resources.configuration.fontScale >= 1.4f ||
        resources.configuration.screenWidthDp < 340

    init {
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = px(context, 58)
        // The 2dp top and bottom inset leaves a visible gap between stacked rows.
        background = InsetDrawable(surface(context, R.color.pos_surface, R.color.pos_line, 12), 0, px(context, 2), 0, px(context, 2))
        foreground = RippleDrawable(
            ColorStateList.valueOf(context.getColor(R.color.pos_line)),
            null,
            surface(context, R.color.pos_surface)
        )
        setPaddingRelative(px(context, 14), px(context, 10), px(context, 12), px(context, 10))
        addView(LinearLayout(context).apply {
            orientation = VERTICAL
            addView(title)
            addView(detail)
            if (stacked) addView(amount)
        }, LayoutParams(0, WRAP_CONTENT, 1f))
        if (!stacked) {
            amount.setPaddingRelative(px(context, 10), 0, 0, 0)
            amount.maxWidth = (resources.displayMetrics.widthPixels * 0.4f).toInt()
            addView(amount, LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
        }
        addView(arrow, LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
    }

    private fun text(size: Float, color: Int, bold: Boolean = false) = TextView(context).apply {
        textSize = size
        setTextColor(context.getColor(color))
        if (bold) setTypeface(Typeface.DEFAULT, Typeface.BOLD)
    }

    fun bind(name: String, description: String = "", value: String = "", opens: Boolean = true) {
        title.text = name
        detail.text = description
        // GONE rather than empty text, so a blank detail or amount takes no space.
        detail.visibility = if (description.isBlank()) GONE else VISIBLE
        amount.text = value
        amount.visibility = if (value.isBlank()) GONE else VISIBLE
        // Rows that do not open anything show no chevron.
        arrow.visibility = if (opens) VISIBLE else GONE
    }
}
