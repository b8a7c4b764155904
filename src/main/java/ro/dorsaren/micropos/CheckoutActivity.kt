/*
 * Runs the checkout step of a sale. It loads the cart picked for checkout, lets the operator split
 * its net total across tenders entered on a keypad, edits the receipt discount and fiscal code,
 * and submits the receipt. Amounts are Long values in hundredths. The shared state is total,
 * payments and the typed input string, and refresh() redraws every label, payment row and enabled
 * state from that state after each change. content() builds the views once, before the first
 * refresh(), and issuing runs in a fixed order: the inherited FiscalNet check, then
 * fiscalNetChecked(), then submitReceipt(), which passes cart and payments to the app and closes
 * the screen.
 */
package ro.dorsaren.micropos

import android.app.AlertDialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.text.method.DigitsKeyListener
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.Space
import android.widget.TextView
import android.window.OnBackInvokedDispatcher
import java.math.BigDecimal

/**
 * Checkout screen that splits the active [CartSnapshot] across one or more
 * tenders and applies the receipt options (discount, fiscal code).
 */
class CheckoutActivity : FiscalNetActivity() {

    /**
     * Cast on every access, so the activity must run inside a PosApp application.
     */
    private val pos get() = application as PosApp
    /**
     * Set in onCreate and replaced by applyOptions after each saved option change, so code reads
     * cart.options fresh rather than keeping an old copy.
     */
    private lateinit var cart: CartSnapshot
    private val payments = mutableListOf<Payment>()
    /**
     * Keypad text with a comma as decimal separator, e.g. "12,5"; while empty, applyPayment takes
     * the whole remaining balance.
     */
    private var input = ""
    /**
     * Set while submitReceipt hands the receipt over; it blocks button taps and a second
     * submission until a failure clears it.
     */
    private var sending = false
    /**
     * Net total after the discount, recomputed from cart.options whenever options change; a zero
     * total keeps the issue button disabled.
     */
    private var total = 0L
    /**
     * Evaluated once on first use, so the offered tenders are the enabled, non-protocol ones as
     * they stood at that moment.
     */
    private val tenders by lazy {
        CatalogStore(pos.store).paymentTypes().filter { it.enabled && !it.protocol }
    }
    /**
     * Tender buttons, including the overflow button; refresh disables them once nothing remains to
     * pay.
     */
    private val methodButtons = mutableListOf<Button>()
    private val keys = mutableListOf<Button>()
    /**
     * Filled only on tablets; their minimum height follows the measured tender row.
     */
    private val tabletEntryButtons = mutableListOf<Button>()
    private lateinit var error: TextView
    private lateinit var balanceText: TextView
    private lateinit var amountLabel: TextView
    private lateinit var amountText: TextView
    private lateinit var netText: TextView
    private lateinit var optionsText: TextView
    private lateinit var paymentDetails: LinearLayout
    private lateinit var paymentRows: LinearLayout
    private lateinit var issue: Button
    private val ink = R.color.pos_ink
    private val white = R.color.pos_surface
    private val muted = R.color.pos_muted

