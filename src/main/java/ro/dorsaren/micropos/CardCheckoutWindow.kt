/*
 * Shows the card-payment waiting state for whichever activity is currently attached. It does this
 * either as a local, non-cancelable dialog with the amount, a prompt and an indeterminate progress
 * bar, or by launching the external FiscalNet checkout activity. resume and pause bind and unbind
 * the activity. showBank, closeAfterApproval and openFiscalNet post their state changes to the
 * main thread, which then re-renders. openFiscalNet blocks its caller until the external activity
 * replies through a Messenger, for at most 15 seconds, and close resets all shared state and asks
 * that external window to close.
 */
package ro.dorsaren.micropos

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class CardCheckoutWindow {
    /**
     * State changes are posted to this main-looper handler so render sees them on the UI thread.
     */
    private val main = Handler(Looper.getMainLooper())
    private var screen: Activity? = null
    private var dialog: AlertDialog? = null
    /**
     * Zero means nothing to show: render returns early when amount <= 0, and close resets it to 0.
     */
    private var amount = 0L
    /**
     * Non-null while an external launch is requested; the reply handler compares against it to
     * spot replies that belong to a closed or replaced request.
     */
    private var ready: CompletableFuture<Unit>? = null
    /**
     * Messenger taken from the external activity's reply; sending it any message asks that window
     * to close.
     */
    private var closeNative: Messenger? = null
    /**
     * Stops a second launch for the same request when render runs again, for example on resume.
     */
    private var launched = false
    private var jobId = ""
    private var cardIcon: ImageView? = null
    private var message: TextView? = null

    /**
     * Re-rendering here lets a request that was posted while no activity was attached appear once
     * one resumes.
     */
    fun resume(activity: Activity) {
        screen = activity
        activity.render()
    }

    /**
     * The identity check keeps a late pause from an older activity from unbinding the newer one;
     * amount and ready are kept, so the next resume redraws.
     */
    fun pause(activity: Activity) {
        if (screen === activity) {
            dismissDialog()
            screen = null
        }
    }

    /**
     * Returns the result of Handler.post, which is false if the main looper is exiting.
     */
    fun showBank(value: Long): Boolean =
        main.post {
            amount = value
            screen?.render()
        }

    fun closeAfterApproval(): Boolean =
        main.post { close() }

    /**
     * Must be called off the main thread, because the posted block that stores the future can only
     * run after this call returns. A failure passed to completeExceptionally reaches the caller
     * wrapped in ExecutionException.
     */
    @Throws(InterruptedException::class, ExecutionException::class)
    fun openFiscalNet(value: Long, job: String) {
        val opened = CompletableFuture<Unit>()
        main.post {
            amount = value
            jobId = job
            ready = opened
            screen?.render()
        }
        try {
            opened.get(15, TimeUnit.SECONDS)
        } catch (e: TimeoutException) {
            throw IllegalStateException("Fereastra FiscalNet nu s-a deschis la timp. Plata nu a fost trimisă.")
        }
    }

    private fun Activity.render() {
        // Leaves state untouched, so a later resume can still render it.
        if (amount <= 0 || isFinishing || isDestroyed) return
        val pending = ready
        if (pending != null) {
            if (launched) return
            launched = true
            val replyMessenger = Messenger(Handler(Looper.getMainLooper()) { message ->
                val native = message.replyTo
                when {
                    // A reply arriving after close or after a newer request is stale, so its
                    // window is told to close at once.
                    pending !== ready -> native.close()
                    else -> {
                        closeNative = native
                        // A reply with what == -1 and a replyTo messenger means the window opened;
                        // any other reply fails the waiting openFiscalNet.
                        if (message.what == -1 && native != null) pending.complete(Unit)
                        else pending.completeExceptionally(IllegalStateException("FiscalNet nu a deschis fereastra POS."))
                    }
                }
                true
            })
            try {
                // Sends this app's texts and colors so the external window can match the POS look.
                val appearance = Bundle().apply {
                    putString("title", getString(R.string.bank_title))
                    putString("status", getString(R.string.bank_waiting_result))
                    putString("amount", money(amount))
                    putInt("paper", getColor(R.color.pos_paper))
                    putInt("surface", getColor(R.color.pos_surface))
                    putInt("ink", getColor(R.color.pos_ink))
                    putInt("muted", getColor(R.color.pos_muted))
                    putInt("accent", getColor(R.color.pos_action_fill))
                    putInt("soft", getColor(R.color.pos_soft))
                    putInt("line", getColor(R.color.pos_line))
                }
                // Uses a default package name when installedPackage returns null.
                val packageName = FiscalNet.installedPackage(this) ?: "com.dorsaren.fiscalnet"
                val intent = Intent()
                    .setClassName(packageName, "ro.dorsaren.fiscalnet.nativeapp.CardCheckoutActivity")
                    .putExtra("ready", replyMessenger)
                    .putExtra("checkoutAppearance", appearance)
                    .putExtra("checkoutJobId", jobId)
                startActivityForResult(intent, 4872)
            } catch (error: RuntimeException) {
                pending.completeExceptionally(error)
            }
            return
        }
        // Local dialog path; it returns early if a dialog is already showing, so repeated renders
        // don't stack dialogs.
        if (dialog != null) return

        fun label(size: Float, bold: Boolean, color: Int): TextView =
            TextView(this@render).apply {
                textSize = size
                gravity = Gravity.CENTER
                setTextColor(this@render.getColor(color))
                if (bold) setTypeface(typeface, Typeface.BOLD)
            }

        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            // Screens shorter than 480dp get smaller vertical padding.
            val compactHeight = resources.configuration.screenHeightDp < 480
            setPadding(
                px(context, 20),
                px(context, if (compactHeight) 14 else 22),
                px(context, 20),
                px(context, if (compactHeight) 18 else 26)
            )
        }
        cardIcon = ImageView(this).apply {
            setImageDrawable(PosStatusIcon.card(this@render))
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        content.addView(cardIcon, px(this, 80), px(this, 54))
        content.addView(label(32f, true, R.color.pos_ink).apply { text = money(amount) })
        content.addView(label(17f, false, R.color.pos_muted).apply {
            setPadding(0, px(this@render, 8), 0, px(this@render, 14))
            text = getString(R.string.bank_tap)
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
            message = this
        })
        content.addView(ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            isIndeterminate = true
            indeterminateTintList = ColorStateList.valueOf(getColor(R.color.pos_action_fill))
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }, LinearLayout.LayoutParams(MATCH_PARENT, px(this, 6)))
        dialog = PosAlertBuilder(this)
            .setCustomTitle(editorHeader(this, getString(R.string.bank_title)))
            .setView(ScrollView(this).apply { addView(content) })
            .setCancelable(false)
            .show()
            .also {
                styleEditor(this, it)
                it.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        (cardIcon?.drawable as? PosStatusIcon)?.start()
    }

    /**
     * Any message means close, and a RemoteException from a window whose process is gone is
     * ignored.
     */
    private fun Messenger?.close() {
        try {
            this?.send(Message.obtain())
        } catch (e: RemoteException) {
        }
    }

    fun close() {
        // Clearing ready first makes any reply that arrives later count as stale.
        ready = null
        // Resetting launched lets the next openFiscalNet launch the external activity again.
        launched = false
        amount = 0
        closeNative.close()
        closeNative = null
        dismissDialog()
    }

    private fun dismissDialog() {
        (cardIcon?.drawable as? PosStatusIcon)?.stop()
        cardIcon = null
        dialog?.dismiss()
        dialog = null
        message = null
    }

}
