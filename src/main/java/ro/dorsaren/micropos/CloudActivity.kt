/*
 * A manager-only screen that shows the terminal's cloud link status and lets the user request
 * enrollment, retry syncing, or run a one-time catalog import. The refresh runnable rebuilds the
 * status text and reposts itself on stateText every 1500 ms. onStart starts that loop and onStop
 * removes the pending callback. The isInitialized guards are needed because onCreate can finish
 * before building views. Manager rights are checked again on each tap and before sending a
 * request, because the current operator is read from pos each time.
 */
package ro.dorsaren.micropos

import android.app.AlertDialog
import android.os.Build
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

class CloudActivity : LocalizedActivity() {
    private val pos: PosApp get() = application as PosApp
    private lateinit var stateText: TextView
    private lateinit var action: Button
    private lateinit var importAction: Button
    /**
     * Each run rebuilds everything from current state and schedules itself again, so it keeps
     * running until onStop removes it.
     */
    private val refresh = object : Runnable {
        override fun run() {
            val configured = CloudEquipment.configured(pos)
            val lines = listOf(
                CloudEquipment.name(pos),
                CloudEquipment.status.ifBlank {
                    // Used only when the cloud status is blank: confirmed takes priority over
                    // configured, otherwise the terminal is shown as independent.
                    when {
                        CloudEquipment.confirmed(pos) -> "Terminal asociat"
                        configured -> "Solicitare în așteptare"
                        else -> "Terminal independent"
                    }
                },
                MicroPosReceiptSync.status.takeIf { it.isNotBlank() },
                CloudCatalogSync.status.takeIf { it.isNotBlank() },
                "Administrarea este gestionată din MicroPOSCloud. Catalogul salvat rămâne disponibil offline.".takeIf { CatalogAuthority.managed(pos) }
            )
            // Blank sync statuses and the managed-catalog note, when the catalog is not managed,
            // are null here and are dropped, so no empty lines appear.
            stateText.text = lines.filterNotNull().joinToString("\n")
            action.text = if (CloudEquipment.confirmed(pos)) "Verifică sincronizarea"
                else if (configured) "Verifică solicitarea" else "Solicită înrolarea"
            // A null operator makes the comparison false, so the import stays disabled with no one
            // logged in.
            importAction.isEnabled = CloudCatalogSync.canImport && pos.operator()?.manager == true
            stateText.postDelayed(this, 1500)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Leaving here leaves the lateinit views unset, which is why onStart and onStop check
        // isInitialized.
        if (pos.operator()?.manager != true) { finish(); return }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(px(16), px(24), px(16), px(16))
            addView(editorHeader("MicroPOSCloud"))
            stateText = TextView(this@CloudActivity).also { addView(it) }
            action = Button(this@CloudActivity).apply {
                setOnClickListener {
                    if (pos.operator()?.manager != true) { finish(); return@setOnClickListener }
                    if (CloudEquipment.configured(pos)) {
                        // A configured terminal retries all three sync objects; otherwise the
                        // enrollment form opens instead.
                        CloudEquipment.retry(pos); MicroPosReceiptSync.retry(pos); CloudCatalogSync.retry(pos)
                    } else enterRequest("https://api.cloud.example")
                }
            }.also(::addView)
            importAction = Button(this@CloudActivity).apply {
                text = "Import inițial Android → Cloud"
                isEnabled = false
                setOnClickListener {
                    if (pos.operator()?.manager != true) return@setOnClickListener
                    AlertDialog.Builder(this@CloudActivity)
                        .setTitle("Import unic de nomenclatoare")
                        .setMessage("Copiază articolele, categoriile, unitățile, TVA, tipurile de plată, atributele și utilizatorii locali în catalogul gol al firmei din Cloud. Bonurile nu sunt incluse. După verificare și publicare în Cloud, sincronizarea va fi doar Cloud → Android.")
                        .setNegativeButton("Renunță", null)
                        .setPositiveButton("Importă o singură dată") { _, _ -> CloudCatalogSync.importInitial(pos) }
                        .show()
                }
            }.also(::addView)
            Button(this@CloudActivity).apply {
                text = "Închide"
                setOnClickListener { finish() }
            }.also(::addView)
        })
    }

    override fun onStart() {
        super.onStart()
        // Runs at once to render the status without a delay, then continues on its own schedule.
        if (::stateText.isInitialized) refresh.run()
    }

    override fun onStop() {
        if (::stateText.isInitialized) stateText.removeCallbacks(refresh)
        super.onStop()
    }

    private fun enterRequest(origin: String) {
        val profile = pos.operators.company()
        val cui = EditText(this).apply {
            hint = "CUI firmă"
            inputType = InputType.TYPE_CLASS_NUMBER
            // Only digits of the saved CUI are kept, so "RO 12345" prefills "12345".
            setText(profile.cui.filter(Char::isDigit))
            setSingleLine()
            filters = arrayOf(InputFilter.LengthFilter(10))
        }
        val name = EditText(this).apply {
            hint = "Denumire terminal"
            setText(Build.MODEL)
            setSingleLine()
            filters = arrayOf(InputFilter.LengthFilter(120))
        }
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(px(20), px(12), px(20), 0)
            addView(TextView(this@CloudActivity).apply {
                text = "Trimite solicitarea, apoi administratorul firmei o acceptă în Cloud, din Terminale MicroPOS. Până la acceptare, aplicația rămâne independentă."
            })
            addView(TextView(this@CloudActivity).apply { text = "CUI firmă" })
            addView(cui)
            addView(TextView(this@CloudActivity).apply { text = "Denumire terminal" })
            addView(name)
        }
        // The positive button gets a null listener here and its real one after show, so validation
        // failures keep the dialog open instead of letting it close automatically.
        val dialog = AlertDialog.Builder(this)
            .setTitle("Solicită înrolarea")
            .setView(layout)
            .setNegativeButton("Renunță", null)
            .setPositiveButton("Trimite solicitarea", null)
            .create()
        dialog.show()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val taxNumber = cui.text.toString().trim()
            val terminalName = name.text.toString().trim()
            // Requires 2 to 10 digits, matching the 10-character input filter.
            if (!taxNumber.matches(Regex("[0-9]{2,10}"))) {
                cui.error = "Introdu CUI-ul firmei."
                return@setOnClickListener
            }
            // When the profile holds a CUI, the entered number must equal its digits; a profile
            // without digits accepts any valid number.
            if (profile.cui.filter(Char::isDigit).isNotEmpty() &&
                profile.cui.filter(Char::isDigit) != taxNumber
            ) {
                cui.error = "CUI-ul trebuie să corespundă firmei configurate pe terminal."
                return@setOnClickListener
            }
            if (terminalName.isBlank()) {
                name.error = "Introdu denumirea terminalului."
                return@setOnClickListener
            }
            if (pos.operator()?.manager != true) {
                dialog.dismiss()
                finish()
                return@setOnClickListener
            }
            CloudEquipment.requestEnrollment(pos, origin, taxNumber, terminalName)
            // Temporary text that the next refresh tick replaces with the real status.
            stateText.text = "Trimit solicitarea de înrolare…"
            dialog.dismiss()
        }
    }
}
