/*
 * Shows a screen, open only to managers, that summarizes the local catalog version, the realtime
 * and document sync status, and the catalog synchronizations already applied, newest first.
 * onCreate builds the views once. onStart starts a refresh that reposts itself and calls render
 * every second until onStop removes it. render reads the catalog version and the paged history
 * from the store. It updates the summary and buttons only when their text changes, and rebuilds
 * the history list only when its fingerprint changes. The access check runs on create, on each
 * tick and on manual sync, and the screen finishes when it fails.
 */
package ro.dorsaren.micropos

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class CatalogSyncActivity : LocalizedActivity() {
    private lateinit var current: TextView
    private lateinit var history: LinearLayout
    private lateinit var more: Button
    private lateinit var manual: Button
    /**
     * Number of history entries render tries to load; each "Mai multe" tap raises it by
     * HISTORY_PAGE, for example 50 to 100.
     */
    private var limit = HISTORY_PAGE
    /**
     * String form of the last rendered entries list; clearing it forces a rebuild, because
     * entries.toString() is never empty ("[]" at least).
     */
    private var rendered = ""
    /**
     * Ticks once per second on the summary view; returning through finish() skips the repost, so
     * the loop stops.
     */
    private val refresh = object : Runnable {
        override fun run() {
            if (!allowed()) return finish()
            render()
            current.postDelayed(this, 1_000)
        }
    }

    private val pos get() = application as PosApp
    /**
     * A null operator compares as not equal to true, so no operator means no access.
     */
    private fun allowed() = CatalogAuthority.managed(pos) && pos.operator()?.manager == true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Finishing here leaves the lateinit views unset, which is why onStart and onStop check
        // isInitialized.
        if (!allowed()) return finish()
        val scroll = ScrollView(this)
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(px(16), px(24), px(16), px(16))
        }
        content.addView(editorHeader(this, getString(R.string.catalog_synchronizations)))
        current = TextView(this).apply {
            textSize = 16f
            setTextColor(getColor(R.color.pos_ink))
            setPadding(0, px(12), 0, px(16))
        }
        content.addView(current)
        manual = Button(this).apply {
            catalogButton(this, true)
            text = "Sincronizează acum"
            // Disables the button at once; the next render tick sets its text and enabled state
            // again from the sync state.
            setOnClickListener {
                if (!allowed()) return@setOnClickListener finish()
                CloudCatalogSync.retry(pos)
                CloudCatalogRealtime.start(pos)
                MicroPosDocumentSync.retry(pos)
                text = "Se verifică…"
                isEnabled = false
            }
        }
        content.addView(manual)
        content.addView(TextView(this).apply {
            text = "Sincronizări aplicate"
            setTextColor(getColor(R.color.pos_ink))
            textSize = 19f
            setPadding(0, px(20), 0, px(12))
        })
        history = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        content.addView(history)
        more = Button(this).apply {
            catalogButton(this)
            text = "Mai multe"
            setOnClickListener {
                limit += HISTORY_PAGE
                rendered = ""
                render()
            }
        }
        content.addView(more)
        content.addView(Button(this).apply {
            catalogButton(this)
            text = "Închide"
            setOnClickListener { finish() }
        })
        scroll.addView(content)
        setContentView(scroll)
    }

    override fun onStart() {
        super.onStart()
        // Renders immediately, then schedules the next tick.
        if (::current.isInitialized) refresh.run()
    }

    override fun onStop() {
        // Stops the ticks while the screen is not visible.
        if (::current.isInitialized) current.removeCallbacks(refresh)
        super.onStop()
    }

    private fun render() {
        val version = CloudCatalogData.version(pos.store)
        // Pages through the history until the limit is reached or a short page ends it.
        val entries = buildList {
            // Example with limit 100: request 50 at offset 0; if 50 come back, request min(50, 50)
            // at offset 50; a page of 30 ends the loop with 80 entries.
            var offset = 0
            while (size < limit) {
                val page = CatalogSyncHistory.list(
                    pos.store,
                    minOf(HISTORY_PAGE, limit - size),
                    offset
                )
                addAll(page)
                if (page.size < HISTORY_PAGE) break
                offset += page.size
            }
        }
        // If the local revision is not among the loaded entries, the summary shows the no-catalog
        // text.
        val currentEntry = entries.firstOrNull { it.revision == version.revision }
        val currentDate = currentEntry?.let(::date)
            ?: "Niciun catalog aplicat."
        val status = CloudCatalogSync.status
        val summary = listOf(
            "Versiune locală: ${version.revision}",
            currentDate,
            if (CloudCatalogRealtime.connected) "Actualizări în timp real: conectat"
            else "Actualizări în timp real: reconectare automată",
            status.ifBlank { "Se verifică sincronizarea…" },
            "$DOCUMENT_COLLECTION\n${MicroPosDocumentSync.status}",
            if (pos.active != null || pos.store.cart().isNotEmpty()) "Bon în curs. Catalogul nou se aplică după închiderea lui."
            else "Catalogul local este disponibil și offline."
        ).joinToString("\n\n")
        // Skips setting identical text on every tick.
        if (current.text.toString() != summary) current.text = summary
        // Enabled only when the equipment is confirmed and no catalog sync is running.
        manual.isEnabled = CloudEquipment.confirmed(pos) && !CloudCatalogSync.running
        val manualText = if (CloudCatalogSync.running) "Se sincronizează…" else "Sincronizează acum"
        if (manual.text.toString() != manualText) manual.text = manualText
        // Data class toString includes every field, so any change in revision, name or applied
        // time triggers a rebuild.
        val fingerprint = entries.toString()
        if (fingerprint != rendered) {
            rendered = fingerprint
            history.removeAllViews()
            if (entries.isEmpty()) history.addView(TextView(this).apply { text = "Nu există încă sincronizări aplicate." })
            entries.forEach { entry ->
                history.addView(TextView(this).apply {
                    text = "${entry.name}\n${date(entry)}"
                    textSize = 16f
                    setPadding(0, px(10), 0, px(14))
                    setTextColor(getColor(R.color.pos_ink))
                })
            }
        }
        // Hidden when a short page ended loading; shown when exactly limit entries were loaded,
        // even if no more remain.
        more.visibility = if (entries.size < limit) View.GONE else View.VISIBLE
    }

    /**
     * Formats applied epoch millis in the locale of the selected language; rows without a time get
     * the fallback text.
     */
    private fun date(entry: CatalogSyncHistory.Entry): String = entry.applied?.let {
        val pattern = "dd.MM.yyyy HH:mm:ss"
        SimpleDateFormat(pattern, Locale.forLanguageTag(PosLanguage.selected(this))).format(Date(it))
    } ?: "Data aplicării nu este disponibilă (versiune anterioară actualizării)."

    private companion object {
        const val HISTORY_PAGE = 50
        const val DOCUMENT_COLLECTION = "Rapoarte Z / Exporturi ANAF"
    }
}
