package ro.dorsaren.micropos

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import java.util.concurrent.Executors

/**
 * Saved documents, newest first, filtered by state, period and search, read a page at a time off
 * the main thread. Held receipts can be resumed and receipts under review retried, recorded as
 * issued from the fiscal journal or recovered as a new held receipt. The extras "showHeld" and
 * "showReview" open the screen on those states.
 */
class DocumentsActivity : LocalizedActivity() {
    private lateinit var filterButton: Button
    private lateinit var periodButton: Button
    private lateinit var status: TextView
    private lateinit var more: Button
    private lateinit var adapter: BaseAdapter
    private var state = DocumentState.ISSUED
    private var preset = ReportPreset.ALL
    private var search = ""
    /**
     * Pages loaded so far; the adapter reads this list, so appending keeps the scroll position.
     */
    private val rows = mutableListOf<Sale>()
    /**
     * Bumped on every load, so a page that arrives after a newer request is dropped.
     */
    private var loads = 0
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private val pos get() = application as PosApp
    private val store get() = pos.store
    private val ledger get() = ReportLedger(store.readableDatabase, ::getString)

    override fun onCreate(saved: Bundle?) {
        super.onCreate(saved)
        state = saved?.getString("state")?.let(DocumentState::valueOf) ?: when {
            intent.getBooleanExtra("showHeld", false) -> DocumentState.HELD
            intent.getBooleanExtra("showReview", false) -> DocumentState.REVIEW
            else -> DocumentState.ISSUED
        }
        preset = saved?.getString("preset")?.let(ReportPreset::valueOf) ?: preset
        search = saved?.getString("search").orEmpty()
        val content = recordPage(R.string.ui_issued_documents)
        content.addView(EditText(this).apply {
            catalogField(this)
            hint = getString(R.string.report_search_docs)
            isSingleLine = true
            setText(search)
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // Every keystroke starts a new first page; older requests are dropped.
                    search = s.toString(); reload()
                }
                override fun afterTextChanged(s: Editable?) = Unit
            })
        }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(8) })
        filterButton = button { chooseState() }
        periodButton = button { choosePeriod() }
        content.addView(LinearLayout(this).apply {
            // Both choices share the row equally.
            addView(filterButton, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            addView(periodButton, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginStart = dp(6) })
        }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(6) })
        val list = ListView(this).apply { recordList() }
        adapter = recordAdapter(this, rows) { sale ->
            bind(title(sale), detail(sale), money(sale.amount))
        }
        list.adapter = adapter
        list.setOnItemClickListener { _, _, index, _ -> open(rows[index]) }
        content.addView(list, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f).apply { topMargin = dp(6) })
        // The status line doubles as the list's empty view: loading, failure or no documents.
        status = recordStatus(this)
        content.addView(status, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        list.emptyView = status
        more = button { rows.lastOrNull()?.let(::load) }.apply {
            setText(R.string.report_more)
            visibility = View.GONE
        }
        content.addView(more, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(6) })
        setContentView(content)
        reload()
    }

    override fun onSaveInstanceState(out: Bundle) {
        super.onSaveInstanceState(out)
        out.putString("state", state.name)
        out.putString("preset", preset.name)
        out.putString("search", search)
    }

    override fun onDestroy() {
        worker.shutdownNow()
        // Drops page posts still queued for this screen.
        main.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    private fun dp(value: Int) = px(this, value)

    private fun button(action: () -> Unit) = Button(this).apply {
        catalogButton(this)
        setOnClickListener { action() }
    }

    private fun notice(message: String) = Toast.makeText(this, message, Toast.LENGTH_LONG).show()

    private fun chooseState() {
        val states = DocumentState.entries
        chooseOne(this, getString(R.string.docs_filter), states.map { getString(it.title) }) { state = states[it]; reload() }
    }

    private fun choosePeriod() {
        val presets = ReportPreset.entries
        chooseOne(this, getString(R.string.report_period), presets.map { getString(it.title) }) { preset = presets[it]; reload() }
    }

    private fun reload() {
        rows.clear()
        adapter.notifyDataSetChanged()
        load(null)
    }

    /**
     * Loads the page after [after], or the first page when it is null. The preset's range is
     * computed now, so "today" follows the clock.
     */
    private fun load(after: Sale?) {
        filterButton.text = "${getString(R.string.docs_status)}: ${getString(state.title)}"
        val range = preset.period()
        // The preset name and its dates; for "all time" both read the same, so it shows once.
        periodButton.text = listOf(getString(preset.title), range.label(::getString)).distinct().joinToString("\n")
        val request = ++loads
        val shownState = state
        val query = search
        more.isEnabled = false
        if (after == null) {
            more.visibility = View.GONE
            status.setText(R.string.report_loading_docs)
        }
        worker.execute {
            val result = runCatching {
                val page = ledger.documents(range, query, shownState, after)
                // An empty first page tells apart a store with no documents at all.
                val none = after == null && page.rows.isEmpty() &&
                    ledger.documents(ReportPeriod(), "", DocumentState.ALL, null).rows.isEmpty()
                page to none
            }
            main.post {
                if (request != loads || isFinishing || isDestroyed) return@post
                result.fold({ (page, none) ->
                    rows.addAll(page.rows)
                    adapter.notifyDataSetChanged()
                    more.isEnabled = true
                    more.visibility = if (page.more) View.VISIBLE else View.GONE
                    status.setText(when {
                        none -> R.string.ui_held_receipts_and_receipts_sent_to_fiscalnet_appear
                        shownState == DocumentState.HELD -> R.string.ui_there_are_no_held_receipts
                        else -> R.string.report_no_docs
                    })
                }) {
                    more.isEnabled = true
                    status.setText(R.string.report_failure)
                }
            }
        }
    }

    /**
     * A pending or review receipt shows as sending while its dispatch is running.
     */
    private fun stateLabel(sale: Sale): Int = when (sale.state) {
        "issued" -> R.string.ui_issued
        "held" -> R.string.ui_on_hold
        "pending", "review" -> if (pos.active == sale.id) R.string.ui_sending else R.string.ui_needs_verification
        "rejected" -> R.string.ui_rejected_by_fiscalnet
        else -> R.string.docs_void
    }

    /**
     * An issued receipt's info holds its fiscal number.
     */
    private fun title(sale: Sale) =
        if (sale.state == "issued" && sale.info.isNotBlank()) "${getString(R.string.ui_receipt_no)} ${sale.info}"
        else getString(stateLabel(sale))

    private fun detail(sale: Sale) = listOf(ReportPeriod.dateTime(sale.time), sale.operatorName, sale.reference)
        .filter { it.isNotBlank() }.joinToString(" · ")

    private fun open(listed: Sale) {
        // The row may be stale: the sale is read again, and a receipt resumed into the cart
        // elsewhere no longer counts as saved.
        val sale = store.savedSale(listed.id) ?: return reload()
        when (sale.state) {
            "issued" -> ledger.document(sale.id)?.let(::showDocument) ?: reload()
            "held" -> showHeld(sale)
            "pending", "review", "rejected" -> showReview(sale)
            else -> review(sale).run {
                section(getString(R.string.review_result), sale.info)
                show()
            }
        }
    }

    /**
     * A dialog titled with the sale's state and time, with its reference, operator and total.
     */
    private fun review(sale: Sale) =
        ReceiptReview(this, "${getString(stateLabel(sale))} · ${ReportPeriod.dateTime(sale.time)}").apply {
            section(getString(R.string.report_reference), sale.reference)
            section(getString(R.string.report_operator), sale.operatorName)
            section(getString(R.string.ui_receipt_total), money(sale.amount))
        }

    private fun showDocument(receipt: ReportReceipt) {
        ReceiptReview(this, "${getString(R.string.report_receipt)} · ${ReportPeriod.dateTime(receipt.stamp)}").run {
            section(getString(R.string.report_receipt_no), receipt.number)
            section(getString(R.string.report_operator), receipt.operator)
            section(getString(R.string.report_reference), receipt.reference)
            section(getString(R.string.ui_fiscal_code_on_receipt), receipt.fiscalCode)
            section(getString(R.string.report_items), receipt.lines.joinToString("\n\n") { item ->
                buildList {
                    add(item.product)
                    add("${reportQty(item.milli)} ${item.unit} × ${money(item.price)} = ${money(item.gross)}")
                    val discount = item.gross - item.beforeOrderDiscount
                    if (discount != 0L) add("${getString(R.string.report_item_discount)} -${money(discount)}")
                    item.attributes.forEach { add("+ ${it.reportName}") }
                }.joinToString("\n")
            })
            section(getString(R.string.report_payments), receipt.payments.joinToString("\n") { (label, amount) ->
                "$label ${money(amount)}"
            })
            section(getString(R.string.ui_total), money(receipt.net))
            show()
        }
    }

    private fun showHeld(sale: Sale) {
        review(sale).run {
            action(R.string.ui_resume_receipt, true) { resume(sale.id) }
            show()
        }
    }

    /**
     * Result 61 makes the sales screen open its cart with the resumed receipt.
     */
    private fun resume(id: String) {
        try {
            store.resume(id)
        } catch (e: Exception) {
            notice(e.localizedMessage.orEmpty())
            return reload()
        }
        setResult(RESUMED)
        finish()
    }

    /**
     * A receipt being sent shows no actions. Otherwise it can be sent again while nothing else is
     * dispatched, recorded as issued unless FiscalNet reported it never started, or recovered.
     */
    private fun showReview(sale: Sale) {
        val review = review(sale)
        review.section(getString(R.string.review_result), sale.info)
        if (pos.active == sale.id) {
            review.show()
            return
        }
        val notStarted = store.receiptNotStarted(sale.id)
        review.section("JOBID", sale.id)
        review.section(
            getString(R.string.ui_verify),
            getString(if (notStarted) R.string.ui_confirmed_not_issued else R.string.retry_verify),
            !notStarted
        )
        if (pos.active == null && store.hasDispatch(sale.id)) {
            // A card payment still in progress is resent under the same job.
            if (!store.usesSameCardJob(sale.id)) {
                review.section(getString(R.string.ui_send_to_fiscalnet), getString(R.string.retry_new_job))
            }
            review.action(R.string.ui_send_to_fiscalnet, true) { retry(sale.id) }
        }
        if (!notStarted) review.action(R.string.ui_it_was_issued) { recordIssued(sale.id) }
        review.action(R.string.ui_recover_receipt) { recover(sale.id, notStarted) }
        // A receipt refused until the fiscal day is closed offers the Z report.
        if (store.needsReportZ(sale.id)) review.action(R.string.z_issue) { showFiscalFailure(sale.info, sale.id) }
        review.show()
    }

    /**
     * The sales screen sends the receipt again (result 62). The operator confirms it was not
     * issued first, unless the same card job is reused or FiscalNet never started it.
     */
    private fun retry(id: String) {
        if (store.usesSameCardJob(id) || store.receiptNotStarted(id)) finishRetry(id, false)
        else confirmReceiptRetry(id) { finishRetry(id, true) }
    }

    private fun finishRetry(id: String, confirmed: Boolean) {
        setResult(RETRY, Intent().putExtra("receiptId", id).putExtra("notIssuedConfirmed", confirmed))
        finish()
    }

    /**
     * Records the receipt as issued with the number the operator found in the FiscalNet journal.
     */
    private fun recordIssued(id: String) {
        val form = CatalogForm(this)
        form.body.addView(TextView(this).apply {
            setText(R.string.ui_if_the_receipt_was_issued_enter_its_fiscal)
            textSize = 15f
            setTextColor(getColor(R.color.pos_muted))
        })
        val number = form.input(getString(R.string.ui_fiscal_receipt_number)).apply {
            hint = getString(R.string.ui_enter_the_number_from_the_journal)
            inputType = InputType.TYPE_CLASS_NUMBER
        }
        form.show(getString(R.string.ui_journal_confirmation), getString(R.string.ui_save)) {
            val value = number.text.toString().trim()
            require(value.isNotEmpty()) { getString(R.string.ui_enter_the_number_from_the_journal) }
            store.finish(id, "issued", value)
            reload()
        }
    }

    /**
     * Voids the receipt and copies it into a new held one, shown under the held filter. Unless
     * FiscalNet reported it never started, the operator first confirms it was not issued.
     */
    private fun recover(id: String, notStarted: Boolean) {
        fun recovered() {
            try {
                store.recoverUnissued(id)
                notice(getString(R.string.ui_receipt_saved_in_history))
                state = DocumentState.HELD
            } catch (e: Exception) {
                notice(e.localizedMessage.orEmpty())
            }
            reload()
        }
        if (notStarted) return recovered()
        val dialog = PosAlertBuilder(this)
            .setCustomTitle(editorHeader(this, getString(R.string.ui_recover_receipt)))
            .setMessage(R.string.retry_verify)
            .setNegativeButton(R.string.ui_cancel, null)
            .setPositiveButton(R.string.ui_confirm_not_issued) { _, _ -> recovered() }
            .show()
        styleEditor(this, dialog)
    }

    private companion object {
        const val RESUMED = 61
        const val RETRY = 62
    }
}
