/*
 * Builds the shared look of the record and plain screens in code: styled buttons and fields, list
 * chrome, page and header bands, editor dialogs and the fiscal failure dialog. Most helpers are
 * extension functions, and each @JvmName wrapper lets callers pass the receiver as an ordinary
 * argument. The fiscal failure dialog shares state with PosApp: while its content is attached it
 * listens for Z report progress, and it redraws its button, status line and dialog buttons through
 * renderFiscal. fiscalPaperMissing decides whether a failure reason gets the paper replacement
 * variant of that dialog.
 */
package ro.dorsaren.micropos

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView

import java.text.Normalizer
import java.util.Locale

/**
 * Styles a button on a rounded surface, using the header colour when primary. Zero minimum widths
 * let short labels stay narrow, while the 48 minimum height keeps a touch target.
 */
internal fun Button.catalogButton(primary: Boolean = false) {
    isAllCaps = false
    minWidth = 0
    minimumWidth = 0
    minHeight = px(context, 48)
    setPadding(px(context, 10), px(context, 4), px(context, 10), px(context, 4))
    setTypeface(Typeface.DEFAULT, if (primary) Typeface.BOLD else Typeface.NORMAL)
    setTextColor(
        context.getColor(if (primary) R.color.pos_on_header else R.color.pos_ink)
    )
    // Cleared so the theme's tint does not recolour the custom surface drawable set below.
    backgroundTintList = null
    val pressed = ColorStateList.valueOf(context.getColor(R.color.pos_line))
    val background = surface(
        context,
        if (primary) R.color.pos_header else R.color.pos_surface,
        R.color.pos_line,
        12
    )
    // With no mask layer, the ripple in the pos_line colour is clipped to the rounded surface
    // underneath it.
    this.background = RippleDrawable(pressed, background, null)
}

@JvmName("catalogButtonOf")
internal fun catalogButton(button: Button, primary: Boolean = false) = button.catalogButton(primary)

/** Text field with disabled, focused and default surface states. */
internal fun EditText.catalogField() {
    val ctx = context
    backgroundTintList = null
    // StateListDrawable uses the first state set that matches, in the order added. A disabled
    // field therefore shows the paper surface even when focused. The empty set matches every
    // state, so it must stay last as the default.
    val states = StateListDrawable()
    states.addState(
        intArrayOf(-android.R.attr.state_enabled),
        surface(ctx, R.color.pos_paper, R.color.pos_line, 10)
    )
    states.addState(
        intArrayOf(android.R.attr.state_focused),
        surface(ctx, R.color.pos_surface, R.color.pos_focus, 10)
    )
    states.addState(intArrayOf(), surface(ctx, R.color.pos_surface, R.color.pos_line, 10))
    background = states
    // A colour state list rather than a single colour, so the text colour can follow the field's
    // state.
    setTextColor(ctx.getColorStateList(R.color.pos_button_text))
    setHintTextColor(ctx.getColor(R.color.pos_muted))
    textSize = 16f
    minimumHeight = px(ctx, 48)
    setPaddingRelative(
        px(ctx, 12),
        px(ctx, 8),
        px(ctx, 12),
        px(ctx, 8)
    )
}

@JvmName("catalogFieldOf")
internal fun catalogField(field: EditText) = field.catalogField()

/** Shared list chrome for record lists. */
internal fun ListView.recordList() {
    // No divider is drawn between rows, and the list sits on the same paper colour as the page.
    divider = null
    setBackgroundColor(context.getColor(R.color.pos_paper))
    isVerticalScrollBarEnabled = true
}

