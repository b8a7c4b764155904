package ro.dorsaren.micropos

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import java.util.concurrent.Executors

/**
 * Sales report of one [ReportKind] over a chosen period, exported as CSV or PDF. Reports are read
 * off the main thread; only the newest request is shown.
 */
class ReportsActivity : ReportScreen() {
    private lateinit var kindButton: Button
    private lateinit var periodButton: Button
    private lateinit var summary: TextView
    private lateinit var status: TextView
    private lateinit var list: ListView
    private var kind = ReportKind.DAILY
    /**
     * Null for a custom range from the calendar.
     */
    private var preset: ReportPreset? = ReportPreset.TODAY
    private var period = ReportPeriod.today()
    /**
     * Bumped on every load, so a result that arrives after a newer request is dropped.
     */
    private var loads = 0
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private val ledger get() = ReportLedger((application as PosApp).store.readableDatabase, ::getString)

    override fun onCreate(saved: Bundle?) {
        super.onCreate(saved)
        if (saved != null) {
            kind = ReportKind.valueOf(saved.getString("kind") ?: kind.name)
            preset = saved.getString("preset")?.let(ReportPreset::valueOf)
            // An all-time period is saved without bounds.
            period = if (saved.containsKey("from")) ReportPeriod(saved.getLong("from"), saved.getLong("until"))
                else ReportPeriod()
        }
        val content = recordPage(R.string.ui_reports)
        kindButton = button(getString(R.string.report_kind)) { chooseKind() }
        periodButton = button(getString(R.string.report_period)) {
            ReportPeriodDialog.open(this, preset, period)
        }
        content.addView(LinearLayout(this).apply {
            // Both choices share the row equally.
            addView(kindButton, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            addView(periodButton, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginStart = dp(6) })
        }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(8) })
        content.addView(button(getString(R.string.report_export)) { chooseExport() },
            LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(6) })
        summary = TextView(this).apply {
            textSize = 16f
            setTextColor(getColor(R.color.pos_ink))
            setPadding(0, dp(10), 0, dp(6))
        }
        content.addView(summary)
        list = ListView(this).apply { recordList() }
        content.addView(list, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        // The status line doubles as the list's empty view: loading, failure or no rows.
        status = recordStatus(this)
        content.addView(status, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        list.emptyView = status
        setContentView(content)
        load()
    }

    override fun onSaveInstanceState(out: Bundle) {
        super.onSaveInstanceState(out)
        out.putString("kind", kind.name)
        out.putString("preset", preset?.name)
        period.from?.let { out.putLong("from", it) }
        period.until?.let { out.putLong("until", it) }
    }

    override fun onDestroy() {
        worker.shutdownNow()
        // Drops result posts still queued for this screen.
        main.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    override fun applyPeriod(preset: ReportPreset?, period: ReportPeriod) {
        this.preset = preset
        this.period = period
        load()
    }

    private fun dp(value: Int) = px(this, value)

    private fun button(title: String, action: () -> Unit) = Button(this).apply {
        catalogButton(this)
        text = title
        setOnClickListener { action() }
    }

    private fun notice(message: Int) = Toast.makeText(this, message, Toast.LENGTH_LONG).show()

    private fun chooseKind() {
        val kinds = ReportKind.entries
        chooseOne(this, getString(R.string.report_kind), kinds.map { getString(it.title) }) { kind = kinds[it]; load() }
    }

    private fun load() {
        kindButton.text = getString(kind.title)
        // The preset name and its dates; for "all time" both read the same, so it shows once.
        periodButton.text = listOfNotNull(preset?.let { getString(it.title) }, period.label(::getString))
            .distinct().joinToString("\n")
        val request = ++loads
        val shownKind = kind
        val shownPeriod = period
        list.adapter = null
        summary.text = ""
        status.setText(R.string.report_loading)
        worker.execute {
            val result = runCatching { ledger.report(shownPeriod, shownKind) }
            main.post {
                if (request != loads || isFinishing || isDestroyed) return@post
                result.fold(::show) { status.setText(R.string.report_failure) }
            }
        }
    }

    private fun show(report: ReportView) {
        summary.text = buildList {
            add("${getString(R.string.report_net)}: ${money(report.net)}")
            add("${getString(R.string.ui_receipts)}: ${report.receipts}")
            add("${getString(R.string.report_quantities)}: ${report.sold}")
            // Payment totals are listed for the daily report only, as in the PDF export.
            if (report.kind == ReportKind.DAILY && report.paymentTotals.isNotEmpty()) {
                add(getString(R.string.report_payments_by_type))
                report.paymentTotals.forEach { (name, amount) -> add("$name: ${money(amount)}") }
            }
        }.joinToString("\n")
        // An attributes report can be empty even with receipts, when none of them carries an
        // attribute.
        status.setText(
            if (report.kind == ReportKind.ATTRIBUTES && report.receipts > 0) R.string.report_no_attr
            else R.string.report_no_receipts
        )
        list.adapter = recordAdapter(this, report.rows) { row ->
            bind(
                row.label,
                listOf(row.quantity, row.detail, row.paymentDetails)
                    .filter { it.isNotBlank() }.joinToString(" · "),
                money(row.amount),
                opens = false
            )
        }
    }

    private fun chooseExport() {
        val dialog = PosAlertBuilder(this)
            .setCustomTitle(editorHeader(this, getString(R.string.report_export_title)))
            .setItems(arrayOf("CSV", "PDF")) { _, index -> export(if (index == 0) EXPORT_CSV else EXPORT_PDF) }
            .setNegativeButton(R.string.ui_cancel, null)
            .show()
        styleEditor(this, dialog)
    }

    private fun export(code: Int) {
        val pdf = code == EXPORT_PDF
        val name = "${getString(kind.title)} ${period.label(::getString)}.${if (pdf) "pdf" else "csv"}"
        try {
            startActivityForResult(
                Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                    .setType(if (pdf) "application/pdf" else "text/csv")
                    .putExtra(Intent.EXTRA_TITLE, name),
                code
            )
        } catch (e: ActivityNotFoundException) {
            notice(R.string.report_no_picker)
        }
    }

    @Deprecated("Native document picker")
    override fun onActivityResult(code: Int, result: Int, data: Intent?) {
        super.onActivityResult(code, result, data)
        val uri = data?.data ?: return
        if (result != RESULT_OK || (code != EXPORT_CSV && code != EXPORT_PDF)) return
        val shownKind = kind
        val shownPeriod = period
        // The PDF is printed on white paper, so its colours come from the light theme even when
        // the screen is dark.
        val paper = PosLanguage.context(this, darkMode = false)
        val ink = paper.getColor(R.color.pos_ink)
        val muted = paper.getColor(R.color.pos_muted)
        val accent = paper.getColor(R.color.pos_header)
        worker.execute {
            val saved = runCatching {
                // Read again here, so a screen recreated while the picker was open still exports
                // the chosen kind and period.
                val report = ledger.report(shownPeriod, shownKind)
                // Mode "wt" truncates an existing file, so no trailing bytes remain.
                contentResolver.openOutputStream(uri, "wt")!!.use { stream ->
                    if (code == EXPORT_PDF) ReportExport.pdf(report, stream, ink, muted, accent, ::getString)
                    else ReportExport.csv(report, stream, ::getString)
                }
            }
            main.post {
                if (isDestroyed) return@post
                notice(if (saved.isSuccess) R.string.report_saved else R.string.report_failure)
            }
        }
    }

    private companion object {
        const val EXPORT_CSV = 21
        const val EXPORT_PDF = 22
    }
}
