/*
 * When a dialog is built, watches its layout passes. If the screen shows a FiscalExpiryNotice
 * tagged "fiscalExpiryNotice" whose bottom is below the top of the dialog's content, moves that
 * content into a vertical wrapper with a new notice above it. The applied flag limits this to once
 * per dialog, and later passes return at once.
 */
package ro.dorsaren.micropos

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout

/**
 * Repeats the screen's fiscal expiry notice at the top of a dialog whose content
 * would otherwise be laid out over it.
 */
class PosAlertBuilder(private val screen: Activity) : AlertDialog.Builder(screen) {

    override fun create(): AlertDialog {
        val dialog = super.create()
        // A dialog without a window is returned unchanged.
        val dialogDecor = dialog.window?.decorView ?: return dialog
        // One buffer serves both location reads; each read overwrites it.
        val screenPosition = IntArray(2)
        var applied = false
        dialogDecor.viewTreeObserver.addOnGlobalLayoutListener {
            if (applied) return@addOnGlobalLayoutListener
            val screenRoot = screen.findViewById<ViewGroup?>(android.R.id.content) ?: return@addOnGlobalLayoutListener
            val notice = screenRoot.findViewWithTag<FiscalExpiryNotice?>("fiscalExpiryNotice")
                ?.takeIf(View::isShown) ?: return@addOnGlobalLayoutListener
            notice.getLocationOnScreen(screenPosition)
            val noticeBottom = screenPosition[1] + notice.height
            val dialogRoot = dialogDecor.findViewById<ViewGroup?>(android.R.id.content)
                ?: return@addOnGlobalLayoutListener
            // Only a single content child is rewrapped.
            if (dialogRoot.childCount != 1) return@addOnGlobalLayoutListener
            dialogRoot.getLocationOnScreen(screenPosition)
            // Example: a notice ending at 180 px and content starting at 120 px overlap, so the
            // content is wrapped. Content starting at 200 px is left alone until a later pass.
            if (screenPosition[1] >= noticeBottom) return@addOnGlobalLayoutListener
            // Set before the views change, so the layout pass caused by re-adding the content does
            // not wrap it again.
            applied = true
            val content = dialogRoot.getChildAt(0)
            val layoutParams = content.layoutParams
            dialogRoot.removeView(content)
            // The wrapper reuses the content's original layout params so the dialog sizes as before.
            val wrapper = LinearLayout(screen).apply {
                orientation = LinearLayout.VERTICAL
                addView(FiscalExpiryNotice(screen), MATCH_PARENT, WRAP_CONTENT)
                addView(content, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            }
            dialogRoot.addView(wrapper, layoutParams)
        }
        return dialog
    }
}