/** Small adapter that renders each item into a reused [RecordRow]. */
internal fun <T> recordAdapter(
    context: Context,
    items: List<T>,
    display: RecordRow.(T) -> Unit
): BaseAdapter = object : BaseAdapter() {
    override fun getCount(): Int = items.size
    override fun getItem(position: Int): T = items[position]
    // Ids are just positions, so they are not stable when the list changes.
    override fun getItemId(position: Int): Long = position.toLong()
    // A recycled convertView is reused only when it is a RecordRow, otherwise a new row is built.
    // Because rows are reused, display must set every part of the row, or it keeps values from an
    // earlier item.
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val row = convertView as? RecordRow ?: RecordRow(context)
        row.display(getItem(position))
        return row
    }
}

/**
 * The page of a record screen (reports, documents): a paper column headed by [title] and the menu
 * button. From API 35 the window draws edge to edge, so bars, cutouts and the keyboard are added
 * to the padding.
 */
internal fun LocalizedActivity.recordPage(title: Int): LinearLayout = LinearLayout(this).apply {
    val activity = this@recordPage
    orientation = LinearLayout.VERTICAL
    setBackgroundColor(getColor(R.color.pos_paper))
    setPadding(activity.px(12), activity.px(12), activity.px(12), activity.px(6))
    // The listener adds the current insets to the base padding on every inset change. For example,
    // a top bar inset of 63 px gives a top padding of px(12) + 63. It returns insets unconsumed,
    // so child views still receive them.
    if (Build.VERSION.SDK_INT >= 35) setOnApplyWindowInsetsListener { view, insets ->
        val bars = insets.getInsets(WindowInsets.Type.systemBars() or
            WindowInsets.Type.displayCutout() or WindowInsets.Type.ime())
        view.setPadding(activity.px(12) + bars.left, activity.px(12) + bars.top,
            activity.px(12) + bars.right, activity.px(6) + bars.bottom); insets
    }
    addView(editorHeader(getString(title)).apply {
        // Inserted at index 0, so the menu button sits before the caption in the header band.
        addView(menuButton(title), 0, LinearLayout.LayoutParams(activity.px(48), activity.px(48)))
    })
}

/** The centred status line under a record list, which the caller also makes the list's empty view. */
internal fun recordStatus(context: Context): TextView = TextView(context).apply {
    gravity = Gravity.CENTER
    textSize = 16f
    setTextColor(context.getColor(R.color.pos_muted))
    setPadding(0, context.px(16), 0, context.px(16))
}

/** Body text of the plain screens (support, backup, FiscalNet access): muted, or in bold ink for a heading. */
internal fun Activity.screenText(value: String, size: Float = 16f, bold: Boolean = false) = TextView(this).apply {
    text = value
    textSize = size
    setTextColor(getColor(if (bold) R.color.pos_ink else R.color.pos_muted))
    // Keeps the view's current typeface family and only adds bold.
    if (bold) setTypeface(typeface, Typeface.BOLD)
    setPadding(0, px(10), 0, px(8))
}

/** A full-width button of the plain screens, added to [parent] below its other views. */
internal fun Activity.screenButton(parent: LinearLayout, title: Int, primary: Boolean = false, action: () -> Unit) =
    Button(this).apply {
        catalogButton(primary)
        setText(title)
        setOnClickListener { action() }
        // Matches the parent's width. The 6 top margin separates the button from the view above
        // it, and the button is also returned to the caller.
        parent.addView(this, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = px(6) })
    }

/** Coloured title band with a heading caption. */
internal fun Activity.editorHeader(caption: String): LinearLayout =
    LinearLayout(this).apply {
        gravity = Gravity.CENTER_VERTICAL
        setBackgroundColor(getColor(R.color.pos_header))
        // The end padding is larger than the start, because views such as the menu button or an
        // error badge are inserted at the start.
        setPadding(px(this@editorHeader, 4), px(this@editorHeader, 4), px(this@editorHeader, 12), px(this@editorHeader, 4))
        addView(
            TextView(context).apply {
                text = caption
                textSize = 20f
                setTypeface(Typeface.DEFAULT, Typeface.BOLD)
                setTextColor(getColor(R.color.pos_on_header))
                setPaddingRelative(px(this@editorHeader, 12), px(this@editorHeader, 5), 0, px(this@editorHeader, 5))
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // This property only exists from API 28, so older devices get no heading flag.
                    isAccessibilityHeading = true
                }
            },
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        )
    }

