/*
 * Builds a support screen with contact actions, a request button and a list of locally stored
 * tickets, and keeps ticket status in step with a remote support API. Network work runs on one
 * background thread, and results are posted back to the main thread to rebuild views. refresh() is
 * the central path. It loads the support profile once, refreshes each open ticket that has API
 * access, then rebuilds the contact buttons and the ticket list. It runs on resume, every 60
 * seconds while resumed and no dialog is open, from the refresh button, and after a request dialog
 * closes. chooseRequest() leads to request(), which prepares a diagnostic package, shows a preview
 * and sends it once after consent; the loading, closing, dialog and submitApi fields keep these
 * paths from overlapping or outliving the activity.
 */
package ro.dorsaren.micropos

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import java.text.DateFormat
import java.util.Date
import java.util.concurrent.Executors

class SupportActivity : LocalizedActivity() {
    private lateinit var body: LinearLayout
    private lateinit var contacts: LinearLayout
    private lateinit var tickets: LinearLayout
    private lateinit var info: TextView
    private lateinit var refreshButton: Button
    private lateinit var requestButton: Button
    /**
     * Single-thread executor, so refreshes, package preparation and sends run strictly in order; a
     * request's preparation waits behind any refresh already queued.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private val app: PosApp
        get() = application as PosApp
    /**
     * Shared API client for refreshes, created on first use; request dialogs use their own
     * instance instead.
     */
    private val client by lazy { SupportApi(PosLanguage.context(app)) }
    /**
     * True from the start of refresh() until its main-thread post runs; further refresh calls
     * return early meanwhile.
     */
    private var loading = false
    /**
     * Set first in onDestroy so the dismiss listener triggered by dismissing the open dialog there
     * does not start a new refresh.
     */
    private var closing = false
    /**
     * The open request dialog, if any; poll skips refreshes while it is showing, and onDestroy
     * dismisses it.
     */
    private var dialog: AlertDialog? = null
    /**
     * Per-request API instance, closed in onDestroy if a request dialog is still open and cleared
     * by that dialog's dismiss listener.
     */
    private var submitApi: SupportApi? = null
    /**
     * Cached after the first successful settings() call; while null, each refresh fetches it
     * again, and a failure there skips all ticket refreshes.
     */
    private var profile: SupportProfile? = null
    /**
     * Reschedules itself every 60 seconds whether or not it refreshed, so an open dialog only
     * pauses refreshing, not the loop.
     */
    private val poll = object : Runnable {
        override fun run() {
            if (dialog?.isShowing != true) refresh()
            main.postDelayed(this, 60_000)
        }
    }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(px(16), px(12), px(16), px(24))
        }
        // Body width is the screen width capped at px(660), centered horizontally; a screen
        // narrower than the cap uses its full width.
        setContentView(ScrollView(this).apply {
            isFillViewport = true
            fitsSystemWindows = true
            setBackgroundColor(getColor(R.color.pos_paper))
            addView(FrameLayout(this@SupportActivity).apply {
                val size = resources.displayMetrics.widthPixels.coerceAtMost(px(660))
                addView(body, FrameLayout.LayoutParams(size, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL))
            })
        })

        body.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(menuButton(R.string.support_title), LinearLayout.LayoutParams(px(48), px(48)))
            addView(screenText(getString(R.string.support_title), 23f, true), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = px(10) })
        })
        body.addView(screenText(getString(R.string.support_contact_title), 19f, true))
        screenButton(body, R.string.support_center, true) {
            launch(Intent(Intent.ACTION_VIEW, Uri.parse(SupportProfile.CENTER)))
        }
        // Kept as a field so refresh can disable it while loading.
        requestButton = screenButton(body, R.string.support_send_choice) { chooseRequest() }
        // Stays empty until a refresh has a profile; refresh then fills it with call and email
        // buttons.
        contacts = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        body.addView(contacts)

        body.addView(screenText(getString(R.string.support_tickets), 19f, true))
        refreshButton = screenButton(body, R.string.support_refresh) { refresh() }
        // Polite live region so screen readers announce loading, updated and failure messages.
        info = screenText("").apply { accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE }
        body.addView(info)
        tickets = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        body.addView(tickets)
    }

    override fun onResume() {
        super.onResume()
        // Removing first keeps repeated resumes from stacking several poll loops.
        main.removeCallbacks(poll)
        // refresh touches the views built in onCreate, so it runs only once the layout exists.
        if (::body.isInitialized) refresh()
        main.postDelayed(poll, 60_000)
    }

    override fun onPause() {
        main.removeCallbacks(poll)
        super.onPause()
    }

    /**
     * closing is set before the dialog is dismissed so its listener skips refresh; shutdownNow
     * interrupts a running refresh, whose loop checks the flag, and
     * removeCallbacksAndMessages(null) drops the poll and any pending result posts.
     */
    override fun onDestroy() {
        closing = true
        dialog?.dismiss()
        submitApi?.close()
        client.close()
        worker.shutdownNow()
        main.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /**
     * A failure to start the intent, such as no app handling it, shows a toast instead of
     * crashing.
     */
    private fun launch(intent: Intent) {
        runCatching { startActivity(intent) }
            .onFailure { Toast.makeText(this, R.string.support_no_handler, Toast.LENGTH_LONG).show() }
    }

    private fun refresh() {
        // Returns silently when already loading or the activity is going away, so overlapping
        // calls collapse into one.
        if (closing || loading || isFinishing || isDestroyed) return
        loading = true
        refreshButton.isEnabled = false
        requestButton.isEnabled = false
        info.setText(R.string.support_loading)
        worker.execute {
            // Covers the profile fetch and all ticket refreshes; the first exception stops the
            // remaining tickets and turns into the failure message below.
            val result = runCatching {
                if (profile == null) profile = client.settings()
                for (ticket in SupportStore.tickets(app)) {
                    // Stops early when shutdownNow in onDestroy interrupted this thread.
                    if (Thread.currentThread().isInterrupted) break
                    // Closed tickets and tickets without API access are not polled
                    if (ticket.access && ticket.status != "Închis") client.refresh(ticket)
                }
            }
            // Read separately so the stored list still shows when the network part failed.
            val stored = runCatching { SupportStore.tickets(app) }
            main.post {
                // Returns without clearing loading, which no longer matters once the activity is
                // finishing.
                if (isFinishing || isDestroyed) return@post
                loading = false
                refreshButton.isEnabled = true
                requestButton.isEnabled = true
                info.text = result.fold(
                    { getString(R.string.support_updated, DateFormat.getTimeInstance().format(Date())) },
                    { getString(R.string.support_load_failed, it.localizedMessage.orEmpty()) }
                )
                // Contacts are rebuilt each time; with no profile yet they stay empty.
                contacts.removeAllViews()
                // The call button appears only when SupportContact.phone returns a value, which is
                // parsed as the dial URI.
                profile?.let { support ->
                    SupportContact.phone(support.phone)?.let { phone ->
                        screenButton(contacts, R.string.support_call) {
                            launch(Intent(Intent.ACTION_DIAL, Uri.parse(phone)))
                        }
                    }
                    // A blank email hides the email button; otherwise a mailto intent carries the
                    // contact title as subject.
                    if (support.email.isNotBlank()) {
                        screenButton(contacts, R.string.support_email) {
                            launch(
                                Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", support.email, null))
                                    .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.support_contact_title))
                            )
                        }
                    }
                }

                tickets.removeAllViews()
                // An empty list shows one placeholder line; a read failure replaces the status
                // text set above with the history error.
                stored.fold(
                    onSuccess = { list ->
                        if (list.isEmpty()) tickets.addView(screenText(getString(R.string.support_empty)))
                        list.forEach { ticket ->
                            tickets.addView(
                                Button(this).apply {
                                    catalogButton()
                                    // Blank parts are dropped, so a ticket with no number shows
                                    // three lines: time, title and status, with a blank status
                                    // shown as unconfirmed.
                                    text = listOf(
                                        ticket.number,
                                        DateFormat.getDateTimeInstance().format(Date(ticket.created)),
                                        ticket.title,
                                        ticket.status.ifBlank { getString(R.string.support_unconfirmed) }
                                    ).filter(String::isNotBlank).joinToString("\n")
                                    gravity = Gravity.START or Gravity.CENTER_VERTICAL
                                    setOnClickListener { details(ticket) }
                                },
                                LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT
                                ).apply { topMargin = px(6) }
                            )
                        }
                    },
                    onFailure = { info.setText(R.string.support_history_failed) }
                )
            }
        }
    }

    /**
     * Read-only view of a ticket; a blank reply shows a waiting message when the ticket has API
     * access, or a hint to update the API when it does not.
     */
    private fun details(ticket: SupportTicket) {
        CatalogForm(this).apply {
            label(ticket.title)
            label(
                DateFormat.getDateTimeInstance().format(Date(ticket.created)) +
                    " · " + ticket.status.ifBlank { getString(R.string.support_unconfirmed) }
            )
            label(getString(R.string.support_description))
            // Inside apply this body is the form's, not the activity's field, because the apply
            // receiver takes precedence.
            body.addView(screenText(ticket.description).apply { setTextIsSelectable(true) })
            label(getString(R.string.support_response))
            body.addView(
                screenText(ticket.reply.ifBlank {
                    getString(if (ticket.access) R.string.support_waiting_reply else R.string.support_update_api)
                }).apply { setTextIsSelectable(true) }
            )
            showActions(R.string.support_details)
        }
    }

    /**
     * Two-step picker: the LOG kind first asks for a report period, and every other kind sends
     * with a default ReportPeriod().
     */
    private fun chooseRequest() {
        val values = SupportKind.entries
        val owner = this
        val pickerDialog = PosAlertBuilder(this)
            .setCustomTitle(editorHeader(this, getString(R.string.support_send_choice)))
            .setItems(values.map { getString(it.title) }.toTypedArray()) { _, which ->
                val kind = values[which]
                if (kind == SupportKind.LOG) {
                    val presets = ReportPreset.entries
                    val periodDialog = PosAlertBuilder(owner)
                        .setCustomTitle(editorHeader(owner, getString(R.string.support_period)))
                        .setItems(presets.map { getString(it.title) }.toTypedArray()) { _, index ->
                            request(kind, presets[index].period())
                        }
                        .setNegativeButton(R.string.ui_cancel, null)
                        .show()
                    styleEditor(owner, periodDialog)
                } else {
                    request(kind, ReportPeriod())
                }
            }
            .setNegativeButton(R.string.ui_cancel, null)
            .show()
        styleEditor(this, pickerDialog)
    }

    private fun request(kind: SupportKind, period: ReportPeriod) {
        // Each request gets its own API instance, tracked in submitApi so onDestroy can close it.
        val api = SupportApi(PosLanguage.context(app)).also { submitApi = it }
        // sender and pack are filled by the background preparation below; attempted marks that a
        // send has started.
        var sender: SupportProfile? = null
        var pack: SupportPackage? = null
        var attempted = false
        val form = CatalogForm(this)
        form.body.addView(screenText(getString(R.string.support_preview_hint)))
        // Subject starts as the kind's title, limited to 200 characters; the description starts
        // empty for TICKET and as the title otherwise.
        val subject = form.input(getString(R.string.support_subject), getString(kind.title)).apply {
            filters = arrayOf(InputFilter.LengthFilter(200))
        }
        val description = form.input(
            getString(R.string.support_description),
            if (kind == SupportKind.TICKET) "" else getString(kind.title)
        ).apply {
            isSingleLine = false
            minLines = 4
            gravity = Gravity.TOP
            filters = arrayOf(InputFilter.LengthFilter(4_000))
        }
        val reply = form.input(getString(R.string.support_reply_contact)).apply {
            filters = arrayOf(InputFilter.LengthFilter(320))
        }
        form.label(getString(R.string.support_preview))
        val preview = screenText("", 13f).apply {
            typeface = Typeface.MONOSPACE
            setTextIsSelectable(true)
        }
        form.body.addView(
            ScrollView(this).apply {
                addView(preview)
            },
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                px(140)
            )
        )
        // The consent box is taken out of the form body and handed with the form's scroll view to
        // PinnedConsentLayout, which builds the dialog content.
        val box = form.check(getString(R.string.support_consent)).also(form.body::removeView)
        val content = PinnedConsentLayout(this, form.scroll, box)
        val status = screenText(getString(R.string.support_preparing)).apply {
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
        form.body.addView(status)

        // The positive listener is null here and replaced in the show listener, so a click does
        // not auto-dismiss the dialog.
        val dialog = PosAlertBuilder(this)
            .setCustomTitle(editorHeader(this, getString(kind.title)))
            .setView(content)
            .setPositiveButton(R.string.support_send, null)
            .setNegativeButton(R.string.ui_cancel, null)
            .create()
        this.dialog = dialog

        // Sending needs a prepared package, consent, a subject and a description, and is allowed only once
        fun update() {
            // getButton can return null before show, hence the safe call. Example: package ready,
            // box checked, subject set but description blank means the button stays disabled.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled =
                pack != null && box.isChecked && !attempted &&
                    subject.text.isNotBlank() && description.text.isNotBlank()
        }
        val watcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = update()
            override fun afterTextChanged(s: Editable?) {}
        }
        subject.addTextChangedListener(watcher)
        description.addTextChangedListener(watcher)
        box.setOnCheckedChangeListener { _, _ -> update() }

        dialog.setOnShowListener {
            update()
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // Values are copied into locals for the background send, and the same conditions
                // are checked again at click time.
                val settings = sender
                val prepared = pack
                if (settings == null || prepared == null || !box.isChecked || attempted ||
                    subject.text.isBlank() || description.text.isBlank()) return@setOnClickListener
                val title = subject.text.toString().trim()
                val details = description.text.toString().trim()
                val contact = reply.text.toString().trim()
                // Set before sending and never reset, so even a failed send cannot be retried from
                // this dialog; the inputs are locked too.
                attempted = true
                listOf(subject, description, reply, box).forEach { it.isEnabled = false }
                update()
                status.text = getString(R.string.support_sending)
                worker.execute {
                    val sent = runCatching { api.send(settings, prepared, title, details, contact) }
                    main.post {
                        if (!dialog.isShowing || isDestroyed) return@post
                        // After any outcome the cancel button is relabeled close.
                        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setText(R.string.ui_close)
                        status.text = sent.fold(
                            { getString(R.string.support_sent, if (it.number.isBlank()) it.id else it.number) },
                            { getString(R.string.support_send_unknown) }
                        )
                    }
                }
            }
        }
        // Clears submitApi and dialog only if they still point at this request, since a newer
        // request may have replaced them, then refreshes unless the activity is closing.
        dialog.setOnDismissListener {
            api.close()
            if (submitApi === api) submitApi = null
            if (this.dialog === dialog) this.dialog = null
            if (!closing && !isFinishing && !isDestroyed) refresh()
        }
        dialog.show()
        styleEditor(this, dialog)

        // Fetches settings, then builds the diagnostic package with their API key; this shares the
        // worker queue with refreshes.
        worker.execute {
            val prepared = runCatching {
                val settings = api.settings()
                settings to SupportDiagnostics.create(PosLanguage.context(app), app.store, kind, period, settings.apiKey)
            }
            main.post {
                // Results are dropped if the dialog was dismissed while preparing.
                if (!dialog.isShowing || isDestroyed) return@post
                prepared.fold(
                    onSuccess = { (settings, supportPackage) ->
                        sender = settings
                        pack = supportPackage
                        preview.text = supportPackage.preview
                        status.text = ""
                        update()
                    },
                    onFailure = { status.text = it.localizedMessage.orEmpty() }
                )
            }
        }
    }

}
