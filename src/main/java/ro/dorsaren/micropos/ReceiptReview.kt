/*
 * Builds a scrollable dialog of titled, selectable text cards followed by buttons. Sections and
 * actions append to one body, so call order is display order, and show is called last. Each action
 * closes the dialog before running its callback, and the Back button only closes it.
 */
package ro.dorsaren.micropos

import android.app.Activity
import android.app.AlertDialog
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

class ReceiptReview(private val activity: Activity, title: String) {
    private val body = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(px(activity, 16), px(activity, 8), px(activity, 16), px(activity, 8))
    }
    private val dialog = PosAlertBuilder(activity)
        .setCustomTitle(editorHeader(activity, title))
        .setView(ScrollView(activity).apply { addView(body) })
        .setNegativeButton(R.string.ui_back, null)
        .create()

    fun section(title: String, value: String, emphasized: Boolean = false) {
        // Blank values add no card, so callers can pass optional text unchecked.
        if (value.isBlank()) return
        val card = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            background = surface(activity, R.color.pos_soft, null, 10)
            setPadding(px(activity, 12), px(activity, 8), px(activity, 12), px(activity, 8))
        }
        card.addView(TextView(activity).apply {
            text = title
            textSize = 14f
            setTypeface(null, android.graphics.Typeface.BOLD)
            // Emphasized titles take the error color instead of the muted one.
            setTextColor(activity.getColor(if (emphasized) R.color.pos_error else R.color.pos_muted))
        })
        card.addView(TextView(activity).apply {
            text = value
            textSize = 16f
            setTextColor(activity.getColor(R.color.pos_ink))
            // Selectable text lets the value be copied from the card.
            setTextIsSelectable(true)
        })
        body.addView(card, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = px(activity, 8) })
    }

    fun action(label: Int, primary: Boolean = false, click: () -> Unit) {
        Button(activity).apply {
            catalogButton(this, primary)
            setText(label)
            setOnClickListener {
                dialog.dismiss()
                click()
            }
            body.addView(this, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = px(activity, 4) })
        }
    }

    /**
     * Returns the same dialog so callers can keep a handle to it; styling is applied after it is
     * shown.
     */
    fun show(): AlertDialog = dialog.apply {
        show()
        styleEditor(activity, this)
    }
}
