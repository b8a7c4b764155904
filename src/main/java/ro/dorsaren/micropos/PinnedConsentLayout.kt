package ro.dorsaren.micropos

import android.content.Context
import android.view.View
import android.widget.LinearLayout

/**
 * Stacks the content above the consent view; the content takes the remaining height
 * and the consent view stays pinned at the bottom.
 */
class PinnedConsentLayout(
    context: Context,
    content: View,
    consent: View,
) : LinearLayout(context) {
    init {
        orientation = VERTICAL
        // Height 0 with weight 1 gives the content whatever height the consent view leaves.
        addView(content, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        consent.setPadding(context.px(18), context.px(10), context.px(18), context.px(10))
        consent.setBackgroundColor(context.getColor(R.color.pos_surface))
        addView(consent, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Height is fixed to at most 65% of the display height.
        val maximum = (resources.displayMetrics.heightPixels * 0.65f).toInt()
        // An UNSPECIFIED parent offers no bound, so the cap is used. Example: on a 2000 px
        // display, a parent offering 900 px gets exactly 900, and an unbounded one gets 1300.
        val requested = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED)
            maximum else minOf(maximum, MeasureSpec.getSize(heightMeasureSpec))
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(requested, MeasureSpec.EXACTLY))
    }
}