@JvmName("editorHeaderOf")
internal fun editorHeader(activity: Activity, caption: String) = activity.editorHeader(caption)

/** Collects the current values of all input views in this hierarchy. */
internal fun editValues(view: View): List<Any?> = buildList { collectValues(view) }

/**
 * Walks the hierarchy depth first, so two snapshots can be compared only when the view tree has
 * the same shape. Branch order matters: Spinner is itself a ViewGroup and must be matched before
 * the ViewGroup branch, or its children would be walked instead of its selection. Images are
 * collected as drawable objects, and views of other types add nothing.
 */
private fun MutableList<Any?>.collectValues(v: View) {
    when (v) {
        is EditText -> add(v.text.toString())
        is CompoundButton -> add(v.isChecked)
        is Spinner -> add(v.selectedItemPosition)
        is ImageView -> add(v.drawable)
        is ViewGroup -> for (i in 0 until v.childCount) collectValues(v.getChildAt(i))
    }
}

/**
 * With no change it proceeds at once. Otherwise it asks for confirmation, and destination is the
 * string resource used as the label of the button that proceeds. Cancel leaves the editor open and
 * runs nothing.
 */
internal fun leaveEditor(activity: Activity, changed: Boolean, destination: Int, proceed: () -> Unit) {
    if (!changed) return proceed()
    with(PosAlertBuilder(activity)) {
        setMessage(R.string.ui_leave_unsaved_editor)
        setNegativeButton(R.string.ui_cancel, null)
        setPositiveButton(destination) { _, _ -> proceed() }
        show()
    }
}

/** Caps the editor dialog width to the screen and styles its buttons. */
internal fun Activity.styleEditor(dialog: AlertDialog) {
    // Before layout the decor view's width is still 0, so the display width is used instead.
    val available = window.decorView.width.takeIf { it > 0 } ?: resources.displayMetrics.widthPixels
    dialog.window?.apply {
        // The width is the smaller of px(600) and the available width minus px(16). On a narrow
        // screen the dialog keeps a margin, and on a wide screen it stops at px(600).
        setLayout(minOf(px(this@styleEditor, 600), available - px(this@styleEditor, 16)), ViewGroup.LayoutParams.WRAP_CONTENT)
        // With adjust-resize, the keyboard resizes the dialog rather than covering its fields.
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
    }
    // getButton returns null until the dialog has been created, so this must run after show(). The
    // safe calls skip any button the dialog does not have.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.catalogButton(true)
    dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.apply {
        isAllCaps = false
        setTextColor(getColor(R.color.pos_ink))
    }
    dialog.getButton(AlertDialog.BUTTON_NEUTRAL)?.apply {
        isAllCaps = false
        setTextColor(getColor(R.color.pos_focus))
    }
}

@JvmName("styleEditorOf")
internal fun styleEditor(activity: Activity, dialog: AlertDialog) = activity.styleEditor(dialog)

/** A titled list of [labels]; [pick] gets the chosen index. */
internal fun chooseOne(activity: Activity, title: String, labels: List<String>, pick: (Int) -> Unit) {
    // Cancelling runs nothing, so pick is only called for a tapped row. The index follows the
    // order of labels.
    val dialog = PosAlertBuilder(activity)
        .setCustomTitle(editorHeader(activity, title))
        .setItems(labels.toTypedArray()) { _, index -> pick(index) }
        .setNegativeButton(R.string.ui_cancel, null)
        .show()
    styleEditor(activity, dialog)
}