    /**
     * received sums every entry; remaining and change both clamp at zero, so at most one is
     * positive: total 5000 with 7000 received gives remaining 0 and change 2000.
     */
    private val received get() = payments.sumOf { it.received }
    private val remaining get() = (total - received).coerceAtLeast(0L)
    private val change get() = (received - total).coerceAtLeast(0L)
    /**
     * Decided by the smallest screen width, so a phone keeps the phone layout in landscape too.
     */
    private val phoneLayout get() =
        resources.configuration.smallestScreenWidthDp < 600
    /**
     * Requiring a payment and a positive total means an empty or zero-total checkout is never
     * treated as paid.
     */
    private val fullyPaid get() = total > 0L && remaining == 0L && payments.isNotEmpty()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Closing before cart is set is why onSaveInstanceState checks whether cart was
        // initialized.
        if (pos.operator() == null) return finish()
        cart = pos.store.checkoutCart()
        // The net total is needed below to match a saved state against the current cart.
        total = net(cart.options, cart.lines)
        // Nothing to check out for an empty cart.
        if (cart.lines.isEmpty()) return finish()
        // A saved state belongs only to the cart it was saved with.
        if (savedInstanceState != null && savedInstanceState.getString("cartId") != cart.id) {
            return finish()
        }
        // Entered payments are restored only while the cart total is unchanged
        // and their tender is still enabled.
        if (savedInstanceState != null &&
            savedInstanceState.getLong("total") == total) {
            // Without an amounts array no payment is restored, but the typed input still is.
            val amounts = savedInstanceState.getLongArray("amounts") ?: longArrayOf()
            val codes = savedInstanceState.getIntArray("codes")
            val labels = savedInstanceState.getStringArray("labels")
            val methods = savedInstanceState.getStringArray("methods")
            for (i in amounts.indices) {
                // Each entry takes its code and label from the parallel arrays, or else from the
                // tender named in methods; entries with neither, or whose code is not among the
                // enabled tenders, are dropped.
                val restoredTender = methods?.getOrNull(i)?.let(Tender::valueOf)
                val code = codes?.getOrNull(i) ?: restoredTender?.code ?: continue
                val label = labels?.getOrNull(i) ?: restoredTender?.label ?: continue
                if (tenders.none { it.code == code }) continue
                payments += Payment(code, amounts[i], label)
            }
            // The typed input is restored only together with the payments, since it only makes
            // sense against the same total.
            input = savedInstanceState.getString("input").orEmpty()
        }
        // Older platforms reach back() through onBackPressed instead.
        if (Build.VERSION.SDK_INT >= 33)
            onBackInvokedDispatcher.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT
            ) { back() }
        // content must run first, because refresh writes into the lateinit views that content
        // creates.
        content()
        refresh()
    }

    override fun onSaveInstanceState(state: Bundle) {
        super.onSaveInstanceState(state)
        // The screen can close in onCreate before cart is set, e.g. without an operator.
        if (!::cart.isInitialized) return
        state.putString("cartId", cart.id)
        state.putLong("total", total)
        state.putString("input", input)
        // Three parallel arrays indexed by payment position; onCreate reads them back by the same
        // index.
        state.putIntArray("codes", payments.map { it.fiscalCode }.toIntArray())
        state.putStringArray("labels", payments.map { it.label }.toTypedArray())
        state.putLongArray("amounts", payments.map { it.received }.toLongArray())
    }

    /**
     * On API 33+ the callback registered in onCreate handles back; older
     * platforms arrive here. Both paths share [back].
     */
    @Deprecated("Android versions before API 33")
    override fun onBackPressed() = back()

    /** Cancels a running FiscalNet check first; otherwise asks before the
     * entered payments are dropped with the screen. */
    private fun back() {
        // While the check runs, back only cancels it and stays on screen, so the operator can
        // retry issuing.
        if (checkingFiscalNet) {
            cancelFiscalCheck()
            refresh()
            return
        }
        // With no payments nothing is lost, so the screen closes without asking.
        if (payments.isEmpty()) { finish(); return }
        PosAlertBuilder(this)
            .setTitle(R.string.ui_return_to_the_receipt)
            .setMessage(R.string.ui_payments_entered_for_this_checkout_will_be_cleared)
            .setNegativeButton(R.string.ui_continue_checkout, null)
            .setPositiveButton(R.string.ui_back_to_receipt) { _, _ -> finish() }
            .show()
    }

    /**
     * Plain vertical LinearLayout used as the base for columns and panels.
     */
    private fun column() = LinearLayout(this).also { it.orientation = LinearLayout.VERTICAL }

    /**
     * Rows center children vertically; baseline alignment is off so mixed text sizes do not shift
     * the cells.
     */
    private fun row() = LinearLayout(this).apply {
        gravity = Gravity.CENTER_VERTICAL
        isBaselineAligned = false
    }

    /** Adds [v] with an equal weighted share along the layout's orientation. */
    private fun LinearLayout.share(v: View) = addView(v,
        if (orientation == LinearLayout.HORIZONTAL)
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        else LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

    /**
     * Sizes are in sp, the unit TextView.textSize uses; color is a resource id resolved here.
     */
    private fun text(value: String, size: Int, color: Int = ink, bold: Boolean = false) =
        TextView(this).apply {
            text = value
            textSize = size.toFloat()
            setTextColor(getColor(color))
            if (bold) setTypeface(null, Typeface.BOLD)
            gravity = Gravity.CENTER_VERTICAL
        }

    private fun View.pad(x: Int, y: Int) = setPadding(px(x), px(y), px(x), px(y))

    private fun panel() = column().apply {
        background = surface(white, R.color.pos_line); pad(14, 12)
    }

    /**
     * Shared button factory; the fill is a color resource, white unless a caller passes another.
     */
    private fun button(caption: String, fill: Int = white, action: (View) -> Unit) =
        Button(this, null, 0).apply {
            gravity = Gravity.CENTER
            isFocusable = true
            text = caption
            isAllCaps = false
            textSize = 16f
            setTypeface(null, Typeface.BOLD)
            setTextColor(getColor(ink))
            minWidth = 0
            minimumWidth = 0
            minHeight = px(48)
            minimumHeight = px(48)
            pad(6, 2)
            // Clearing the animator and the tint keeps the platform button style from drawing over
            // the custom background set below.
            stateListAnimator = null
            backgroundTintList = null
            // Ripple over a state list: disabled buttons get a flat line-colored fill, focused
            // ones their fill with a focus border, and any other state the fill, bordered only
            // when it is the white surface.
            background = RippleDrawable(ColorStateList.valueOf(getColor(R.color.pos_line)),
                StateListDrawable().apply {
                    addState(intArrayOf(-android.R.attr.state_enabled),
                        surface(R.color.pos_line))
                    addState(intArrayOf(android.R.attr.state_focused),
                        surface(fill, R.color.pos_focus))
                    addState(intArrayOf(), surface(
                        fill, if (fill == white) R.color.pos_line else null))
                }, null)
            // Taps are ignored while a FiscalNet check or a submission runs.
            setOnClickListener {
                if (!checkingFiscalNet && !sending) action(it)
            }
        }

    private fun space(container: LinearLayout, vertical: Boolean = true) =
        container.addView(Space(this),
            if (vertical) LinearLayout.LayoutParams(1, gap)
            else LinearLayout.LayoutParams(gap, 1))

    /**
     * Recomputed on each use from px(6), so it follows the current density.
     */
    private val gap get() = px(6)

    /** Builds the header, summary, keypad, tender row and footer for the
     * phone or tablet layout. */
    private fun content() {
        val view = column().apply { setBackgroundColor(getColor(R.color.pos_paper)) }
        val tabletGutter = resources.getDimensionPixelSize(R.dimen.pos_sales_gutter)
        // Tablets get the gutter on both sides; phones start with no side padding.
        val side = if (phoneLayout) 0 else tabletGutter
        if (!phoneLayout) view.setPadding(side, px(8), side, 0)
        // Wide screens lift the footer by the split and receipt insets.
        val wideReceipt = resources.configuration.screenWidthDp >= 600
        val bottomInset = if (wideReceipt) {
            resources.getDimensionPixelSize(R.dimen.pos_sales_split_inset) +
                resources.getDimensionPixelSize(R.dimen.pos_receipt_vertical_inset)
        } else 0
        // Once insets arrive, this replaces the starting padding: horizontal is tabletGutter +
        // side, so phones get one gutter and tablets two, each plus the system inset; the bottom
        // gets only the system inset.
        view.setOnApplyWindowInsetsListener { v, insets ->
            val horizontal = tabletGutter + side
            v.setPadding(
                horizontal + insets.systemWindowInsetLeft, px(8) +
                    insets.systemWindowInsetTop,
                horizontal + insets.systemWindowInsetRight,
                insets.systemWindowInsetBottom)
            insets
        }

        val header = row().apply {
            background = surface(R.color.pos_header)
            pad(16, 12)
            share(text(getString(R.string.ui_checkout_2),
                22, R.color.pos_on_header, true))
            addView(column().apply {
                gravity = Gravity.END
                addView(text(getString(R.string.ui_amount_due),
                    13, R.color.pos_on_header))
                addView(text("", 22, R.color.pos_on_header, true)
                    .also { balanceText = it })
            })
        }

        // Two panes only on wide landscape screens.
        val tabletLandscape = resources.configuration.screenWidthDp >= 700 &&
            resources.configuration.screenWidthDp >
                resources.configuration.screenHeightDp
        // Issue and back actions at the bottom of the checkout.
        fun checkoutFooter() = row().apply {
            val actionHeight = resources.getDimensionPixelSize(R.dimen.pos_checkout_action_height)
            val backButton = button(getString(R.string.ui_back)) { back() }
            // The issue button carries the action fill and drives the whole issuing path from its
            // click handler.
            issue = button(getString(R.string.ui_issue_receipt), R.color.pos_action_fill) {
                // Without any payment the whole balance is taken in cash, if offered.
                if (payments.isEmpty())
                    tenders.firstOrNull { it.code == Tender.CASH.code }
                        ?.let { applyPayment(it, remaining) }
                // When the automatic cash entry covered the balance, issuing starts at once; with
                // a zero total applyPayment adds nothing, so the balance dialog opens.
                if (fullyPaid) prepareIssue() else showRemainingBalance()
            }
            val inset = resources.getDimensionPixelSize(R.dimen.pos_sales_button_inset)
            // InsetDrawable shrinks only the painted background inside the button bounds; the
            // horizontal inset applies on phones only.
            for (action in listOf(issue, backButton)) {
                val horizontalInset = if (phoneLayout) inset else 0
                action.background = InsetDrawable(action.background,
                    horizontalInset, inset, horizontalInset, inset)
                action.minHeight = actionHeight
            }
            issue.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                resources.getDimension(R.dimen.pos_receipt_action_text))
            issue.setTextColor(getColorStateList(R.color.pos_checkout_button_text))
            // On phones issue takes 2.2 weight shares against back's 1; on tablets it starts from
            // a gap-wide base plus 2 shares.
            addView(issue, if (phoneLayout)
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2.2f)
            else LinearLayout.LayoutParams(gap, ViewGroup.LayoutParams.WRAP_CONTENT, 2f))
            // Back is added second, so addKeypadCell gives it the gap as start margin.
            addKeypadCell(this, backButton, ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        val summaryPanel = summary()
        val controls = controls()
        val footer = checkoutFooter()
        val entry = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT)
        val entryInset = if (phoneLayout) 0 else
            resources.getDimensionPixelSize(R.dimen.pos_sales_button_inset)
        entry.setMargins(entryInset, 0, entryInset, gap)
        view.addView(header, entry)
        if (phoneLayout) {
            // On phones the payment column holds the scrolling options above a fixed tender row,
            // and the footer stays outside any scroll.
            val paymentColumn = column()
            // Remembers the natural height of its content so the layout can
            // tell whether it is being clipped.
            class CheckoutScroll(context: Context) :
                    ScrollView(context) {
                private var naturalHeight = 0

                override fun measureChildWithMargins(
                    child: View, parentWidthMeasureSpec: Int,
                    widthUsed: Int, parentHeightMeasureSpec: Int,
                    heightUsed: Int
                ) {
                    super.measureChildWithMargins(child,
                        parentWidthMeasureSpec, widthUsed,
                        parentHeightMeasureSpec, heightUsed)
                    // ScrollView measures its child without a height limit, so this is the
                    // content's full height even when it is clipped.
                    naturalHeight = child.measuredHeight
                }
                // True when the content is taller than the viewport minus reserved pixels.
                fun needsMoreHeight(reserved: Int) =
                    naturalHeight > height - reserved
            }
            val options = CheckoutScroll(this).apply {
                isFillViewport = true
            }
            // In landscape the summary gets its own scrolling side pane.
            val leftSummary = if (tabletLandscape)
                CheckoutScroll(this).apply { addView(summaryPanel) } else null
            val splitRow = leftSummary?.let { summaryPane ->
                row().apply {
                    isBaselineAligned = false
                    addView(summaryPane,
                        LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, .9f))
                    space(this, false)
                    addView(paymentColumn,
                        LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.1f))
                }
            }
            // In the split layout the options scroll holds only the controls; otherwise summary
            // and controls stack inside the same scroll.
            if (splitRow != null) {
                options.addView(controls)
                view.share(splitRow)
            } else {
                val stacked = column()
                stacked.addView(summaryPanel)
                space(stacked)
                stacked.addView(controls,
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                options.addView(stacked)
                view.share(paymentColumn)
            }
            // The options scroll takes the column's free height, so the tender row added next
            // stays visible under it.
            paymentColumn.share(options)
            if (tenders.isNotEmpty()) {
                space(paymentColumn)
                addPaymentMethods(paymentColumn)
            }
            // Runs after each layout pass. While the header is hidden, its height plus the gap
            // counts as reserved, so the check asks whether content would still be clipped with
            // the header back; e.g. header 120 px, gap 6, viewport 800, content 700: 700 > 674, so
            // it stays hidden. With no payments, any returns false without calling first().
            view.viewTreeObserver.addOnGlobalLayoutListener {
                val reserved = if (header.visibility == View.GONE)
                    header.measuredHeight + gap else 0
                val needsScroll = options.needsMoreHeight(reserved) ||
                    leftSummary?.needsMoreHeight(reserved) == true
                val multiple =
                    payments.any { it.fiscalCode != payments.first().fiscalCode }
                header.visibility =
                    if (multiple && needsScroll) View.GONE else View.VISIBLE
            }
            space(view)
            // On wide screens the footer is lifted by the split and receipt insets computed above.
            if (wideReceipt) footer.setPadding(tabletGutter, 0, tabletGutter, bottomInset)
            view.addView(footer)
        } else {
            // On tablets the footer sits inside the payment column, and the whole body scrolls as
            // one.
            val paymentColumn = column()
            paymentColumn.addView(controls)
            if (tenders.isNotEmpty()) {
                space(paymentColumn)
                addPaymentMethods(paymentColumn)
            }
            space(paymentColumn)
            paymentColumn.addView(footer)

            val body = column().apply { gravity = Gravity.CENTER_VERTICAL }
            if (tabletLandscape) body.addView(row().apply {
                gravity = Gravity.TOP
                addView(summaryPanel, LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, .9f))
                space(this, false)
                addView(paymentColumn, LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1.1f))
            }) else {
                body.addView(summaryPanel)
                space(body)
                body.addView(paymentColumn)
            }
            view.share(ScrollView(this).apply { isFillViewport = true; addView(body) })
        }

        setContentView(view)
    }

    /**
     * Receipt total, options line and payment list; the payment list stays empty until
     * buildPaymentDetails runs.
     */
    private fun summary() = panel().apply {
        addView(row().apply {
            share(text(getString(R.string.ui_receipt_total), 16, muted))
            addView(text("", 21, ink, true).also { netText = it })
        })
        addView(text("", 14, muted).also { optionsText = it })
        addView(column().also {
            paymentDetails = it
        })
    }

    /**
     * Called from refresh once the first payment exists; it also creates paymentRows, which
     * refresh then fills.
     */
    private fun buildPaymentDetails() {
        paymentDetails.apply {
            space(this)
            addView(View(this@CheckoutActivity).apply {
                setBackgroundColor(getColor(R.color.pos_line))
            }, ViewGroup.LayoutParams.MATCH_PARENT, px(1))
            space(this)
            if (!phoneLayout) addView(row().apply {
                share(text(getString(R.string.ui_payments_added), 16, ink, true))
                // Clear-all exists only in the tablet layout; phones remove payments one row at a
                // time.
                addView(button(getString(R.string.ui_clear_all)) {
                    PosAlertBuilder(this@CheckoutActivity)
                        .setTitle(R.string.ui_clear_all_payments)
                        .setNegativeButton(R.string.ui_keep, null)
                        .setPositiveButton(R.string.ui_delete) { _, _ ->
                            payments.clear(); input = ""; refresh()
                        }
                        .show()
                })
            })
            paymentRows = column()
            addView(paymentRows)
        }
    }

    /** Cash and card get direct buttons; other tenders go into a popup menu. */
    private fun addPaymentMethods(box: LinearLayout) {
        // Cash and card are found by tender code, so a disabled cash or card tender simply has no
        // button.
        val (fixed, others) = tenders.partition {
            it.code == Tender.CASH.code || it.code == Tender.CARD.code
        }
        val overflow = if (others.isEmpty()) null else button(getString(R.string.ui_more_payment_methods) + " ▾") { anchor ->
            val menu = PopupMenu(this, anchor, Gravity.START)
            others.forEach { t ->
                menu.menu.add(tenderLabel(t.code, t.name, ::getString))
                    .setOnMenuItemClickListener { applyPayment(t); true }
            }
            menu.show()
        }.also { it.contentDescription = getString(R.string.ui_more_payment_methods) }
        val buttons = fixed.associate { tender ->
            tender.code to button(tenderLabel(tender.code, tender.name, ::getString)) {
                applyPayment(tender)
            }
        }
        val paymentRow = row()
        // Fixed order: cash, card, overflow. On phones missing entries are skipped and the rest
        // share the width; on tablets a Space holds their slot so the columns stay aligned.
        listOf(buttons[Tender.CASH.code], buttons[Tender.CARD.code], overflow).forEach { child ->
            if (child == null && phoneLayout) return@forEach
            (child ?: Space(this)).apply {
                child?.let {
                    it.minHeight = paymentButtonHeight
                    // Any button added here is also disabled by refresh once the balance is paid.
                    methodButtons += it
                }
            }.let { addKeypadCell(paymentRow, it, if (phoneLayout) ViewGroup.LayoutParams.WRAP_CONTENT else ViewGroup.LayoutParams.MATCH_PARENT, if (phoneLayout && child == overflow) 1.45f else 1f) }
        }
        if (!phoneLayout) {
            paymentRow.addOnLayoutChangeListener { _, _, top, _, bottom, _, oldTop, _, oldBottom ->
                val measured = bottom - top
                // Zero and unchanged heights are ignored, so a layout pass does not trigger
                // another round of height changes.
                if (measured <= 0 || measured == (oldBottom - oldTop)) return@addOnLayoutChangeListener
                // Tablet entry buttons follow the height of the tender row.
                tabletEntryButtons.forEach { entry ->
                    if (entry.minHeight != measured) entry.minHeight = measured
                }
            }
        }
        box.addView(paymentRow)
    }

    private val paymentButtonHeight get() = px(54)
    /**
     * Each cell gets a zero base width and a weight share; every cell after the first gets the gap
     * as start margin, e.g. three keys get margins 0, gap, gap.
     */
    private fun addKeypadCell(container: LinearLayout, child: View, height: Int, weight: Float = 1f) {
        container.addView(child, LinearLayout.LayoutParams(0, height, weight).also {
            if (container.childCount > 0) it.marginStart = gap
        })
    }

    private fun entryButton(caption: String, action: (View) -> Unit) =
        button(caption, action = action).also {
            // On tablets the entry buttons start at the tender button height and are then kept
            // equal to the tender row.
            if (!phoneLayout) { it.minHeight = paymentButtonHeight; tabletEntryButtons += it }
        }

    private fun controls() = column().apply {
        addView(row().apply {
            background = surface(R.color.pos_soft)
            pad(12, 10)
            share(text(getString(R.string.ui_amount), 16, muted)
                .also { amountLabel = it })
            addView(text("", 23, ink, true).also { amountText = it })
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT))
        space(this)
        addView(row().apply {
            // Horizontal discount and fiscal entry buttons are equal columns.
            share(entryButton(getString(R.string.ui_discount)) { discountDialog() })
            space(this, false)
            share(entryButton(getString(R.string.ui_fiscal_code)) { fiscalCodeDialog() })
        })
        // Shared error line: updateAmount hides it, and later code shows it again when needed; the
        // polite live region has it announced when it changes.
        addView(text("", 14, R.color.pos_error).apply {
            this@CheckoutActivity.error = this
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        })
        // Four keypad rows; the last row holds 0, the comma and C, and each key, including C, goes
        // into keys and is disabled once the balance is paid.
        listOf("789", "456", "123", "0,C").forEach { digits ->
            space(this)
            addView(row().apply {
                isBaselineAligned = false
                digits.forEach { ch ->
                    val key = entryButton(ch.toString()) { inputKey(ch) }
                    if (ch == 'C') key.contentDescription = getString(R.string.ui_clear_entered_amount)
                    key.textSize = 20f
                    keys += key
                    addKeypadCell(this, key, if (phoneLayout)
                        ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT)
                }
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
    }

    private fun applyOptions(updated: ReceiptOptions, field: EditText): Boolean {
        // Walks the payments in entry order against the new net total. Net 10000 with card 6000
        // then cash 5000 passes: the card fits and leaves 4000, and the cash only has to find some
        // left. A new net of 5000 rejects the card, and a zero net rejects any first payment.
        var uncovered = net(updated, cart.lines)
        // Every entered payment must still fit into the new net total; only
        // cash may go beyond it.
        for (payment in payments) {
            if (uncovered > 0L && (payment.tender == Tender.CASH || payment.received <= uncovered)) {
                uncovered -= minOf(uncovered, payment.received)
                continue
            }
            field.error = getString(R.string.ui_first_adjust_any_payments_above_the_new_total)
            return false
        }
        return try {
            // saveOptions returns the updated snapshot that replaces cart; on an
            // IllegalArgumentException its message is shown on the field and the dialog stays
            // open.
            cart = pos.store.saveOptions(cart, updated)
            total = net(updated, cart.lines)
            // Typed input is dropped because it related to the old balance.
            input = ""
            refresh()
            true
        } catch (e: IllegalArgumentException) {
            field.error = e.message
            false
        }
    }

    private fun discountDialog() {
        val previous = cart.options
        val layout = column().apply { pad(18, 6) }
        val modes = RadioGroup(this).apply {
            orientation = LinearLayout.HORIZONTAL
        }
        val percent = discountMode(modes, getString(R.string.ui_percentage))
        val amount = discountMode(modes, getString(R.string.ui_amount_lei))
        // Preselects the saved mode; a saved zero discount is stored as percent mode, so percent
        // is picked then.
        modes.check(if (previous.mode == DiscountMode.PERCENT) percent.id else amount.id)
        layout.addView(modes)
        val value = EditText(this).apply {
            catalogField(this)
            isSingleLine = true
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            keyListener = DigitsKeyListener.getInstance("0123456789.,")
            limitMoneyDecimals()
            hint = getString(R.string.ui_discount_value)
            if (previous.value > 0L)
                // Stored in hundredths, so 1250 shows as "12.5".
                setText(BigDecimal.valueOf(previous.value, 2).stripTrailingZeros().toPlainString())
            setSelectAllOnFocus(true)
        }
        layout.addView(value)
        val presets = column()
        layout.addView(presets)
        // Switching mode clears the value, since a number typed for one mode means something else
        // in the other.
        modes.setOnCheckedChangeListener { _, _ ->
            value.setText(""); updatePresets(presets, percent, value)
        }
        updatePresets(presets, percent, value)
        // Apply and Remove get null listeners here and real ones after show(); clicks then reach
        // only those listeners, which dismiss the dialog themselves, so it stays open on invalid
        // input.
        val dialog = PosAlertBuilder(this)
            .setCustomTitle(editorHeader(this, getString(R.string.ui_receipt_discount)))
            .setView(ScrollView(this).apply { addView(layout) })
            .setNegativeButton(R.string.ui_cancel, null)
            .setPositiveButton(R.string.ui_apply, null)
            .apply { if (previous.value > 0L) setNeutralButton(R.string.ui_remove, null) }
            .create()
        dialog.show()
        styleEditor(this, dialog)
        // Remove exists only when a discount is set, hence the safe call; it saves a zero percent
        // discount.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL)?.setOnClickListener {
            if (applyOptions(previous.copy(mode = DiscountMode.PERCENT, value = 0L), value)) dialog.dismiss()
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val typed = value.text.toString().trim().replace(',', '.')
            // Any zero form such as "0", "0.0" or "00.00" maps to 0 directly; other text goes
            // through cents, whose null result is shown as an invalid value.
            val parsed = if (Regex("0+(\\.0{1,2})?").matches(typed)) 0L else cents(typed)
            val mode = if (percent.isChecked) DiscountMode.PERCENT else DiscountMode.VALUE
            when {
                parsed == null -> value.error = getString(R.string.ui_enter_a_value_with_up_to_two_decimal)
                // Percent values are in hundredths too: 10_000 stands for 100.00%.
                mode == DiscountMode.PERCENT && parsed > 10_000L ->
                    value.error = getString(R.string.ui_the_percentage_discount_cannot_exceed_100)
                mode == DiscountMode.VALUE && parsed > discountBase(cart.lines) ->
                    value.error = getString(R.string.ui_discount_exceeds_the_subtotal)
                else -> if (applyOptions(previous.copy(
                        mode = if (parsed == 0L) DiscountMode.PERCENT else mode,
                        value = parsed), value)) dialog.dismiss()
            }
        }
    }

    private fun discountMode(group: RadioGroup, label: String) =
        RadioButton(this).also {
            it.id = View.generateViewId(); it.text = label
            group.addView(it)
        }

    private fun updatePresets(
        layout: LinearLayout, percent: RadioButton, value: EditText
    ) {
        layout.removeAllViews()
        val isPercent = percent.isChecked
        // Six presets per mode, laid out as two rows of three.
        val presets = if (isPercent) listOf(99L, 75L, 50L, 25L, 10L, 5L)
                      else listOf(100L, 75L, 50L, 25L, 10L, 5L)
        presets.chunked(3).forEach { group ->
            layout.addView(row().apply {
                group.forEachIndexed { index, amount ->
                    if (index > 0) space(this, false)
                    share(button(if (isPercent) "$amount%" else "$amount lei") {
                        // A preset only fills the field; the value is checked and saved when Apply
                        // is pressed, e.g. "50" in percent mode means 50.00%.
                        value.setText(amount.toString())
                    })
                }
            })
        }
    }

    private fun fiscalCodeDialog() {
        val layout = column().apply { pad(18, 6) }
        val current = cart.options.fiscalCode
        val prefix = CheckBox(this).apply {
            // The checkbox starts checked when the saved code begins with "RO", and the field
            // shows the code without it.
            text = getString(R.string.ui_ro_prefix); isChecked = current.startsWith("RO")
        }
        val value = EditText(this).apply {
            catalogField(this)
            hint = getString(R.string.ui_fiscal_code_digits)
            inputType = InputType.TYPE_CLASS_NUMBER
            // The filter limits the digits alone to 32; saving also checks the combined code, so
            // with the prefix at most 30 digits pass.
            filters = arrayOf<InputFilter>(InputFilter.LengthFilter(32))
            isSingleLine = true
            setText(current.removePrefix("RO"))
            setSelectAllOnFocus(true)
        }
        layout.addView(prefix)
        layout.addView(value)
        val dialog = PosAlertBuilder(this).setCustomTitle(editorHeader(this, getString(R.string.ui_fiscal_code_on_receipt)))
            .setView(layout).setNegativeButton(R.string.ui_cancel, null)
            .setPositiveButton(R.string.ui_save, null)
            .apply { if (current.isNotEmpty()) setNeutralButton(R.string.ui_remove, null) }
            .create()
        dialog.show(); styleEditor(this, dialog)
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL)?.setOnClickListener {
            if (applyOptions(cart.options.copy(fiscalCode = ""), value)) dialog.dismiss()
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val digits = value.text.toString().trim()
            val code = (if (prefix.isChecked) "RO" else "") + digits
            // Only digits are accepted, at least one, so an empty field shows the error instead of
            // saving an empty code.
            if (Regex("[0-9]+").matches(digits) && code.length <= 32) {
                if (applyOptions(cart.options.copy(fiscalCode = code), value)) dialog.dismiss()
            } else value.error = getString(R.string.ui_enter_the_fiscal_code_up_to_32_characters)
        }
    }

    private fun inputKey(ch: Char) {
        // Order matters: the comma branches come before the "0" replacement, so "0" then a comma
        // gives "0,", while "0" then 7 gives "7". The integer part takes up to 7 digits and the
        // decimals up to 2, so "12,5" then 3 gives "12,53" and further digits are ignored.
        input = when {
            ch == 'C' -> ""
            ch == ',' && input.isEmpty() -> "0,"
            ch == ',' && ',' !in input -> input + ch
            !ch.isDigit() -> input
            input == "0" -> ch.toString()
            ',' in input && input.substringAfter(',').length < 2 -> input + ch
            ',' !in input && input.length < 7 -> input + ch
            else -> input
        }
        updateAmount()
    }

    private fun updateAmount() {
        // Each update hides the error, so callers that show one set it after calling this.
        error.visibility = View.GONE
        // Whether change is due decides whether the label reads change or amount.
        val changeDue = change > 0
        amountLabel.setText(if (changeDue) R.string.ui_change_due else R.string.ui_amount)
        // Shows change while it is due, the remaining balance while nothing is typed, and the
        // typed text otherwise.
        amountText.text = if (changeDue) money(change)
                          else if (input.isEmpty()) money(remaining)
                          else "$input lei"
    }

    private fun applyPayment(
        method: CatalogTender,
        amount: Long? = if (input.isEmpty()) remaining else cents(input.trimEnd(','))
    ) {
        // Once nothing remains to pay, further payments are ignored without a message.
        if (remaining == 0L) return
        // Only cash may exceed the remaining balance, which leaves change: with 3000 remaining,
        // card 5000 is refused, while cash 5000 is accepted and shows change 2000.
        if (amount == null || (method.code != Tender.CASH.code && amount > remaining)) {
            error.text = if (amount == null) getString(R.string.ui_enter_a_positive_amount)
                         else getString(R.string.ui_1_s_exceeds_the_remaining_balance_of_2,
                             tenderLabel(method.code, method.name, ::getString), money(remaining))
            error.visibility = View.VISIBLE; return
        }
        // The tender's name becomes the payment label, and the typed input is cleared for the next
        // entry.
        payments += Payment(method.code, amount, method.name); input = ""; refresh()
    }

    private fun refresh() {
        val options = cart.options
        netText.text = money(total)
        // The discount line appears only with a nonzero discount value, and the fiscal code line
        // only when a code is set; together they fill a text that is hidden while empty.
        optionsText.text = listOfNotNull(
            if (options.value > 0) getString(R.string.ui_subtotal) + " " + money(total(cart.lines)) + "   ·   " +
                options.caption(::getString) + "   −" + money(reduction(options, cart.lines))
            else null,
            if (options.fiscalCode.isNotEmpty()) getString(R.string.ui_fiscal_code) + ": " + options.fiscalCode else null)
            .joinToString("\n")
        optionsText.visibility = if (optionsText.text.isEmpty()) View.GONE
            else View.VISIBLE
        balanceText.text = money(remaining)
        updateAmount()
        // Placed after updateAmount, which hides the error, so this message stays visible.
        if (total == 0L) {
            error.text = getString(R.string.ui_the_total_after_discount_must_be_positive_to)
            error.visibility = View.VISIBLE
        }
        paymentDetails.visibility = if (payments.isNotEmpty()) View.VISIBLE else View.GONE
        // Payment details are built the first time a payment exists and are only hidden later, not
        // rebuilt.
        if (payments.isNotEmpty() && !::paymentRows.isInitialized) buildPaymentDetails()
        // Rows are rebuilt on every refresh, so the index each remove button captures matches the
        // current list.
        if (::paymentRows.isInitialized) paymentRows.removeAllViews()
        payments.forEachIndexed { index, payment ->
            paymentRows.addView(row().apply {
                val label = tenderLabel(payment.fiscalCode, payment.label, ::getString)
                share(text(label, 16))
                addView(text(money(payment.received), 16, ink, true))
                space(this, false)
                addView(button("×") {
                    payments.removeAt(index); input = ""; refresh()
                }.also {
                    it.contentDescription = getString(R.string.ui_remove_1_s_payment_of_2_s, label, money(payment.received))
                }, px(48), ViewGroup.LayoutParams.WRAP_CONTENT)
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT).also {
                if (!phoneLayout) it.topMargin = gap
            })
        }
        (methodButtons + keys).forEach { it.isEnabled = remaining > 0 }
        // Issuing stays possible while payments are short; the click handler then shows the
        // balance dialog instead of issuing.
        issue.isEnabled = total > 0 && !sending && !checkingFiscalNet
        issue.setText(if (checkingFiscalNet) R.string.msg_checking_fiscalnet
                      else R.string.ui_issue_receipt)
    }

    private fun showRemainingBalance() {
        // When no tender is enabled, the message adds a hint to enable one.
        val message = getString(R.string.ui_payment_balance_due, money(remaining)) +
                      if (tenders.isEmpty()) "\n\n" + getString(R.string.ui_enable_payment_method)
                      else ""
        PosAlertBuilder(this)
            .setMessage(message).setPositiveButton(android.R.string.ok, null).show()
    }

    /**
     * Starts the FiscalNet check; [fiscalNetChecked] submits the receipt
     * once the check succeeds.
     */
    private fun prepareIssue() {
        // refresh right after starting the check puts the button into its checking state and
        // disables it.
        startFiscalCheck()
        refresh()
    }

    /**
     * A null message means the check passed; refresh first so the button leaves its checking
     * state.
     */
    override fun fiscalNetChecked(message: Int?) {
        refresh()
        if (message != null) {
            error.setText(message)
            error.visibility = View.VISIBLE
            showFiscalFailure(
                this, getString(message), retry = { prepareIssue() })
        } else {
            submitReceipt()
        }
    }

    private fun submitReceipt() {
        // Guards against a second submission and against a balance changed while the check ran.
        if (sending || !fullyPaid) return
        sending = true; issue.isEnabled = false
        // Port and token come from the "fiscalnet" preferences, with 65400 and an empty token when
        // unset.
        val config = getSharedPreferences("fiscalnet", MODE_PRIVATE)
        try {
            // toList passes a copy, so later edits to payments do not reach the sent list.
            pos.send(cart, payments.toList(), config.getInt("port", 65400),
                     config.getString("token", "").orEmpty())
            setResult(RESULT_OK)
            finish()
        } catch (e: RuntimeException) {
            // Flags are reset and the views refreshed before the error is set, because refresh
            // hides the error line.
            sending = false
            refresh()
            error.text = e.localizedMessage
                ?: getString(R.string.ui_checkout_could_not_be_started)
            error.visibility = View.VISIBLE
            showFiscalFailure(this, error.text.toString())
        }
    }
}
