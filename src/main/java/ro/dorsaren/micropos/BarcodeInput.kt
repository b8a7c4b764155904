/*
 * Turns scanner input into barcodes and passes each one to the scanned callback. Codes arrive
 * either as a broadcast from a scanner service or as fast key events from a keyboard-style scanner
 * ending in Enter. start and stop register and unregister the receiver; key only collects input
 * while registered. Key events from one device, each within 150 ms of the previous one, build up a
 * buffer, and Enter turns it into a code. Both sources go through accept, which trims the code and
 * keeps it only if it has 1 to 128 characters and no control characters.
 */
package ro.dorsaren.micropos

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.view.KeyEvent

class BarcodeInput(
    private val activity: Context,
    private val scanned: (String) -> Unit,
) {
    private var registered = false
    private val buffer = StringBuilder()
    /**
     * The device and event time of the last buffered character, used to tell scanner bursts apart
     * from human typing.
     */
    private var device = -1
    private var previous = 0L
    /**
     * Set when an Enter press was taken as the end of a scan, so its key-up is consumed as well.
     */
    private var consumeEnterUp = false

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == ACTION) accept(intent.getStringExtra("EXTRA_BARCODE_DECODING_DATA") ?: "")
        }
    }

    fun start() {
        if (registered) return
        val filter = IntentFilter(ACTION)
        if (Build.VERSION.SDK_INT >= 33)
            // From API 33 on, registration must state whether other apps may send to this
            // receiver; the broadcast comes from the scanner app.
            activity.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
        else activity.registerReceiver(receiver, filter)
        registered = true
    }

    fun stop() {
        // Unregisters only if registered, so calling stop twice or before start does not fail.
        if (registered) activity.unregisterReceiver(receiver)
        registered = false
        buffer.clear()
        consumeEnterUp = false
    }

    private fun accept(value: String) {
        val code = value.trim()
        // Trimming first means " 5941234\n" is accepted as "5941234".
        if (code.length in 1..128 && code.none { it.isISOControl() }) scanned(code)
    }

    // Returns true when the key event was consumed as part of a scanned code.
    fun key(event: KeyEvent, recognize: (String) -> Boolean = { true }): Boolean {
        val enter = event.keyCode == KeyEvent.KEYCODE_ENTER ||
            event.keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
        if (event.action == KeyEvent.ACTION_UP && enter && consumeEnterUp) {
            consumeEnterUp = false
            return true
        }
        // Key repeats and non-down events are ignored, and nothing is consumed while stopped.
        if (event.action != KeyEvent.ACTION_DOWN || event.repeatCount != 0 || !registered)
            return false
        val now = event.eventTime
        if (enter) {
            val code = buffer.toString()
            buffer.clear()
            // Example: '1','2','3' at 20 ms intervals from device 5, then Enter 30 ms later, gives
            // "123" and is consumed; typing with 300 ms gaps resets the buffer on each key, so
            // Enter sees one character and passes through.
            if (code.length >= 3 && event.deviceId == device && now - previous <= 150L &&
                recognize(code)) {
                consumeEnterUp = true
                accept(code)
                return true
            }
        } else {
            val character = event.unicodeChar
            // unicodeChar is 0 for keys with no character, and values below 32 are control codes.
            if (character in 32..0xFFFF) {
                // A different device, a pause over 150 ms or a full 128-character buffer starts a
                // new code.
                if (event.deviceId != device || now - previous > 150L || buffer.length >= 128)
                    buffer.clear()
                device = event.deviceId
                buffer.append(character.toChar())
                previous = now
            } else if (!KeyEvent.isModifierKey(event.keyCode)) buffer.clear()
        }
        return false
    }

    private companion object { const val ACTION = "com.xcheng.scanner.action.BARCODE_DECODING_BROADCAST" }
}
