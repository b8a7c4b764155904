// Stand-in for FiscalNet's two windows that MicroPOS opens: the card checkout window (tells the
// caller it is up, closes on an empty message) and the report/cash window (records what it was asked
// and answers FiscalNetStandIn.reportWindowResult). Both are recorded in FiscalNetStandIn.events.
package ro.dorsaren.fiscalnet.nativeapp

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import ro.dorsaren.fiscalnet.standin.FiscalNetStandIn

/** Extras `ready` (Messenger), `checkoutAppearance` (Bundle), `checkoutJobId`. */
class CardCheckoutActivity : Activity() {
    /** An empty message (what = 0) closes the window. */
    private val close = Messenger(Handler(Looper.getMainLooper()) { message ->
        if (message.what == 0) finish()
        true
    })

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        val amount = intent.getBundleExtra("checkoutAppearance")?.getString("amount").orEmpty()
        FiscalNetStandIn.record("card-window:${intent.getStringExtra("checkoutJobId").orEmpty()}:$amount")
        val ready = intent.getParcelableExtra("ready", Messenger::class.java)
        if (ready == null) return finish()
        ready.send(Message.obtain().apply { what = -1; replyTo = close })
    }
}

/** Actions `ro.dorsaren.fiscalnet.action.EXPORT_ANAF|SHOW_REPORTS|CASH_IN|CASH_OUT`, or the launch intent. */
class FiscalReportActivity : Activity() {
    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        val action = intent.action.orEmpty().substringAfterLast('.')
        val section = intent.getStringExtra("ro.dorsaren.fiscalnet.OPEN_SECTION")
        FiscalNetStandIn.record("window:$action" + (section?.let { ":$it" } ?: ""))
        setResult(FiscalNetStandIn.reportWindowResult)
        finish()
    }
}
