/*
 * Keeps the scale and server settings in private shared preferences and builds the forms that edit
 * them. Each scale read runs on one background thread, which calls FiscalNet.readWeight and posts
 * the result back to the UI thread, where the button is enabled again and the status label is
 * updated. The terminal form and the scale setup button just open the installed FiscalNet app at a
 * named section. weigh adds a read button to a quantity form and clicks it after layout. A reading
 * replaces the quantity only if the user has not edited it since the click.
 */
package ro.dorsaren.micropos

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.net.Uri
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import java.math.BigDecimal
import java.util.Locale
import java.util.concurrent.Executors

internal object PeripheralSettings {
    /**
     * A single thread makes reads from separate forms queue one after another instead of reaching
     * the scale at the same time.
     */
    private val scaleWorker = Executors.newSingleThreadExecutor()

    private fun prefs(context: Context) =
        context.getSharedPreferences("peripherals", Activity.MODE_PRIVATE)

    fun scaleEnabled(context: Context) = prefs(context).getBoolean("useScale", false)

    private fun openFiscalNet(activity: Activity, section: String) {
        // A missing package and a package without a launch intent both end here as null, and both
        // report the install message.
        val intent = FiscalNet.installedPackage(activity)
            ?.let(activity.packageManager::getLaunchIntentForPackage)
        if (intent == null) {
            catalogError(activity, IllegalStateException(activity.getString(R.string.msg_install_fiscalnet)))
            return
        }
        intent.putExtra("ro.dorsaren.fiscalnet.OPEN_SECTION", section)
        try {
            activity.startActivity(intent)
        } catch (error: ActivityNotFoundException) {
            catalogError(activity, error)
        }
    }