internal fun Activity.confirmReceiptRetry(id: String, onConfirmed: () -> Unit) {
    // Shows the job id beside the verify instructions, so it can be checked in the FiscalNet
    // journal before a new attempt is confirmed through onConfirmed.
    ReceiptReview(this, getString(R.string.ui_check_the_fiscalnet_journal)).run {
        section(this@confirmReceiptRetry.getString(R.string.ui_verify), this@confirmReceiptRetry.getString(R.string.retry_verify), true)
        section("JOBID", id)
        action(R.string.retry_confirm_new, true, onConfirmed)
        show()
    }
}

internal fun Activity.showFiscalFailure(
    reason: String,
    reportSaleId: String? = null,
    onLater: (() -> Unit)? = null,
    onRetry: (() -> Unit)? = null
): AlertDialog {
    // Decides the variant of the dialog: the paper icon, replace-paper line and paper title, or
    // the error title with a "!" badge.
    val outOfPaper = fiscalPaperMissing(reason)
    val content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    if (outOfPaper) content.addView(
        ImageView(this).apply {
            setImageResource(R.drawable.paper_roll)
            background = surface(this@showFiscalFailure, R.color.pos_soft, cornerDp = 16)
            setPadding(px(this@showFiscalFailure, 8), px(this@showFiscalFailure, 8), px(this@showFiscalFailure, 8), px(this@showFiscalFailure, 8))
            tag = "paperReplacementIcon"
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        },
        LinearLayout.LayoutParams(px(this, 64), px(this, 64)).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            topMargin = px(this@showFiscalFailure, 16)
        }
    )
    if (outOfPaper) content.addView(
        TextView(this).apply {
            setText(R.string.fiscal_replace_paper)
            textSize = 17f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(getColor(R.color.pos_ink))
            setPadding(px(this@showFiscalFailure, 18), px(this@showFiscalFailure, 16), px(this@showFiscalFailure, 18), 0)
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
    )
    content.addView(TextView(this).apply {
        text = reason
        textSize = 17f
        setPadding(px(this@showFiscalFailure, 18), px(this@showFiscalFailure, 16), px(this@showFiscalFailure, 18), px(this@showFiscalFailure, 12))
        setTextColor(getColor(R.color.pos_ink))
        // Selectable, so the raw failure reason can be copied.
        setTextIsSelectable(true)
    })
    val header = editorHeader(
        getString(if (outOfPaper) R.string.fiscal_paper_title else R.string.fiscal_error_title)
    ).apply {
        if (!outOfPaper) addView(
            TextView(context).apply {
                text = "!"
                gravity = Gravity.CENTER
                setTypeface(Typeface.DEFAULT, Typeface.BOLD)
                textSize = 20f
                setTextColor(getColor(R.color.pos_error))
                background = surface(context, R.color.pos_soft, cornerDp = 18)
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            },
            0,
            LinearLayout.LayoutParams(px(context, 32), px(context, 32)).apply {
                marginStart = px(context, 8)
            }
        )
    }
    val dialog = with(PosAlertBuilder(this)) {
        setCustomTitle(header)
        setView(ScrollView(this@showFiscalFailure).apply { addView(content) })
        // Back or a tap outside counts as deferring, so onLater runs whether the operator taps the
        // button or dismisses the dialog.
        setOnCancelListener { onLater?.invoke() }
        // With no onLater the button reads close, otherwise defer, since it then hands the failure
        // back to the caller.
        val closeLabel = if (onLater == null) R.string.ui_close else R.string.fiscal_defer
        if (onRetry != null) {
            setNegativeButton(closeLabel) { _, _ -> onLater?.invoke() }
            setPositiveButton(R.string.fiscal_retry) { _, _ -> onRetry() }
        } else {
            setPositiveButton(closeLabel) { _, _ -> onLater?.invoke() }
        }
        // Created but not shown, so the Z report views and the show listener can be added first.
        // show() follows below.
        create()
    }
    if (reportSaleId != null) {
        val app = application as PosApp
        val button = Button(this).apply {
            catalogButton()
            setText(R.string.z_issue)
        }
        val status = TextView(this).apply {
            textSize = 14f
            setTextColor(getColor(R.color.pos_muted))
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
            setPadding(px(this@showFiscalFailure, 18), px(this@showFiscalFailure, 4), px(this@showFiscalFailure, 18), px(this@showFiscalFailure, 10))
        }
        content.addView(
            button,
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                setMargins(px(this@showFiscalFailure, 18), 0, px(this@showFiscalFailure, 18), 0)
            }
        )
        content.addView(status)
        fun render(active: Boolean, issued: Boolean, message: String? = null) =
            dialog.renderFiscal(this@showFiscalFailure, button, status, active, issued, message)
        // Events for other sales are ignored. A null error means the report was issued, so the
        // button hides and the status shows the done text. An error shows its message and leaves
        // the button visible for another try.
        val progress: (String, String?) -> Unit = { saleId, error ->
            if (saleId == reportSaleId) render(false, error == null, error)
        }
        button.setOnClickListener {
            try {
                app.issueReportZ(reportSaleId)
                // Marks the report as in progress once the call returns. Completion then arrives
                // through the progress listener.
                render(true, false)
            } catch (e: Exception) {
                // Even after a failure the report may already be recorded, so the issued state is
                // read back from the store.
                render(false, !app.store.needsReportZ(reportSaleId), e.localizedMessage)
            }
        }
        // Follow Z report progress only while the dialog content is attached.
        content.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                app.reportZListeners.add(progress)
            }

            // Removing the listener on detach stops a dismissed dialog from receiving app-wide Z
            // report progress.
            override fun onViewDetachedFromWindow(v: View) {
                app.reportZListeners.remove(progress)
            }
        })
        dialog.setOnShowListener {
            // Restores the state when the dialog opens, including a Z report for this sale that is
            // already running.
            render(app.reportZActive == reportSaleId, !app.store.needsReportZ(reportSaleId))
        }
    }
    dialog.show()
    // Styled after show(), because the dialog buttons exist only from then on.
    styleEditor(dialog)
    return dialog
}

