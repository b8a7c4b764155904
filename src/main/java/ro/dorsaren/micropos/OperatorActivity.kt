/*
 * Builds, entirely in code, the screens for operator sign-in, the two-step first-run setup
 * (company, then manager), company editing and user management, and picks one in onCreate from the
 * "section" extra and from whether any operator exists yet. Every screen is rebuilt from scratch
 * by formCard or operatorPage/editorPage. These reset the view id counter and the initial-value
 * snapshot, and replace `content`, the container that field, mark and action append to. Setup
 * progress survives recreation through step, editing and draftCompany, which are written in
 * onSaveInstanceState. The manager form's widget state is kept in managerDraft while the user
 * steps back to the company form. Back handling funnels into backFromForm, and unsaved-change
 * checks compare editValues(content) with initialFields.
 */
package ro.dorsaren.micropos

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.InputType
import android.util.SparseArray
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import android.window.OnBackInvokedDispatcher

import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/** Sign-in, first-run setup, company details and user management. */
class OperatorActivity : LocalizedActivity() {
    private val pos get() = application as PosApp
    private val users get() = pos.operators
    /**
     * Defaults to "login" when the extra is absent; only "users" and "company" are acted on by
     * name, and any other value falls through to setup or sign-in.
     */
    private val section get() = intent.getStringExtra("section") ?: "login"
    private lateinit var content: LinearLayout
    /**
     * Id of the operator on the edit form: null while no edit form is open, 0 for a new user (see
     * edit). backFromUsers and operatorPage branch on whether it is null.
     */
    private var editing: Long? = null
    /**
     * Setup stage: 0 shows the company form, 1 the manager form; restored from the saved bundle.
     */
    private var step = 0
    /**
     * Company values typed in setup step 1, held in memory and in the saved bundle until the
     * manager is saved with them.
     */
    private var draftCompany = CompanyProfile()
    /**
     * Snapshot of the editor's values when the form was built; null on pages without one, which
     * navigateFromMenu treats as unchanged.
     */
    private var initialFields: List<*>? = null
    /**
     * Saved widget state of the setup manager form, kept while the user is back on the company
     * step.
     */
    private var managerDraft: SparseArray<Parcelable>? = null
    /**
     * Counter for generated view ids, reset by each page builder so a rebuilt page gets the same
     * ids in the same order.
     */
    private var nextId = 0x400
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the catalog is managed remotely, user and company administration is refused and the
        // activity closes before any state is read or view is built.
        if (CatalogAuthority.managed(pos) && section in listOf("users", "company")) {
            Toast.makeText(
                this,
                "Administrarea este gestionată din MicroPOSCloud. Catalogul salvat rămâne disponibil offline.",
                Toast.LENGTH_LONG
            ).show()
            finish()
            return
        }
        step = savedInstanceState?.getInt("step") ?: 0
        // containsKey is needed because getLong returns 0 for a missing key, and 0 would reopen a
        // new-user form instead of the list.
        if (savedInstanceState?.containsKey("editing") == true)
            editing = savedInstanceState.getLong("editing")
        // Keys match onSaveInstanceState; on a fresh start the stored company is used as the
        // draft.
        draftCompany = savedInstanceState?.let {
            CompanyProfile(
                it.getString("name").orEmpty(),
                it.getString("cui").orEmpty(),
                it.getString("address").orEmpty(),
                it.getBoolean("vat")
            )
        } ?: users.company()
        // On API 33 and later a back callback is registered only for forms where back has a
        // meaning; sign-in with existing users gets none.
        if (section in listOf("users", "company") || users.list().isEmpty())
            if (Build.VERSION.SDK_INT >= 33)
                onBackInvokedDispatcher.registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT
                ) { backFromForm() }

        if (section == "users") {
            // Non-managers are sent away. A restored editing id reopens its user, and if no
            // operator matches (or the id is 0) firstOrNull gives null and the new-user form
            // opens.
            if (pos.operator()?.manager != true) finish()
            else if (editing == null) userList()
            else edit(users.list().firstOrNull { it.id == editing }, false)
            return
        }
        if (section == "company") {
            if (pos.operator()?.manager != true) finish() else company(false)
            return
        }

        // With no operators, the app is in first-run setup and step picks which of its two forms
        // to show.
        if (users.list().isEmpty()) {
            if (step == 0) company(true) else edit(null, true)
        } else {
            login()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Written only when non-null, so containsKey in onCreate tells null apart from 0.
        editing?.let { outState.putLong("editing", it) }
        outState.putInt("step", step)
        outState.putString("name", draftCompany.name)
        outState.putString("cui", draftCompany.cui)
        outState.putString("address", draftCompany.address)
        outState.putBoolean("vat", draftCompany.vatPayer)
    }

    private fun label(t: String, size: Int = 16) = TextView(this).apply {
        text = t
        textSize = size.toFloat()
        setTextColor(getColor(R.color.pos_ink))
        setPadding(0, px(7), 0, px(4))
    }

    /**
     * Appends a caption label and then the EditText to the current content, giving the field a
     * generated id so the label's labelFor points at it. login relies on this order to find the
     * label as the child just before the field.
     */
    private fun field(caption: String, value: String = "", type: Int = InputType.TYPE_CLASS_TEXT) =
        EditText(this).apply {
            id = nextId++
            inputType = type
            setSingleLine()
            catalogField()
            setText(value)
            val edit = this
            content.addView(label(caption, 14).apply { labelFor = edit.id })
            content.addView(this)
        }

    /**
     * Appends a button to the content, or to the footer when one is given, and runs fn on click.
     */
    private fun action(
        name: String,
        primary: Boolean = false,
        footer: LinearLayout? = null,
        fn: () -> Unit
    ) = Button(this).apply {
        text = name
        catalogButton(primary)
        if (primary) { minHeight = px(52); textSize = 17f }
        // With no footer, the button spans the form.
        // In a footer, widths are shared by weight, and the primary button gets 1.4 parts against
        // 1 for the others.
        if (footer == null) content.addView(this, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = px(8) })
        else footer.addView(this, LinearLayout.LayoutParams(0, WRAP_CONTENT, if (primary) 1.4f else 1f).apply {
            // Only buttons after the first in a footer get a start margin, so the row starts
            // flush.
            if (footer.childCount > 0) marginStart = px(8)
        })
        setOnClickListener { fn() }
    }

    /**
     * Appends a checkbox with a generated id, so its checked state takes part in saved hierarchy
     * state.
     */
    private fun mark(name: String, checked: Boolean) = CheckBox(this).apply {
        id = nextId++
        text = name
        isChecked = checked
        minHeight = px(48)
        setTextColor(getColorStateList(R.color.pos_button_text))
        content.addView(this)
    }

    private fun info(message: String) = Toast.makeText(this, message, Toast.LENGTH_LONG).show()

    /**
     * With first = true this is setup step 1 of 2, ending in a continue button; otherwise it edits
     * the saved company with back and save buttons.
     */
    private fun company(first: Boolean) {
        editorPage(getString(if (first) R.string.setup_title else R.string.ui_company),
            if (first) 1 else null).also { footer ->
            if (!first) action(getString(R.string.ui_back), footer = footer) { backFromForm() }
            val cui = field(getString(R.string.ui_fiscal_code), draftCompany.cui)
            val name = field(getString(R.string.ui_name), draftCompany.name)
            val address = field(getString(R.string.ui_address), draftCompany.address)
            val vat = mark(getString(R.string.ui_vat_registered), draftCompany.vatPayer)
            // Declared first so the click handler can disable and re-enable its own button.
            lateinit var lookup: Button
            lookup = action(getString(R.string.ui_look_up_at_anaf)) {
                // Normalises the code before checking it: " ro12345678 " becomes "RO12345678" and
                // then "12345678".
                val code = cui.text.toString().trim().uppercase().removePrefix("RO")
                // Requires 2 to 10 digits, which also keeps code.toLong() in lookupCompany within
                // range.
                if (!code.matches(Regex("[0-9]{2,10}"))) {
                    cui.error = getString(R.string.ui_enter_the_company_fiscal_code)
                    return@action
                }
                // Disabled while a request runs so a second lookup cannot start; it is re-enabled
                // on the UI thread when the answer arrives.
                lookup.isEnabled = false
                // The network call runs off the main thread, and runCatching turns every exception
                // into a failed result delivered back to the UI.
                Thread {
                    val result = runCatching { lookupCompany(code) }
                    runOnUiThread {
                        // Drops the answer if the activity is ending or the page was rebuilt and
                        // this button is no longer attached.
                        if (isDestroyed || isFinishing || !lookup.isAttachedToWindow) return@runOnUiThread
                        lookup.isEnabled = true
                        // Ignore a late answer once the fiscal code field no longer
                        // holds the code that was looked up.
                        if (cui.text.toString().trim().uppercase().removePrefix("RO") != code) return@runOnUiThread
                        result.onSuccess {
                            name.setText(it.name)
                            address.setText(it.address)
                            vat.isChecked = it.vatPayer
                        }
                        result.onFailure {
                            info(getString(R.string.ui_anaf_lookup_is_unavailable_you_can_enter_the))
                        }
                    }
                }.start()
            }
            // action appends at the end, after the name, address and VAT views, so the button is
            // moved to sit right after the fiscal code field.
            content.removeView(lookup)
            content.addView(lookup, content.indexOfChild(cui) + 1)
            action(
                getString(if (first) R.string.ui_continue_to_manager_setup else R.string.ui_save),
                true,
                footer
            ) {
                // The draft is rebuilt from trimmed field values each time the primary button is
                // pressed.
                draftCompany = CompanyProfile(
                    name.text.toString().trim(),
                    cui.text.toString().trim(),
                    address.text.toString().trim(),
                    vat.isChecked
                )
                // In setup the company is not stored yet; it waits in draftCompany and is saved
                // together with the manager in edit.
                if (first) {
                    hideFormKeyboard()
                    step = 1
                    edit(null, true)
                } else {
                    users.saveCompany(draftCompany)
                    finish()
                }
            }
            // Taken after the fields hold the draft values, so only later typing counts as a
            // change.
            initialFields = editValues(content)
            if (first)
                // Restore from backup is offered only during first-run setup.
                action(getString(R.string.ui_restore_from_backup)) {
                    startActivity(Intent(this, BackupActivity::class.java))
                }
        }
    }

    /**
     * leaveEditor gets whether the form changed; with no snapshot the form counts as unchanged.
     */
    override fun navigateFromMenu(destination: Int) {
        leaveEditor(
            this,
            initialFields != null && initialFields != editValues(content),
            destination
        ) { super.navigateFromMenu(destination) }
    }

    /**
     * Runs on a worker thread. It POSTs a JSON array holding one object with the numeric code and
     * today's date, then reads the first entry of "found". Missing keys throw JSONException, a
     * failed require throws IllegalArgumentException, and network errors throw IOException; the
     * caller's runCatching reports all of them as a failed lookup.
     */
    private fun lookupCompany(code: String): CompanyProfile {
        val connection = (URL("https://webservicesp.anaf.ro/api/PlatitorTvaRest/v9/tva")
            .openConnection() as HttpURLConnection)
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.connectTimeout = 7_000
            connection.readTimeout = 10_000
            connection.setRequestProperty("Content-Type", "application/json")
            // Locale.US keeps the date digits and separators fixed whatever the device language.
            val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
            val request = JSONArray().put(
                JSONObject()
                    .put("cui", code.toLong())
                    .put("data", today)
            )
            connection.outputStream.use { it.write(request.toString().toByteArray()) }
            // HttpURLConnection throws from inputStream on error statuses, so those also end as
            // failures.
            val response = connection.inputStream.bufferedReader().use { it.readText() }
            val company = JSONObject(response)
                .getJSONArray("found")
                .getJSONObject(0)
            val general = company.getJSONObject("date_generale")
            // Reject answers for another code or without a company name.
            require(general.getString("cui") == code &&
                general.getString("denumire").isNotBlank())
            return CompanyProfile(
                general.getString("denumire"),
                code,
                general.optString("adresa"),
                company.getJSONObject("inregistrare_scop_Tva").getBoolean("scpTVA")
            )
        } finally {
            // Runs whether parsing succeeded or threw.
            connection.disconnect()
        }
    }

    /**
     * Builds the sign-in layout: a scroll view holding a centred card with a header row and the
     * `content` column. Like operatorPage, it clears the snapshot and restarts the id counter.
     */
    private fun formCard(title: Int, icon: String) {
        initialFields = null
        nextId = 0x400
        val outer = ScrollView(this).apply {
            isFillViewport = true
            setBackgroundColor(getColor(R.color.pos_paper))
            // Pads the scroll view by the system window insets so the card stays clear of system
            // bars.
            setOnApplyWindowInsetsListener { v, i ->
                v.setPadding(i.systemWindowInsetLeft, i.systemWindowInsetTop,
                    i.systemWindowInsetRight, i.systemWindowInsetBottom)
                i
            }
        }
        val canvas = LinearLayout(this).apply {
            gravity = Gravity.CENTER
            orientation = LinearLayout.VERTICAL
            setPadding(px(16), px(16), px(16), px(16))
        }
        val card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            isFocusableInTouchMode = true
            background = surface(R.color.pos_surface, R.color.pos_line, 16)
            // Clips children to the rounded background, so the header colour follows the card's
            // corners.
            clipToOutline = true
        }
        val header = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(px(18), px(12), px(18), px(12))
            setBackgroundColor(getColor(R.color.pos_header))
        }
        header.addView(TextView(this).apply {
            text = icon
            typeface = Typeface.createFromAsset(assets, "lucide.ttf")
            textSize = 24f
            setTextColor(getColor(R.color.pos_on_header))
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        })
        header.addView(label(getString(title), 23).apply {
            setPadding(px(12), 0, 0, 0)
            setTextColor(getColor(R.color.pos_on_header))
            setTypeface(Typeface.DEFAULT, Typeface.BOLD)
            if (Build.VERSION.SDK_INT >= 28) isAccessibilityHeading = true
        }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        card.addView(header)
        content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(px(18), px(12), px(18), px(18))
        }
        card.addView(content)
        canvas.addView(card, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        // Caps the card at px(448) or the canvas width minus its padding, whichever is smaller.
        // The != check stops the layout-params change from retriggering layout endlessly.
        canvas.addOnLayoutChangeListener { _, left, _, right, _, _, _, _, _ ->
            val width = minOf(px(448), right - left - canvas.paddingLeft - canvas.paddingRight)
            if (width > 0 && card.layoutParams.width != width)
                card.layoutParams = card.layoutParams.apply { this.width = width }
        }
        outer.addView(canvas)
        setContentView(outer)
    }

    private fun login() {
        formCard(R.string.ui_login, "\ue1a4")
        // Snapshot of operators; spinner positions index into this list.
        val list = users.list()
        val userSpinner = Spinner(this).apply {
            id = nextId++
            minimumHeight = px(48)
            contentDescription = getString(R.string.ui_user)
            adapter = ArrayAdapter(this@OperatorActivity,
                android.R.layout.simple_spinner_dropdown_item, list.map { it.name })
        }
        content.addView(label(getString(R.string.ui_user), 14).apply { labelFor = userSpinner.id })
        content.addView(FrameLayout(this).apply {
            background = surface(R.color.pos_surface, R.color.pos_line, 10)
            setPadding(px(6), 0, px(6), 0)
            addView(userSpinner, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        })
        val pin = field(getString(R.string.ui_pin), type = InputType.TYPE_CLASS_NUMBER or
            InputType.TYPE_NUMBER_VARIATION_PASSWORD)
        // The caption label is the child just before the field, because field adds it first.
        val pinLabel = content.getChildAt(content.indexOfChild(pin) - 1)
        lateinit var entry: Button
        entry = Button(this).apply {
            catalogButton(true)
            text = getString(R.string.ui_sign_in_to_micropos); minHeight = px(52); textSize = 17f
            setOnClickListener {
                // With no valid selection the click does nothing.
                val selected = list.getOrNull(userSpinner.selectedItemPosition) ?: return@setOnClickListener
                // When enterShift returns false, the PIN row is shown even for a user whose row
                // was hidden, then cleared and focused with an error.
                if (!users.enterShift(selected.id, pin.text.toString())) {
                    pin.visibility = View.VISIBLE
                    pinLabel.visibility = View.VISIBLE
                    pin.setText("")
                    pin.requestFocus()
                    pin.error = getString(R.string.ui_invalid_pin)
                    return@setOnClickListener
                }
                // On success the chosen operator becomes current and the caller gets RESULT_OK.
                pos.operatorId = selected.id
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
        pin.imeOptions = EditorInfo.IME_ACTION_DONE
        // Only the Done action submits; performClick returns true when a listener ran, so the
        // event is consumed then.
        pin.setOnEditorActionListener { _, actionId, _ ->
            actionId == EditorInfo.IME_ACTION_DONE && entry.performClick()
        }
        content.addView(entry, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = px(16) })
        // Resets the PIN, hides its row for users without a PIN, and words the button by whether
        // the user is already on shift.
        fun applySelection() {
            val current = list.getOrNull(userSpinner.selectedItemPosition) ?: return
            pin.setText("")
            pin.error = null
            pin.visibility = if (current.hasPin) View.VISIBLE else View.GONE
            pinLabel.visibility = pin.visibility
            entry.text = getString(
                if (current.onShift) R.string.ui_sign_in_to_micropos
                else R.string.ui_start_shift_and_sign_in
            )
        }
        userSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) = applySelection()

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
        // Applied once directly so the form matches the first user before any selection callback
        // arrives.
        applySelection()
    }

    /**
     * Builds a full-screen column with a header toolbar and makes the page itself `content`, so
     * later views append below the toolbar. Without a stage the toolbar gets a menu button; with
     * one it shows "stage / 2".
     */
    private fun operatorPage(title: String, stage: Int? = null): LinearLayout {
        initialFields = null
        nextId = 0x400
        val page =
            LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                isFocusableInTouchMode = true
                setBackgroundColor(getColor(R.color.pos_paper))
                setPadding(px(12), px(8), px(12), px(8))
                setOnApplyWindowInsetsListener { v, i ->
                    v.setPadding(px(12) + i.systemWindowInsetLeft, px(8) + i.systemWindowInsetTop,
                        px(12) + i.systemWindowInsetRight, px(8) + i.systemWindowInsetBottom)
                    i
                }
            }
        val toolbar = editorHeader(this, title).apply {
            background = surface(R.color.pos_header)
            setPadding(px(4), resources.getDimensionPixelSize(R.dimen.pos_header_vertical_padding),
                px(8), resources.getDimensionPixelSize(R.dimen.pos_header_vertical_padding))
        }
        if (stage == null) {
            // Company pages mark the company menu entry, the user list marks users, and an open
            // user editor passes 0.
            val menu = when {
                section == "company" -> R.string.ui_company
                editing == null -> R.string.ui_users
                else -> 0
            }
            toolbar.addView(
                menuButton(menu),
                0,
                LinearLayout.LayoutParams(px(48), px(48))
            )
        } else {
            toolbar.minimumHeight = px(48)
            toolbar.addView(TextView(this).apply {
                text = "$stage / 2"
                textSize = 15f
                setTypeface(Typeface.DEFAULT, Typeface.BOLD)
                setTextColor(getColor(R.color.pos_on_header))
                setPaddingRelative(px(8), 0, px(8), 0)
            })
        }
        page.addView(toolbar)
        content = page
        setContentView(page)
        return page
    }

    /**
     * Builds on operatorPage, then swaps `content` for a bordered column inside a scroll view, so
     * field, mark and footer-less action calls land in the scrolling form. Returns the footer row
     * for buttons placed below it.
     */
    private fun editorPage(title: String, stage: Int? = null): LinearLayout {
        val page = operatorPage(title, stage)
        val scroll =
            ScrollView(this).apply {
                content = LinearLayout(this@OperatorActivity).apply {
                    orientation = LinearLayout.VERTICAL
                    isFocusableInTouchMode = true
                    background = surface(R.color.pos_surface, R.color.pos_line)
                    setPadding(px(14), px(8), px(14), px(14))
                }
            }
        // Setup pages get a two-item step strip. The current step is bold on the header colour and
        // marked as an accessibility heading.
        if (stage != null) {
            content.addView(LinearLayout(this).apply {
                gravity = Gravity.CENTER_VERTICAL
                val steps =
                    listOf(R.string.ui_company, R.string.ui_manager)
                steps.forEachIndexed { index, stepName ->
                    val item = index + 1
                    val selected = item == stage
                    addView(TextView(this@OperatorActivity).apply {
                        text = "$item  ${getString(stepName)}"
                        gravity = Gravity.CENTER
                        textSize = 15f
                        setTypeface(Typeface.DEFAULT, if (selected) Typeface.BOLD else Typeface.NORMAL)
                        setTextColor(getColor(if (selected) R.color.pos_on_header else R.color.pos_muted))
                        background = if (selected) surface(R.color.pos_header)
                            else surface(R.color.pos_paper, R.color.pos_line)
                        setPadding(px(6), px(7), px(6), px(7))
                        isSelected = selected
                        if (selected && Build.VERSION.SDK_INT >= 28) isAccessibilityHeading = true
                    }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply {
                        if (index > 0) marginStart = px(6)
                    })
                }
            }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                topMargin = px(6)
                bottomMargin = px(6)
            })
        }
        val form = content
        // Setup steps use a narrower, vertically centred form.
        val maxWidth = px(if (stage == null) 600 else 480)
        // Wrapping the form in a FrameLayout with fillViewport centres a short setup form
        // vertically.
        if (stage != null) {
            scroll.isFillViewport = true
            scroll.addView(
                FrameLayout(this).apply {
                    addView(form, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER))
                },
                FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
            )
        } else {
            scroll.addView(form, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL))
        }
        // Caps the form at maxWidth: a 1000 px wide scroll view with maxWidth of 600 dp gives
        // min(px(600), 1000).
        scroll.addOnLayoutChangeListener { _, left, _, right, _, _, _, _, _ ->
            val width = minOf(maxWidth, right - left)
            if (width > 0 && form.layoutParams.width != width)
                form.layoutParams = form.layoutParams.apply {
                    this.width = width
                }
        }
        page.addView(
            scroll,
            LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f).apply { topMargin = px(8) }
        )
        val footer = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
        }
        page.addView(
            footer,
            LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                topMargin = px(8)
                gravity = Gravity.CENTER_HORIZONTAL
            }
        )
        // The footer follows the width of the editor surface.
        form.addOnLayoutChangeListener { _, left, _, right, _, _, _, _, _ ->
            val width = right - left
            // The inequality check avoids reassigning layout params on every layout pass.
            if (width > 0 && width != footer.layoutParams.width)
                footer.layoutParams =
                    footer.layoutParams.apply { this.width = width }
        }
        return footer
    }
    /**
     * Clears editing so back and the toolbar menu treat this as the list, then appends the add
     * button, the list (weighted to fill the space) and the close button in that order.
     */
    private fun userList() {
        editing = null
        val page =
            operatorPage(getString(R.string.ui_users))
        action(getString(R.string.ui_add_user), true, null) { edit(null, false) }
        // Snapshot the adapter shows; item clicks index into the same list.
        val values = users.list()
        page.addView(
            ListView(this).apply {
                recordList()
                adapter = recordAdapter(this@OperatorActivity, values) {
                    // Subtitle is the manager label or the position, then the shift state, with
                    // blanks dropped: a cashier with a blank position shows only the shift text.
                    val managerText =
                        if (it.manager) getString(R.string.ui_manager)
                        else it.position
                    val onShiftText =
                        getString(
                            if (it.onShift) R.string.ui_on_shift
                            else R.string.ui_off_shift
                        )
                    bind(it.name, listOf(managerText, onShiftText)
                        .filter { value -> value.isNotBlank() }
                        .joinToString(" · "))
                }
                setOnItemClickListener { _, _, index, _ -> edit(values[index], false) }
            },
            LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f).apply { topMargin = px(8) }
        )
        action(getString(R.string.ui_close), footer = null) { finish() }
    }

    /**
     * On the list, back closes the activity. On an edit form it asks leaveEditor, which returns to
     * the list through userList.
     */
    private fun backFromUsers() {
        if (editing == null) finish() else
            leaveEditor(
                this,
                initialFields != null && initialFields != editValues(content),
                R.string.ui_back,
                this::userList
            )
    }
    private fun hideFormKeyboard() {
        getSystemService(InputMethodManager::class.java)
            .hideSoftInputFromWindow(content.windowToken, 0)
    }

    /**
     * Routes back by context: user screens, the company editor, setup step 1 back to step 0,
     * otherwise finish.
     */
    private fun backFromForm() {
        if (section == "users") {
            backFromUsers()
            return
        }
        if (section == "company") {
            leaveEditor(this, initialFields != editValues(content),
                R.string.ui_back, ::finish)
            return
        }
        if (step == 1) {
            // Keep the manager form so it can be restored when returning to this step.
            managerDraft = SparseArray<Parcelable>().apply { content.saveHierarchyState(this) }
            hideFormKeyboard()
            // company(true) rebuilds the form from draftCompany, which still holds what was
            // entered before continuing.
            step = 0
            company(true)
        } else finish()
    }

    /**
     * Older Android versions deliver back here rather than through the registered callback.
     */
    @Deprecated("Fallback for Android 12 and earlier")
    @Suppress("DEPRECATION")
    override fun onBackPressed() = backFromForm()

    /**
     * first = true is setup step 2 (the first manager); user == null otherwise means a new user.
     * editing becomes the user's id, or 0 for a new one.
     */
    private fun edit(user: Operator?, first: Boolean) {
        editing = user?.id ?: 0L
        val footer = editorPage(
            when {
                first -> getString(R.string.setup_title)
                user != null -> user.name
                else -> getString(R.string.ui_new_user)
            },
            if (first) 2 else null
        )
        action(getString(R.string.ui_back), false, footer) { backFromForm() }
        val name = field(getString(R.string.ui_user_name), user?.name ?: "")
        // The caption tells existing PIN holders that a blank field keeps their current PIN.
        val pin = field(
            getString(
                if (user?.hasPin == true) R.string.ui_new_pin_leave_blank_to_keep_current_pin
                else R.string.ui_optional_pin_up_to_6_digits
            ),
            type = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        )
        // Offered only when the user already has a PIN.
        val removePin =
            if (user?.hasPin == true) mark(getString(R.string.ui_remove_pin), false) else null
        val position = field(
            getString(R.string.ui_position),
            user?.position ?: getString(
                if (first) R.string.ui_manager else R.string.msg_cashier
            )
        )
        // In setup the manager box is forced on and locked, so the first operator is always a
        // manager.
        val manager =
            mark(getString(R.string.ui_manager), first || user?.manager == true)
            .apply { isEnabled = !first }
        // New users default to on shift.
        val onShift = mark(getString(R.string.ui_on_shift), user?.onShift ?: true)
        action(getString(if (first) R.string.ui_start_selling else R.string.ui_save), true, footer) {
            if (name.text.isBlank()) {
                name.requestFocus()
                name.error = getString(R.string.msg_name_required)
                return@action
            }
            try {
                val current = Operator(
                    user?.id ?: 0L,
                    name.text.toString().trim(),
                    manager.isChecked,
                    position.text.toString().trim(),
                    onShift.isChecked,
                    false
                )
                // "" removes the PIN, null keeps it, and any other text replaces it. For example,
                // a user with a PIN, a blank field and the box unchecked gives null.
                val replacementPin = when {
                    removePin?.isChecked == true -> ""
                    user?.hasPin == true && pin.text.isEmpty() -> null
                    else -> pin.text.toString()
                }
                if (first) {
                    // Setup is all-or-none: company and manager are saved together.
                    val db = pos.store.writableDatabase
                    db.beginTransaction()
                    // setTransactionSuccessful is reached only after both saves return, so an
                    // exception leaves endTransaction to roll back both.
                    val id = try {
                        // A repeated setup must not touch an existing configuration.
                        check(users.list().isEmpty()) {
                            getString(R.string.ui_setup_is_already_complete)
                        }
                        users.save(
                            current.copy(onShift = true),
                            replacementPin
                        ).also {
                            users.saveCompany(draftCompany)
                        }.also { db.setTransactionSuccessful() }
                    } finally { db.endTransaction() }
                    // The new manager is signed in at once, and the caller is told through the
                    // newManager extra.
                    pos.operatorId = id
                    setResult(Activity.RESULT_OK, Intent().putExtra("newManager", true))
                    finish()
                } else {
                    users.save(current, replacementPin)
                    // Managers return to the refreshed list; anyone else leaves the activity.
                    if (pos.operator()?.manager == true) userList() else finish()
                }
            } catch (error: RuntimeException) {
                info(error.localizedMessage ?: getString(R.string.ui_invalid_details))
            }
        }
        if (user != null)
            // Shown only for existing users, placed in the form rather than the footer, behind a
            // confirmation dialog. A failed delete shows its message.
            action(getString(R.string.ui_delete_user), footer = null) {
                PosAlertBuilder(this)
                    .setCustomTitle(editorHeader(
                        this,
                        getString(R.string.ui_delete_user_1_s, user.name)
                    ))
                    .setNegativeButton(getString(R.string.ui_cancel), null)
                    .setPositiveButton(getString(R.string.ui_delete)) { _, _ ->
                        runCatching {
                            users.delete(user.id, pos.operatorId)
                            userList()
                        }.onFailure { info(it.message.orEmpty()) }
                    }.show()
                    .also { styleEditor(this, it) }
            }.setTextColor(getColor(R.color.pos_error))
        // Taken before any saved manager draft is restored, so restored values compare as changes.
        initialFields = editValues(content)
        // restoreHierarchyState matches widgets by id. The id counter restarts on each page and
        // the setup form creates its views in the same order, so saved values return to the same
        // fields.
        if (first) managerDraft?.let { content.restoreHierarchyState(it) }
    }
}