    /** Installs an asynchronous read action and returns the created button. */
    private fun CatalogForm.scaleAction(
        labelRes: Int,
        scaleId: () -> Int?,
        onWeighed: () -> (String) -> Unit = { {} },
    ): Button {
        // The label stays hidden until the first click. The polite live region lets screen readers
        // announce progress and results.
        val status = label("").apply {
            visibility = View.GONE
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
        val button = button(activity.getString(labelRes)) {}
        button.setOnClickListener {
            // selectedId throws IllegalArgumentException for a bad id; its message is shown and no
            // read is started.
            val selectedScale = try {
                scaleId()
            } catch (error: IllegalArgumentException) {
                status.visibility = View.VISIBLE
                status.text = error.localizedMessage
                return@setOnClickListener
            }
            // onWeighed is called at click time, before the read, so it can capture state as it is
            // at that moment.
            val afterSuccess = onWeighed()
            // Disabled until the result arrives, so repeated taps cannot queue extra reads.
            button.isEnabled = false
            status.visibility = View.VISIBLE
            status.setText(R.string.scale_reading)
            scaleWorker.execute {
                // runCatching keeps any exception off the worker thread and delivers it to the UI
                // thread as a failure.
                val result = runCatching { FiscalNet.readWeight(activity, selectedScale) }
                activity.runOnUiThread {
                    // If the form or activity is gone, the result is dropped and nothing touches
                    // the detached views.
                    if (!button.isAttachedToWindow || activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                    button.isEnabled = true
                    result.onSuccess {
                        status.text = activity.getString(R.string.scale_weight, it)
                        afterSuccess(it)
                    }
                    result.onFailure {
                        status.text = it.localizedMessage ?: activity.getString(R.string.scale_invalid)
                    }
                }
            }
        }
        return button
    }

    fun showScale(activity: Activity) {
        val form = CatalogForm(activity)
        val useScale = form.check(activity.getString(R.string.scale_use), scaleEnabled(activity))
        // A stored 0 means no scale, so the field starts empty.
        val stored = prefs(activity).getInt("scaleId", 0).takeIf { it > 0 }
        val scaleId = form.input(activity.getString(R.string.scale_id), stored?.toString().orEmpty())
        scaleId.inputType = InputType.TYPE_CLASS_NUMBER
        form.button(activity.getString(R.string.scale_config)) { openFiscalNet(activity, "scales") }
        form.scaleAction(R.string.scale_test, { scaleId.selectedId(activity) })
        // On save, a bad id makes selectedId throw inside onSave. A blank field stores 0, which
        // later reads back as no scale.
        form.show(activity.getString(R.string.scale_title), activity.getString(R.string.ui_save), onSave = {
            prefs(activity).edit()
                .putBoolean("useScale", useScale.isChecked)
                .putInt("scaleId", scaleId.selectedId(activity) ?: 0)
                .apply()
        })
    }

    private fun EditText.selectedId(activity: Activity): Int? {
        val value = text.toString().trim()
        if (value.isEmpty()) return null
        // "12" gives 12. "0", "-3" and "abc" throw with the localized invalid-id message.
        return value.toIntOrNull()?.takeIf { it > 0 } ?: throw IllegalArgumentException(
            activity.getString(R.string.scale_id_invalid),
        )
    }

    fun showTerminal(activity: Activity) {
        val form = CatalogForm(activity)
        form.button(activity.getString(R.string.terminal_config)) {
            openFiscalNet(activity, "payment_terminals")
        }
        form.button(activity.getString(R.string.terminal_auto)) {
            openFiscalNet(activity, "settings")
        }
        form.showActions(R.string.terminal_title)
    }

    /** Inserts a read action into an existing quantity form and starts a reading once it is laid out. */
    fun weigh(form: CatalogForm, quantity: EditText, unit: String) {
        val activity = form.activity
        // The saved id is read once, when weigh is called, not from any form field.
        val lastScale = prefs(activity).getInt("scaleId", 0).takeIf { it > 0 }
        val button = form.scaleAction(R.string.scale_read_again, { lastScale }) {
            // The semicolon stops the next line's lambda from being parsed as a trailing lambda
            // passed to toString.
            val original = quantity.text.toString();
            { reading -> applyWeight(quantity, original, unit, activity, reading) }
        }
        // post delays the click until the button has been added to the window; a button removed
        // before then never reads.
        button.post {
            if (button.isAttachedToWindow) button.performClick()
        }
    }

    private fun applyWeight(
        quantity: EditText,
        original: String,
        unit: String,
        activity: Activity,
        reading: String,
    ) {
        // A value typed by the user after the click wins over the scale.
        if (quantity.text.toString() != original) return
        // The reading is in kilograms and may use a comma decimal separator.
        val kilograms = BigDecimal(reading.replace(',', '.'))
        // Example: reading "1,250" with unit "g" gives 1.250 × 1000, which becomes "1250"; with
        // "kg" it becomes "1.25", shown as "1,25". Any other unit gives null and the error.
        val converted = when (unit.trim().lowercase(Locale.ROOT)) {
            "kg", "kilogram", "kilograme" -> kilograms
            "g", "gr", "gram", "grame" -> kilograms.multiply(BigDecimal(1000))
            else -> null
        }?.stripTrailingZeros()?.toPlainString()
        // The value is written only if parseMilli accepts it. Otherwise the field gets an error
        // naming both the reading and the unit.
        if (converted != null && parseMilli(converted) != null) {
            quantity.setText(converted.replace('.', ','))
        } else {
            quantity.error = activity.getString(R.string.scale_manual_unit, reading, unit)
        }
    }

    fun server(activity: Activity) {
        val form = CatalogForm(activity)
        val preferences = activity.getSharedPreferences("serverProfile", Activity.MODE_PRIVATE)
        form.label(activity.getString(R.string.server_hint))
        val fields = listOf(
            "baseApi" to R.string.server_api,
            "app" to R.string.server_app,
            "openApi" to R.string.server_open,
            "signalR" to R.string.server_signal,
            "posId" to R.string.server_pos,
        ).associate { (key, label) ->
            key to form.input(activity.getString(label), preferences.getString(key, "").orEmpty()).also {
                // posId uses the plain text keyboard; the endpoint fields use the URI keyboard.
                if (key != "posId") it.inputType =
                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
            }
        }
        form.show(activity.getString(R.string.server_title), activity.getString(R.string.ui_save), onSave = {
            val editor = preferences.edit()
            fields.forEach { (key, field) ->
                val value = field.text.toString().trim()
                if (key != "posId" && value.isNotBlank()) {
                    val uri = Uri.parse(value)
                    if (uri.scheme?.lowercase(Locale.ROOT) !in setOf("http", "https") || uri.host.isNullOrBlank()) {
                        // Maps the failing key back to its label resource for the message.
                        val label = fields.entries.first { it.key == key }.let { entry ->
                            listOf(
                                "baseApi" to R.string.server_api,
                                "app" to R.string.server_app,
                                "openApi" to R.string.server_open,
                                "signalR" to R.string.server_signal,
                            ).first { it.first == entry.key }.second
                        }
                        // Throwing here skips editor.apply, so values already put in this loop are
                        // not saved either.
                        throw IllegalArgumentException(activity.getString(R.string.server_invalid, activity.getString(label)))
                    }
                }
                editor.putString(key, value)
            }
            editor.apply()
        })
    }

}