/**
 * Exposes only the retry case, so calls through it get no defer action and no Z report section.
 */
@JvmName("showFiscalFailureOf")
internal fun showFiscalFailure(activity: Activity, reason: String, retry: (() -> Unit)? = null) =
    activity.showFiscalFailure(reason, onRetry = retry)

private fun AlertDialog.renderFiscal(
    owner: Activity,
    button: Button,
    status: TextView,
    active: Boolean,
    issued: Boolean,
    message: String? = null
) {
    // The cases follow the when below. render(true, false) disables the button and shows the
    // working text. render(false, true) hides it and shows done. render(false, false) shows the
    // hint. A non-null message replaces any of these texts.
    button.visibility = if (issued) View.GONE else View.VISIBLE
    button.isEnabled = !active
    status.text = message ?: owner.getString(
        when {
            active -> R.string.z_working
            issued -> R.string.z_done
            else -> R.string.z_hint
        }
    )
    // While a report is being issued, the dialog cannot be dismissed and its buttons are disabled,
    // so the operator cannot leave mid-issue.
    setCancelable(!active)
    getButton(AlertDialog.BUTTON_NEGATIVE)?.isEnabled = !active
    getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = !active
}

internal fun fiscalPaperMissing(reason: String): Boolean {
    // Decomposes accents and strips the combining marks, then lowercases, so "Lipsă hârtie"
    // becomes "lipsa hartie". This lets the phrases below match text with or without diacritics.
    val canonical = Normalizer.normalize(reason, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "").lowercase(Locale.ROOT)
    if (listOf("paper_out", "out_of_paper", "no_paper", "paper out", "lipsa hartie", "fara hartie").any(canonical::contains)) return true
    // Each code matches only as a whole run of digits, with an optional minus sign. "-112006"
    // matches, while "1004031" and "2100403" do not.
    return Regex(
        """(?<!\d)-?(100403|112006)(?!\d)"""
    ).containsMatchIn(canonical)
}
