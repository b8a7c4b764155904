/*
 * Runs the main sales screen. It builds the whole UI in code and rebuilds it with draw() whenever
 * the cart, catalog, tab or operator changes. On screens at least 600dp wide it shows the catalog
 * and the receipt side by side. On narrower screens it switches between a catalog page and a cart
 * page inside the same root. Between onStart and onStop it registers with PosApp's listener lists.
 * Barcode scans and search-field submits add products to the cart. A failed fiscal dispatch leads
 * through a failure dialog and a base-class FiscalNet check to pos.retry in fiscalNetChecked. Tab,
 * filters, search, scroll positions and any pending retry are saved to the instance state and
 * restored in onCreate.
 */
package ro.dorsaren.micropos

import android.app.Activity
import android.app.ActivityOptions
import android.app.AlertDialog
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.Animatable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.os.SystemClock
import android.provider.Settings
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.text.format.DateFormat
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowInsets
import android.view.accessibility.AccessibilityManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.ScrollView
import android.widget.Space
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import java.util.Date
import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * Uses members inherited from FiscalNetActivity: startFiscalCheck, cancelFiscalCheck,
 * checkingFiscalNet, licenseSession and menuButton. It overrides fiscalNetChecked to finish a
 * receipt retry once a check completes.
 */
class MainActivity : FiscalNetActivity() {
    /**
     * Column that draw() clears and refills on every rebuild. It is made focusable in touch mode
     * in onCreate so dismissCatalogKeyboard can move focus away from the search field.
     */
    private lateinit var root: LinearLayout
    /**
     * Overlay banner for successful receipt messages. It floats above root in the FrameLayout and
     * is hidden again by hideReceiptNotice.
     */
    private lateinit var receiptNotice: TextView
    /**
     * Set in onStart and cleared by startSalesScreen. If the license did not allow starting in
     * onStart, onResume sees the flag and starts the screen then.
     */
    private var salesStartPending = false
    /**
     * Failure dialog currently on screen, so that showDispatchError never stacks a second one. Its
     * dismiss listener clears the field only if it still points to that same dialog.
     */
    private var fiscalErrorDialog: AlertDialog? = null

    /**
     * Receipt id whose retry is waiting for a FiscalNet check. A non-null value marks a retry in
     * progress; it is kept in the saved state so the retry survives recreation.
     */
    private var retryId: String? = null
    /**
     * Whether the operator confirmed retrying a receipt that may already have started. It is
     * carried through the check and passed on to pos.retry.
     */
    private var retryConfirmed = false
    /**
     * Progress dialog shown during the check. It is not saved; startSalesScreen shows it again
     * when a check is still running after recreation.
     */
    private var retryWait: AlertDialog? = null

    /**
     * Holds the FiscalNet port and token. settings() writes them and fiscalNetChecked reads them
     * for pos.retry.
     */
    private val prefs: SharedPreferences by lazy {
        getSharedPreferences("fiscalnet", MODE_PRIVATE)
    }
    /**
     * Display options written by displaySettings(). They are read with defaults that must match
     * the defaults shown in that dialog.
     */
    private val displayPrefs: SharedPreferences by lazy {
        getSharedPreferences("display", MODE_PRIVATE)
    }
    /**
     * Icon font loaded from assets once, on first use. iconButton and the search glyph use it.
     */
    private val icons: Typeface by lazy {
        Typeface.createFromAsset(assets, "lucide.ttf")
    }
    /**
     * Scans act only while the window has focus and an operator is logged in, so codes arriving
     * under a dialog or the login screen are dropped. An unknown code shows a toast; a known one
     * goes through addScannedProduct.
     */
    private val scanner: BarcodeInput by lazy {
        BarcodeInput(this) { code ->
            if (hasWindowFocus() && pos.operator() != null) {
                val product = store.scannedProduct(code)
                if (product == null) notice(getString(R.string.msg_scan_unknown, code))
                else addScannedProduct(product)
            }
        }
    }
    /**
     * A single Runnable instance, so that removeCallbacks can cancel a hide that is still pending
     * from an earlier receipt.
     */
    private val hideReceiptNotice = Runnable { receiptNotice.visibility = View.GONE }
    /**
     * The second argument is either null (success) or is passed as the expected job to
     * showDispatchError. The listener does nothing when no operator is logged in. On success it
     * redraws and shows the banner. On failure it falls back to a toast only when no failure
     * dialog was shown.
     */
    private val receiptListener: (String, String?) -> Unit = { message, failure ->
        if (pos.operator() != null) {
            draw()
            if (failure == null) {
                // Removing the pending hide before posting a new one restarts the full timeout for
                // each new message, instead of hiding it early.
                receiptNotice.removeCallbacks(hideReceiptNotice)
                receiptNotice.visibility = View.VISIBLE
                receiptNotice.text = message
                val accessibility = getSystemService(AccessibilityManager::class.java)
                // The base time is 4000 ms. On API 29+ the accessibility service may return a
                // longer time for users who asked for more reading time; older versions always use
                // 4000 ms.
                val duration = if (Build.VERSION.SDK_INT >= 29) {
                    accessibility.getRecommendedTimeoutMillis(
                        4_000,
                        AccessibilityManager.FLAG_CONTENT_TEXT
                    )
                } else {
                    4_000
                }
                receiptNotice.postDelayed(hideReceiptNotice, duration.toLong())
            } else if (!showDispatchError(failure)) notice(message)
        }
    }
    /**
     * Rebuilds the whole screen when the catalog changes. This is skipped while the activity is
     * finishing or the license blocks access.
     */
    private val catalogChanged: () -> Unit = {
        if (!isFinishing && licenseSession.access.allowed) startSalesScreen()
    }
    /**
     * The arguments are ignored. A finished Z report only needs the cart views and checkout button
     * state refreshed.
     */
    private val reportFinished: (String, String?) -> Unit = { _, _ -> refreshCart() }

    // Runs the printer animation of the checkout button only while it is attached.
    private val progressAttachment = object : View.OnAttachStateChangeListener {
        // Index 0 of the relative compound drawables is the start drawable that
        // updateSalesCheckout sets. The safe casts make buttons without an animatable icon a
        // no-op.
        override fun onViewAttachedToWindow(view: View) {
            ((view as? Button)?.compoundDrawablesRelative?.get(0) as? Animatable)?.start()
        }

        override fun onViewDetachedFromWindow(view: View) {
            ((view as? Button)?.compoundDrawablesRelative?.get(0) as? Animatable)?.stop()
        }
    }
    /**
     * These are computed on every access, so they always reflect the current application state and
     * configuration.
     */
    private val pos get() = application as PosApp
    private val store get() = pos.store
    /**
     * The 600dp threshold chooses between the two-pane layout and the phone layout with separate
     * catalog and cart pages.
     */
    private val wide get() = resources.configuration.screenWidthDp >= 600
    /**
     * True only when an operator is logged in and flagged as manager. Manager-only menu entries
     * and quick actions check it.
     */
    private val manager get() = pos.operator()?.manager == true
    /**
     * Holds either the sales value or the cart value; onCreate restores nothing else. draw()
     * forces the sales value on wide screens because the cart page exists only on narrow screens.
     */
    private var tab = "V\u00e2nzare"
    /**
     * Selected category name; empty means no category filter. catalog() resets it when the name no
     * longer exists among the visible groups.
     */
    private var group = ""
    private var favoritesOnly = false
    /**
     * Kept apart from the field so that each rebuild in catalog() creates the search box with the
     * same query and filter.
     */
    private var searchText = ""
    /**
     * The search field of the current catalog, or null after draw() clears references.
     * dispatchKeyEvent compares focus against it.
     */
    private var catalogSearch: EditText? = null
    /**
     * Stops login() from launching the login screen twice. It is cleared when the LOGIN result
     * arrives.
     */
    private var loginOpen = false
    /**
     * Uptime in milliseconds before which taps on the minus button are ignored. This keeps a quick
     * double tap from removing two units.
     */
    private var nextDecreaseAt = 0L
    /**
     * Line id of the last added or increased line, which basket() scrolls to and highlights. Zero
     * means none; it is reset once the scroll has run.
     */
    private var pendingReceiptLine = 0L

    /**
     * References into the views of the last draw(). draw() nulls them first, so refreshCart only
     * touches views that are still in the hierarchy.
     */
    private var receiptPane: LinearLayout? = null
    private var tiles: ProductGrid? = null
    private var checkoutShortcut: Button? = null
    private var phoneCatalog: LinearLayout? = null
    private var phoneCart: LinearLayout? = null
    private var receiptScroll: ScrollView? = null
    /**
     * Receipt list scrollY, carried across rebuilds of the receipt pane and saved in the instance
     * state.
     */
    private var receiptOffset = 0
    /**
     * Set only when the narrow catalog's action row with its badge exists; refreshCart calls it
     * with the new cart.
     */
    private var updateCartBadge: ((List<Line>) -> Unit)? = null
    /**
     * Back callback registered on API 33+ while the cart tab is shown, so that back returns to the
     * sales page.
     */
    private var cartBackCallback: OnBackInvokedCallback? = null
    /**
     * Saved ProductGrid state. It is restored after the grid is refilled so the scroll position
     * survives redraws.
     */
    private var productGridState: Parcelable? = null

    /**
     * Converts dp to pixels with rounding. For example, 48dp at density 2.75 gives 132 px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).roundToInt()
    private fun column() = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    private fun row() = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }

    /**
     * Gives the view all remaining space along the parent's orientation: weight 1 with a size of 0
     * on that axis, and full size across.
     */
    private fun flex(parent: LinearLayout, view: View) = parent.addView(
        view,
        if (parent.orientation == LinearLayout.HORIZONTAL) {
            LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
        } else {
            LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f)
        }
    )

    private fun label(value: String, size: Int = 16, bold: Boolean = false) =
        TextView(this).apply {
            text = value
            textSize = size.toFloat()
            setTextColor(getColor(R.color.pos_ink))
            gravity = Gravity.CENTER_VERTICAL
            if (bold) setTypeface(typeface, Typeface.BOLD)
            setPadding(dp(4), dp(6), dp(4), dp(6))
        }

    /**
     * The state list picks the first matching state, so disabled beats selected, selected beats
     * focused, and the empty state set is the fallback. The primary flag only changes that
     * fallback fill.
     */
    private fun button(title: String, primary: Boolean = false, click: () -> Unit) =
        Button(this).apply {
            text = title
            isAllCaps = false
            minWidth = 0
            minimumWidth = 0
            minHeight = dp(48)
            // Clearing the tint stops the theme from recoloring the custom background. Removing
            // stateListAnimator keeps the button flat when pressed.
            backgroundTintList = null
            background = StateListDrawable().apply {
                addState(intArrayOf(-android.R.attr.state_enabled), surface(this@MainActivity, R.color.pos_line))
                addState(intArrayOf(android.R.attr.state_selected), surface(this@MainActivity, R.color.pos_header))
                addState(intArrayOf(android.R.attr.state_focused), surface(this@MainActivity, R.color.pos_soft, R.color.pos_focus))
                addState(
                    intArrayOf(),
                    if (primary) surface(this@MainActivity, R.color.pos_action_fill)
                    else surface(this@MainActivity, R.color.pos_surface, R.color.pos_line)
                )
            }.let { shape ->
                InsetDrawable(
                    RippleDrawable(ColorStateList.valueOf(0x22111442), shape, null),
                    resources.getDimensionPixelSize(R.dimen.pos_sales_button_inset)
                )
            }
            stateListAnimator = null
            setPadding(dp(10), dp(4), dp(10), dp(4))
            setTextColor(getColorStateList(R.color.pos_button_text))
            setOnClickListener { click() }
        }

    /**
     * Selecting all on focus means typing replaces the existing value instead of adding to it.
     */
    private fun field(text: String, type: Int = InputType.TYPE_CLASS_TEXT) =
        EditText(this).apply {
            inputType = type
            setSingleLine()
            setText(text)
            setSelectAllOnFocus(true)
        }

    private fun scroll(parent: LinearLayout): LinearLayout {
        val content = column()
        flex(parent, ScrollView(this).apply { addView(content) })
        return content
    }

    private fun notice(text: String) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // A retry restored here is completed later by fiscalNetChecked.
        retryId = state?.getString("retryId")
        retryConfirmed = state?.getBoolean("retryConfirmed") == true
        // With no retry to finish, any FiscalNet check that is still running is cancelled.
        if (retryId == null) cancelFiscalCheck()
        // Only the cart value is restored as is; any other value, including a missing one, falls
        // back to the sales tab.
        tab = if (state?.getString("tab") == "Co\u0219") "Co\u0219" else "V\u00e2nzare"
        group = state?.getString("group") ?: ""
        favoritesOnly = state?.getBoolean("favoritesOnly") == true
        productGridState = state?.getParcelable("productGridState")
        pendingReceiptLine = state?.getLong("pendingReceiptLine") ?: 0L
        receiptOffset = state?.getInt("receiptOffset") ?: 0
        searchText = state?.getString("search") ?: ""
        root = column().apply { isFocusableInTouchMode = true }
        val screen = FrameLayout(this).apply {
            addView(root, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            receiptNotice = label("", 16, true).apply {
                gravity = Gravity.CENTER
                maxLines = 2
                ellipsize = TextUtils.TruncateAt.END
                background = surface(this@MainActivity, R.color.pos_header, R.color.pos_line)
                setTextColor(getColor(R.color.pos_on_header))
                setPadding(dp(12), dp(6), dp(12), dp(6))
                elevation = dp(3).toFloat()
                // A polite live region makes screen readers announce banner text changes without
                // interrupting.
                accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
                visibility = View.GONE
            }
            addView(
                receiptNotice,
                FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply {
                    setMargins(dp(50), dp(6), dp(50), 0)
                }
            )
            val horizontalPadding = resources.getDimensionPixelSize(R.dimen.pos_sales_gutter)
            // Pads the screen by the system bar insets plus the horizontal gutter on both sides.
            setOnApplyWindowInsetsListener { view, insets ->
                view.setPadding(
                    horizontalPadding + insets.systemWindowInsetLeft,
                    insets.systemWindowInsetTop,
                    horizontalPadding + insets.systemWindowInsetRight,
                    insets.systemWindowInsetBottom
                )
                // Returns an unconsumed copy so child views still receive the insets.
                WindowInsets(insets)
            }
        }
        setContentView(screen)
    }

    /**
     * Does nothing unless the search field exists and has focus. It hides the keyboard, then moves
     * focus to root so the field loses focus.
     */
    private fun dismissCatalogKeyboard() {
        val search = catalogSearch ?: return
        if (!search.hasFocus()) return
        getSystemService(InputMethodManager::class.java).hideSoftInputFromWindow(search.windowToken, 0)
        root.requestFocus()
    }

    /**
     * Clearing searchText and the field makes the text watcher refilter, so the full catalog is
     * visible after a scan. The callback value is the new line id, stored so the receipt scrolls
     * to that line.
     */
    private fun addScannedProduct(product: Product) {
        dismissCatalogKeyboard()
        searchText = ""
        catalogSearch?.setText("")
        CatalogSale.add(this, product) {
            pendingReceiptLine = it
            refreshCart()
        }
    }

    override fun onResume() {
        super.onResume()
        // While the license blocks access, neither the scanner nor the card window is started.
        if (!licenseSession.access.allowed) return
        // Finishes a start that onStart could not do because the license was not yet allowed.
        if (salesStartPending) startSalesScreen()
        scanner.start()
        pos.cardWindow.resume(this)
    }

    override fun onPause() {
        // Stops the card window and scanner in reverse order of onResume, before the base pause.
        pos.cardWindow.pause(this)
        scanner.stop()
        super.onPause()
    }

    /**
     * The lambda vetoes a code only when the search field has focus and the code matches no
     * product, so typing in the search box still reaches the field. Events scanner.key does not
     * take go through normal dispatch.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean = scanner.key(event) {
        currentFocus !== catalogSearch || store.scannedProduct(it) != null
    } || super.dispatchKeyEvent(event)

    /**
     * Copies live grid and receipt positions into fields. It runs before any rebuild or save so
     * the values are current.
     */
    private fun savePositions() {
        tiles?.let { productGridState = it.onSaveInstanceState() }
        receiptScroll?.let { receiptOffset = it.scrollY }
    }

    override fun onSaveInstanceState(state: Bundle) {
        super.onSaveInstanceState(state)
        state.putString("retryId", retryId)
        state.putBoolean("retryConfirmed", retryConfirmed)
        // Runs first so the bundle stores the current positions and not the ones from the last
        // redraw.
        savePositions()
        state.putString("tab", tab)
        state.putString("group", group)
        state.putBoolean("favoritesOnly", favoritesOnly)
        state.putString("search", searchText)
        state.putParcelable("productGridState", productGridState)
        state.putLong("pendingReceiptLine", pendingReceiptLine)
        state.putInt("receiptOffset", receiptOffset)
    }

    private fun showRetryWait() {
        // Guards against a second wait dialog when startSalesScreen runs again during a check.
        if (retryWait?.isShowing == true) return
        // Both the cancel button and dismissing by back end the pending retry.
        retryWait = PosAlertBuilder(this)
            .setMessage(R.string.msg_checking_fiscalnet)
            .setNegativeButton(android.R.string.cancel) { _, _ -> cancelPendingRetry() }
            .setOnCancelListener { cancelPendingRetry() }
            .show()
    }

    /**
     * It does not dismiss retryWait because it only runs from that dialog's own cancel paths.
     */
    private fun cancelPendingRetry() {
        cancelFiscalCheck()
        retryId = null
        retryConfirmed = false
        retryWait = null
    }

    /**
     * With no operator it opens login. Otherwise it redraws, then shows at most one prompt. A
     * running retry check brings back the wait dialog. Otherwise an unacknowledged dispatch error
     * is shown, and only when there is none does a pending card notice appear as a success banner.
     */
    private fun startSalesScreen() {
        salesStartPending = false
        if (pos.operator() == null) {
            login()
        } else {
            draw()
            if (checkingFiscalNet && retryId != null) showRetryWait()
            else if (!showDispatchError()) pos.consumeCardNotice()?.let { receiptListener(it, null) }
        }
    }

    override fun onStart() {
        super.onStart()
        // Registered here and removed in onStop, so PosApp only calls back while the activity is
        // visible.
        pos.catalogListeners.add(catalogChanged)
        pos.receiptListeners.add(receiptListener)
        pos.amefListeners.add(this::refreshCart)
        pos.reportZListeners.add(reportFinished)
        // Stays true if the license is not allowed yet, so onResume can start the screen later.
        salesStartPending = true
        if (licenseSession.access.allowed) startSalesScreen()
    }

    override fun onStop() {
        pos.catalogListeners.remove(catalogChanged)
        pos.receiptListeners.remove(receiptListener)
        pos.amefListeners.remove(this::refreshCart)
        pos.reportZListeners.remove(reportFinished)
        // Cancels the timer and hides the banner now, so an old receipt message is not shown when
        // the screen returns.
        receiptNotice.removeCallbacks(hideReceiptNotice)
        hideReceiptNotice.run()
        super.onStop()
    }

    /**
     * Returns true when a failure dialog is shown or already showing. It returns false during a
     * dispatch with no Z report running, and while finishing or destroyed. With expectedJob set,
     * only that job's failure is shown. failure.first is the job id and failure.second its
     * message, which falls back to the unconfirmed text when blank.
     */
    private fun showDispatchError(expectedJob: String? = null): Boolean {
        if ((pos.active != null && pos.reportZActive == null) || isFinishing || isDestroyed) {
            return false
        }
        if (fiscalErrorDialog?.isShowing == true) return true
        val failure = store.unacknowledgedDispatch() ?: return false
        if (expectedJob != null && expectedJob != failure.first) return false
        fiscalErrorDialog = showFiscalFailure(
            failure.second.ifBlank { getString(R.string.msg_unconfirmed) },
            failure.first.takeIf(store::needsReportZ),
            onLater = { store.deferDispatch(failure.first) },
            onRetry = { retryReceipt(failure.first) }
        ).also { dialog ->
            dialog.setOnDismissListener {
                // A newer dialog may already have replaced this one; only the matching dialog
                // clears the field.
                if (fiscalErrorDialog === dialog) fiscalErrorDialog = null
            }
        }
        return true
    }

    /**
     * Asks for confirmation unless it was already given, the job reuses the same card job, or the
     * receipt never started; the confirmed path calls back with true. Calls made while a check is
     * running are ignored. The id and flag are stored before startFiscalCheck so fiscalNetChecked
     * can find them.
     */
    private fun retryReceipt(id: String, operatorConfirmed: Boolean = false) {
        if (!operatorConfirmed && !store.usesSameCardJob(id) &&
            !store.receiptNotStarted(id)
        ) {
            confirmReceiptRetry(id) { retryReceipt(id, true) }
            return
        }
        if (checkingFiscalNet) return
        retryId = id
        retryConfirmed = operatorConfirmed
        showRetryWait()
        startFiscalCheck()
    }

    override fun fiscalNetChecked(message: Int?) {
        // With no retry pending, the callback is ignored.
        val id = retryId ?: return
        val confirmed = retryConfirmed
        // The retry state is cleared before acting, so a repeated callback cannot retry the same
        // receipt twice.
        retryId = null
        retryConfirmed = false
        retryWait?.dismiss()
        retryWait = null
        // A non-null message means the check failed. The failure dialog's retry keeps the
        // operator's earlier confirmation.
        if (message != null) {
            showFiscalFailure(
                getString(message),
                onLater = { store.deferDispatch(id) },
                onRetry = { retryReceipt(id, confirmed) }
            )
        } else {
            try {
                // Uses the saved port, defaulting to 65400, and the saved token, defaulting to
                // empty. The last argument is true when the operator confirmed or the store
                // reports the same card job.
                pos.retry(
                    id,
                    prefs.getInt("port", 65400),
                    prefs.getString("token", "").orEmpty(),
                    confirmed || store.usesSameCardJob(id)
                )
                draw()
            } catch (error: Exception) {
                // If pos.retry throws, the error dialog offers only deferring, with no retry.
                showFiscalFailure(
                    error.localizedMessage ?: getString(R.string.msg_unconfirmed),
                    onLater = { store.deferDispatch(id) }
                )
            }
        }
    }

    private fun login() {
        // The screen is cleared even when login is already open, so no sales UI remains behind the
        // login flow.
        root.removeAllViews()
        if (loginOpen || isFinishing) return
        loginOpen = true
        startActivityForResult(Intent(this, OperatorActivity::class.java), LOGIN)
    }

    /**
     * Defaults to true, matching the default in displaySettings.
     */
    private val receiptOnLeft get() = displayPrefs.getBoolean("receiptLeft", true)

    private fun draw() {
        // Must run before the references below are nulled, because it reads the live grid and
        // receipt scroll views.
        savePositions()
        receiptPane = null
        tiles = null
        phoneCatalog = null
        phoneCart = null
        receiptScroll = null
        checkoutShortcut = null
        catalogSearch = null
        updateCartBadge = null
        root.removeAllViews()
        // The cart tab exists only on narrow screens; on wide ones the receipt is always visible.
        if (wide && tab == "Co\u0219") tab = "V\u00e2nzare"
        if (Build.VERSION.SDK_INT >= 33) updateCartBackCallback()
        val cart = store.cart()
        if (wide) {
            val padding = resources.getDimensionPixelSize(R.dimen.pos_sales_split_inset)
            val body = row().apply {
                gravity = Gravity.TOP
                setPadding(0, padding, 0, padding)
            }
            flex(root, body)
            val receipt = column()
            val width = resources.configuration.screenWidthDp
            // At 900dp and wider the receipt takes 24% of the width, limited to 340..460dp; 1280dp
            // gives 307, raised to 340. Below 900dp it takes 35% with at least 244dp; 600dp gives
            // 210, raised to 244, and 800dp gives 280.
            val receiptWidth = when {
                width >= 900 -> (width * 0.24f).roundToInt().coerceIn(340, 460)
                else -> (width * 0.35f).roundToInt().coerceAtLeast(244)
            }
            val layoutParams = LinearLayout.LayoutParams(dp(receiptWidth), MATCH_PARENT).apply {
                // The 12dp margin is on the side facing the catalog.
                if (receiptOnLeft) marginEnd = dp(12) else marginStart = dp(12)
            }
            // The order of addView decides the side: the receipt is added before the catalog when
            // on the left, and after it (below) when on the right.
            if (receiptOnLeft) body.addView(receipt, layoutParams)
            val catalogPane = column().apply {
                // The catalog gets split padding only on its outer edge; the receipt margin
                // separates the inner edge.
                setPadding(
                    if (receiptOnLeft) 0 else padding,
                    0,
                    if (receiptOnLeft) padding else 0,
                    0
                )
            }
            body.addView(catalogPane, LinearLayout.LayoutParams(0, MATCH_PARENT, 1f))
            if (!receiptOnLeft) body.addView(receipt, layoutParams)
            catalog(catalogPane, cart); showReceipt(receipt, cart)
        } else if (tab == "Co\u0219") {
            showPhoneCart(cart)
        } else {
            // phoneCatalog is kept so returnToSale can show this page again instead of rebuilding
            // the catalog.
            phonePage().also { page -> phoneCatalog = page; catalog(page, cart) }
        }
    }

    /**
     * The left header slot holds the menu on the sales page and a spacer on the cart page. The
     * right slot holds quick actions on sales and a back button on the cart page. The page is
     * added to root with all remaining height.
     */
    private fun phonePage(): LinearLayout {
        val page = column()
        val header = row().apply {
            background = surface(this@MainActivity, R.color.pos_header)
            val padding = resources.getDimensionPixelSize(R.dimen.pos_header_vertical_padding)
            setPadding(dp(4), padding, dp(4), padding)
        }
        header.addView(
            if (tab == "Co\u0219") Space(this) else menuButton(),
            dp(48), dp(48)
        )
        flex(header, label(getString(R.string.ui_sales), 20, true).apply {
            gravity = Gravity.CENTER
            setTextColor(getColor(R.color.pos_on_header))
        })
        header.addView(
            if (tab == "V\u00e2nzare") quickActionsButton() else backToSalesButton(),
            dp(48), dp(48)
        )
        page.addView(header)
        return page.also { flex(root, it) }
    }

    private fun openPhoneCart() {
        // Positions are saved before switching, so the grid scroll is kept while the catalog page
        // is hidden.
        savePositions(); tab = "Co\u0219"
        root.clearFocus()
        getSystemService(InputMethodManager::class.java)
            .hideSoftInputFromWindow(root.windowToken, 0)
        // The catalog page is only hidden, not removed. The cart page is added after it, and
        // returnToSale reverses this cheaply.
        phoneCatalog?.visibility = View.GONE
        showPhoneCart(store.cart())
        if (Build.VERSION.SDK_INT >= 33) updateCartBackCallback()
    }

    private fun showPhoneCart(cart: List<Line>) {
        val page = phonePage().also { phoneCart = it }
        showReceipt(page, cart)
    }

    /**
     * Registers one callback on entering the cart tab and unregisters it on leaving. Without the
     * unregister, back would keep returning to sales instead of leaving the screen.
     */
    private fun updateCartBackCallback() {
        if (tab == "Co\u0219" && cartBackCallback == null) {
            OnBackInvokedCallback { returnToSale() }.let { callback ->
                onBackInvokedDispatcher.registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    callback
                )
                cartBackCallback = callback
            }
        } else if (tab != "Co\u0219")
            cartBackCallback?.let(onBackInvokedDispatcher::unregisterOnBackInvokedCallback)
                .also { cartBackCallback = null }
    }

    @Deprecated("Fallback for Android 12 and earlier")
    override fun onBackPressed() {
        // Covers versions below API 33, where updateCartBackCallback is never called.
        if (tab == "Co\u0219") returnToSale() else super.onBackPressed()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // An intent carrying this extra always brings the screen back to the sales page.
        if (intent.getBooleanExtra("fromOnlineImport", false)) returnToSale()
    }

    private fun returnToSale() {
        tab = "V\u00e2nzare"
        val page = phoneCatalog
        // If the cart was drawn directly by draw(), no catalog page exists, so a full redraw
        // builds one.
        if (page == null) {
            draw()
        } else {
            // The receipt scroll is saved before the cart page is discarded. Its references are
            // nulled so refreshCart stops updating views that are gone.
            receiptOffset = receiptScroll?.scrollY ?: 0
            phoneCart?.let(root::removeView)
            phoneCart = null
            receiptPane = null
            receiptScroll = null
            page.visibility = View.VISIBLE
            if (Build.VERSION.SDK_INT >= 33) updateCartBackCallback()
        }
    }

    private fun backToSalesButton() = iconButton(
        "\ue1b2",
        getString(R.string.ui_back_to_sales)
    ) { returnToSale() }

    /**
     * The empty click lambda given to button() is replaced by the listener below, which hands the
     * view to the action.
     */
    private fun iconButton(
        glyph: String,
        description: String,
        action: (View) -> Unit
    ): Button = button(glyph) {}.apply {
        typeface = icons
        textSize = 20f
        setPadding(0, 0, 0, 0)
        contentDescription = description
        setOnClickListener { action(it) }
    }

    override fun navigateFromMenu(destination: Int) {
        // Menu navigation is ignored with no operator logged in, for example after logout.
        if (pos.operator() == null) return
        // When the catalog is centrally managed, admin catalog sections, users, company and debug
        // are refused with a toast instead of opening.
        if (CatalogAuthority.managed(pos) &&
            (destination in AdminCatalogActivity.menuSections ||
                destination in listOf(R.string.ui_users, R.string.ui_company, R.string.ui_debug))) {
            notice("Administrarea este gestionat\u0103 din MicroPOSCloud. Catalogul salvat r\u0103m\u00e2ne disponibil offline.")
        } else when (destination) {
            R.string.ui_sales -> { tab = "V\u00e2nzare"; draw() }
            R.string.ui_reports -> open(ReportsActivity::class.java)
            R.string.ui_debug -> if (manager && store.demoBuild) {
                val dialog = PosAlertBuilder(this)
                    .setCustomTitle(editorHeader(getString(R.string.ui_debug)))
                    .setItems(arrayOf(getString(R.string.ui_load_sample_items))) { _, _ ->
                        store.addDemoProducts(); draw()
                    }
                    .setNegativeButton(R.string.ui_close, null)
                    .show()
                styleEditor(dialog)
            }
            R.string.amef_title -> open(AmefActivity::class.java)
            R.string.ui_issued_documents -> open(DocumentsActivity::class.java)
            R.string.ui_fiscalnet -> if (manager) settings()
            R.string.catalog_synchronizations -> if (manager && CatalogAuthority.managed(pos)) open(CatalogSyncActivity::class.java)
            R.string.online_catalog_title -> if (manager && !CatalogAuthority.managed(pos)) open(OnlineImportActivity::class.java)
            R.string.cloud_title -> if (manager) open(CloudActivity::class.java)
            R.string.scale_title -> if (manager) PeripheralSettings.showScale(this)
            R.string.terminal_title -> if (manager) PeripheralSettings.showTerminal(this)
            R.string.server_title -> if (manager) PeripheralSettings.server(this)
            R.string.ui_display -> if (manager) displaySettings()
            in AdminCatalogActivity.menuSections -> if (manager) {
                open(Intent(this, AdminCatalogActivity::class.java).putExtra("catalogSection", destination))
            }
            R.string.ui_local_backup -> if (manager) open(BackupActivity::class.java)
            R.string.update_title -> if (manager) open(AppUpdateActivity::class.java)
            R.string.support_title -> open(SupportActivity::class.java)
            R.string.ui_users, R.string.ui_company -> if (manager) {
                open(Intent(this, OperatorActivity::class.java)
                    .putExtra("section", if (destination == R.string.ui_company) "company" else "users"))
            }
            // Logging out resets the tab before login() clears the screen and opens the login
            // screen.
            R.string.ui_logout -> { pos.logout(); tab = "V\u00e2nzare"; login() }
        }
    }

    private fun open(screen: Class<out Activity>) = open(Intent(this, screen))
    /**
     * Every menu screen uses MENU_REQUEST, so its result reaches the matching branches in
     * onActivityResult.
     */
    private fun open(intent: Intent) = startActivityForResult(intent, MENU_REQUEST)

    private fun holdSale() {
        // The reference is optional; suspendCart receives it trimmed and possibly empty.
        val reference = field("").apply { hint = getString(R.string.ui_optional_reference); setSingleLine() }
        PosAlertBuilder(this).setTitle(getString(R.string.ui_hold_receipt))
            .setView(reference).setNegativeButton(getString(R.string.ui_cancel), null)
            .setPositiveButton(getString(R.string.ui_hold)) { _, _ ->
                suspendCart(reference.text.toString().trim())
            }.show()
    }

    /**
     * A held cart leaves an empty receipt, so the old scroll offset is dropped and the sales tab
     * is redrawn.
     */
    private fun suspendCart(reference: String) {
        store.hold(reference)
        receiptOffset = 0
        receiptScroll = null
        tab = "V\u00e2nzare"
        draw()
        notice(getString(R.string.ui_receipt_saved_in_history))
    }

    private fun quickActionsButton() = button("\u22ee") {}.apply {
        textSize = 24f
        setPadding(0, 0, 0, 0)
        contentDescription = getString(R.string.ui_quick_actions)
        // The cart is read on each click so the menu's enabled states match the cart at that
        // moment.
        setOnClickListener { quickActions(it, store.cart()) }
    }

    /**
     * String resource ids serve as both menu item ids and titles. Hold and cancel are disabled for
     * an empty cart. Adding and editing products appear only for managers on an unmanaged catalog,
     * and editing is disabled with no products. Unknown ids return false so the menu does not
     * treat them as handled.
     */
    private fun quickActions(anchor: View, cart: List<Line>) {
        PopupMenu(this, anchor).apply {
            menu.add(0, R.string.ui_hold_receipt, 0, R.string.ui_hold_receipt)
                .isEnabled = cart.isNotEmpty()
            menu.add(0, R.string.ui_held_receipts, 0, R.string.ui_held_receipts)
            menu.add(0, R.string.ui_review_receipts, 0, R.string.ui_review_receipts)
            menu.add(0, R.string.ui_cancel_the_current_receipt, 0, R.string.ui_cancel_the_current_receipt)
                .isEnabled = cart.isNotEmpty()
            if (manager && !CatalogAuthority.managed(pos)) menu.add(0, R.string.ui_add_product, 0, R.string.ui_add_product)
            if (manager && !CatalogAuthority.managed(pos)) menu.add(0, R.string.ui_edit_product, 0, R.string.ui_edit_product)
                .isEnabled = store.products().isNotEmpty()
            setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    R.string.ui_hold_receipt -> holdSale()
                    R.string.ui_held_receipts -> open(
                        Intent(this@MainActivity, DocumentsActivity::class.java)
                            .putExtra("showHeld", true)
                    )
                    R.string.ui_review_receipts -> open(
                        Intent(this@MainActivity, DocumentsActivity::class.java)
                            .putExtra("showReview", true)
                    )
                    R.string.ui_cancel_the_current_receipt -> PosAlertBuilder(this@MainActivity)
                        .setTitle(getString(R.string.ui_cancel_the_current_receipt_2))
                        .setNegativeButton(getString(R.string.ui_keep), null)
                        .setPositiveButton(getString(R.string.ui_cancel_receipt)) { _, _ ->
                            store.cancelCart(); refreshCart()
                        }.show()
                    R.string.ui_add_product -> productForm(null)
                    // The product list is read once, so the index the dialog returns points into
                    // the same list shown.
                    R.string.ui_edit_product -> store.products().let { products ->
                        PosAlertBuilder(this@MainActivity)
                            .setTitle(getString(R.string.ui_choose_a_product))
                            .setItems(products.map { it.name }.toTypedArray()) { _, i ->
                                productForm(products[i])
                            }.show()
                    }
                    else -> return@setOnMenuItemClickListener false
                }
                true
            }
        }.show()
    }

    private fun salesCheckoutButton(cart: List<Line>) = button(
        "",
        primary = true,
        click = this::openCheckout
    ).apply {
        minHeight = resources.getDimensionPixelSize(R.dimen.pos_checkout_action_height)
        textSize = 22f
        setTypeface(typeface, Typeface.BOLD)
        setTextColor(getColorStateList(R.color.pos_checkout_button_text))
        // Sets the initial text, enabled state and progress icon from the current cart.
        updateSalesCheckout(this, cart)
    }

    /**
     * The button is enabled only for a non-empty cart with no active dispatch. The text follows a
     * priority order: app update, receipt being issued, dispatch in progress, then checkout with
     * or without the net total. The progress icon is added only when issuing starts and removed
     * only when it stops, so the attach listener is never added twice.
     */
    private fun updateSalesCheckout(button: Button, cart: List<Line>, showTotal: Boolean = true) {
        val issuingReceipt = pos.issuingReceipt
        button.isEnabled = cart.isNotEmpty() && pos.active == null
        button.text = when {
            pos.updatingApp -> getString(R.string.update_installing)
            issuingReceipt -> getString(R.string.msg_issuing_receipt)
            pos.active != null -> getString(R.string.ui_sending_to_fiscalnet)
            showTotal -> getString(R.string.ui_checkout_2) + " " +
                money(net(store.currentOptions(), cart))
            else -> getString(R.string.ui_checkout)
        }
        val current = button.compoundDrawablesRelative[0] as? Animatable
        when {
            issuingReceipt && current == null -> {
                val icon = PosStatusIcon.printer(button.context)
                button.compoundDrawablePadding = dp(6)
                button.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null)
                // The attach listener restarts the animation when the button is reattached after a
                // rebuild, and stops it on detach.
                button.addOnAttachStateChangeListener(progressAttachment)
                if (button.isAttachedToWindow) icon.start()
            }
            !issuingReceipt && current != null -> {
                current.stop()
                button.removeOnAttachStateChangeListener(progressAttachment)
                button.setCompoundDrawablesRelative(null, null, null, null)
                button.compoundDrawablePadding = 0
            }
        }
    }

    /**
     * Both animation resources are 0, so the checkout screen opens without a transition.
     */
    fun openCheckout() = startActivityForResult(
        Intent(this, CheckoutActivity::class.java),
        CHECKOUT,
        ActivityOptions.makeCustomAnimation(this, 0, 0).toBundle()
    )

    /**
     * Updates the existing views in place instead of calling draw(). Only the receipt body is
     * rebuilt, with its scroll offset saved first.
     */
    fun refreshCart() {
        CloudCatalogSync.idle(pos)
        val cart = store.cart()
        tiles?.update(cart)
        checkoutShortcut?.let { updateSalesCheckout(it, cart) }
        updateCartBadge?.invoke(cart)
        receiptPane?.let {
            receiptOffset = receiptScroll?.scrollY ?: 0
            it.removeAllViews()
            basket(it, cart)
        }
    }

    private fun catalog(parent: LinearLayout, cart: List<Line>) {
        val catalog = CatalogStore(store)
        val products = catalog.visibleProducts()
        val search = row()
        // On wide screens the menu goes in the search row only when the receipt is on the right;
        // otherwise the receipt title holds it.
        if (wide && !receiptOnLeft) search.addView(
            menuButton(), dp(48), dp(48)
        )
        val searchBox = row().apply {
            background = surface(this@MainActivity, R.color.pos_surface, R.color.pos_line)
            setPadding(dp(10), 0, dp(4), 0)
            addView(TextView(this@MainActivity).apply {
                typeface = icons
                text = "\ue155"
                textSize = 21f
                setTextColor(getColor(R.color.pos_muted))
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            })
        }
        val searchField = field(searchText).apply {
            hint = getString(R.string.ui_name_or_code)
            textSize = 16f
            setTextColor(getColor(R.color.pos_ink))
            setHintTextColor(getColor(R.color.pos_muted))
            background = null
            setPadding(dp(8), dp(4), 0, dp(4))
            // Disables personalized learning for search input and shows a search action on the
            // keyboard.
            imeOptions = EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING or EditorInfo.IME_ACTION_SEARCH
            if (Build.VERSION.SDK_INT >= 26) importantForAutofill =
                View.IMPORTANT_FOR_AUTOFILL_NO
            setSelection(text.length)
        }.also { searchField ->
            searchField.setOnEditorActionListener { _, actionId, event ->
                val keyboardSubmit = event?.keyCode == KeyEvent.KEYCODE_ENTER ||
                    event?.keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
                val shouldClose = actionId == EditorInfo.IME_ACTION_DONE ||
                    actionId == EditorInfo.IME_ACTION_SEARCH || keyboardSubmit
                if (!shouldClose) return@setOnEditorActionListener false
                if (event == null || event.action == KeyEvent.ACTION_DOWN) {
                    val code = searchField.text.toString().trim().takeIf(String::isNotEmpty)
                    val product = code?.let(store::scannedProduct)
                    if (product != null) addScannedProduct(product) else dismissCatalogKeyboard()
                }
                true
            }.also { catalogSearch = searchField }
        }
        flex(searchBox, searchField)
        val clear = iconButton("\ue1b2", getString(R.string.ui_clear_search)) {}.apply {
            visibility = if (searchText.isEmpty()) View.GONE else View.VISIBLE
            // Clearing the text fires the text watcher, which hides this button and refilters.
            setOnClickListener { searchField.setText("") }
        }
        searchBox.addView(clear, dp(48), dp(48))
        search.addView(searchBox, LinearLayout.LayoutParams(0, dp(52), 1f))
        val categoryPicker = iconButton(
            "",
            "Selecteaz\u0103 categoria"
        ) {}.also { picker ->
            picker.foreground = CategoryPickerIcon(getColor(R.color.pos_ink), dp(24))
            picker.foregroundGravity = Gravity.CENTER
        }
        search.addView(categoryPicker, dp(60), dp(52))
        // On narrow screens quick actions sit in the page header, so the search row gets them only
        // when wide.
        if (wide) search.addView(quickActionsButton(), dp(52), dp(52))
        parent.addView(search)

        val categories = catalog.categories()
        // Groups are the non-empty categories of visible products plus the direct parents of those
        // categories, one level up. A product in Cola whose category's parent is Drinks yields
        // both names.
        val categoryNames = products.map(Product::category)
            .filter { it.isNotEmpty() }.toSet()
        val parentIds = categories.filter { it.name in categoryNames }.map { it.parent }.toSet()
        val parentCategories = categories.filter { it.id in parentIds }.map { it.name }
        val existingGroups = (categoryNames + parentCategories).sorted()
        if (group !in existingGroups) group = ""
        val favorites = catalog.favorites(); if (favorites.isEmpty()) favoritesOnly = false
        // With All hidden and nothing selected, the first group is chosen, or favorites when there
        // are no groups.
        val showAll = displayPrefs.getBoolean("all", true)
        val showCategories = displayPrefs.getBoolean("categories", true)
        if (existingGroups.isEmpty() && favorites.isEmpty()) {
            group = ""
            favoritesOnly = false
        } else if (!showAll && group.isEmpty() && !favoritesOnly) {
            group = existingGroups.firstOrNull().orEmpty()
            favoritesOnly = group.isEmpty() && favorites.isNotEmpty()
        }
        // Product codes are loaded only when a query fails to match a product name.
        val allCodes = lazy { catalog.codes() }
        // The selected group plus all of its subcategories, by name.
        fun descendants(): Set<String> {
            if (group.isEmpty()) return emptySet()
            val result = mutableSetOf(group)
            while (true) {
                val size = result.size
                result += categories.filter { category -> category.name in result }
                    .map(CatalogCategory::id).toSet().let { ids ->
                        categories.filter { it.parent in ids }.map(CatalogCategory::name)
                    }
                if (result.size == size) break
            }
            return result
        }
        // Recomputed whenever a chip or the picker changes the group.
        var included = descendants()
        // The first callback adds the product. The second looks at the product's top-level cart
        // lines: none adds a line, one edits it, and several ask which line to edit.
        val grid = ProductGrid(
            this,
            products,
            cart,
            {
                dismissCatalogKeyboard()
                CatalogSale.add(this, it) { line ->
                    pendingReceiptLine = line
                    // With the clearSearch option on, clearing the field after an add makes the
                    // watcher show the whole catalog again.
                    if (displayPrefs.getBoolean("clearSearch", false) && searchField.text.isNotEmpty()) {
                        searchField.setText("")
                    }
                    refreshCart()
                }
            },
            {
                dismissCatalogKeyboard()
                // Lines with a non-zero parent are components of another line and are skipped.
                val lines = store.cart().filter { line -> line.product.id == it.id && line.product.parent == 0L }
                when (lines.size) {
                    0 -> CatalogSale.add(this, it) { line ->
                        pendingReceiptLine = line
                        refreshCart()
                    }
                    1 -> CatalogSale.edit(this, lines.single(), this::refreshCart)
                    else -> PosAlertBuilder(this)
                        .setTitle(it.name)
                        .setItems(lines.map { line ->
                            "${line.quantityText()} ${line.product.unit} \u00b7 ${money(line.amount())}"
                        }.toTypedArray()) { _, index ->
                            CatalogSale.edit(this, lines[index], this::refreshCart)
                        }
                        .show()
                }
            }
        )
        tiles = grid
        val noResults = label("", 16).apply { gravity = Gravity.CENTER }
        // Applies the favorites filter, then the category and its subcategories, then a
        // case-insensitive name match, falling back to any product code containing the query. With
        // no filter set, the full list is used as is. The empty message differs when the catalog
        // itself has no products.
        fun filter() {
            val query = searchText.trim()
            val available = if (!favoritesOnly && group.isEmpty() && query.isEmpty()) {
                products
            } else {
                products.filter { product ->
                    when {
                        favoritesOnly && product.id !in favorites -> false
                        group.isNotEmpty() && product.category !in included -> false
                        query.isNotEmpty() && !product.name.contains(query, true) ->
                            allCodes.value[product.id].orEmpty().any { it.contains(query, true) }
                        else -> true
                    }
                }
            }
            grid.showProducts(available)
            noResults.visibility = if (available.isEmpty()) View.VISIBLE else View.GONE
            noResults.text = if (products.isEmpty()) {
                getString(R.string.ui_add_your_first_product_using_quick_actions)
            } else {
                getString(R.string.ui_no_products_found)
            }
        }
        val gridStack = FrameLayout(this).apply {
            addView(grid)
            addView(noResults)
        }
        // Maps each group key to its chip: null for favorites, empty for All, otherwise the
        // category name.
        val chips = mutableMapOf<String?, Button>()
        val userGroups = buildList {
            if (showAll) add("")
            if (favorites.isNotEmpty()) add(null)
            addAll(existingGroups)
        }
        categoryPicker.isEnabled = userGroups.isNotEmpty()
        categoryPicker.setOnClickListener {
            dismissCatalogKeyboard()
            val choices = userGroups.map { name ->
                CategoryChoice(
                    name,
                    when (name) {
                        null -> getString(R.string.ui_favorites_filter)
                        "" -> getString(R.string.ui_all)
                        else -> name
                    }
                )
            }
            showCategoryPicker(choices, if (favoritesOnly) null else group) { name ->
                val chip = chips[name]
                if (chip != null) {
                    chip.performClick()
                } else {
                    favoritesOnly = name == null
                    group = name ?: ""
                    included = descendants()
                    filter()
                    if (grid.count > 0) grid.setSelection(0)
                }
            }
        }
        // The chip strip exists only when categories are enabled in display settings and there is
        // a group or favorite to show.
        if (showCategories && (existingGroups.isNotEmpty() || favorites.isNotEmpty())) {
            val scroll = HorizontalScrollView(this).apply {
                isHorizontalScrollBarEnabled = false
            }
            val strip = row()
            var selected: Button? = null
            val groups = buildList {
                if (showAll) add("")
                if (favorites.isNotEmpty()) add(null)
                addAll(existingGroups)
            }
            for (groupName in groups) {
                val chip = button(
                    when (groupName) {
                        null -> getString(R.string.ui_favorites_filter)
                        "" -> getString(R.string.ui_all)
                        else -> groupName
                    },
                    false
                ) {}.also { chips[groupName] = it }.apply {
                    setOnClickListener {
                        // Clicking the selected chip again does nothing. Otherwise the highlight
                        // moves, the filter changes, the grid jumps to the top and the chip
                        // scrolls into view with an 8dp margin.
                        if (this !== selected) {
                            selected?.let { previous ->
                                previous.isSelected = false
                                previous.setTextColor(getColorStateList(R.color.pos_button_text))
                            }
                            selected = this
                            isSelected = true
                            setTextColor(getColor(R.color.pos_on_header))
                            favoritesOnly = groupName == null
                            group = groupName ?: ""
                            included = descendants()
                            filter()
                            if (grid.count > 0) grid.setSelection(0)
                            scroll.post { scroll.smoothScrollTo(left - dp(8), 0) }
                        }
                    }
                    minHeight = dp(51)
                    // The initial highlight follows the restored state: the favorites chip when
                    // favoritesOnly is set, otherwise the chip whose name equals group.
                    isSelected = if (favoritesOnly) groupName == null else groupName == group
                    if (isSelected) {
                        setTextColor(getColor(R.color.pos_on_header))
                        selected = this
                    }
                }
                strip.addView(chip)
            }
            scroll.addView(strip)
            parent.addView(scroll)
            // Posted so the strip has been laid out and chip.left holds its real position.
            selected?.let { chip ->
                scroll.post { scroll.scrollTo(chip.left - dp(8), 0) }
            }
        }
        // The grid is filled before restoring its saved state, so the restore applies to the same
        // list. It is skipped when the grid is empty.
        filter()
        flex(parent, gridStack)
        if (grid.count > 0) productGridState?.let(grid::onRestoreInstanceState)
        // Added after the field got its initial text, so building the catalog does not fire a
        // refilter.
        searchField.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(source: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(source: CharSequence?, start: Int, before: Int, count: Int) {
                searchText = source.toString()
                clear.visibility = if (searchText.isEmpty()) View.GONE else View.VISIBLE
                filter()
                if (grid.count > 0) grid.setSelection(0)
            }
            override fun afterTextChanged(value: Editable?) = Unit
        })
        // The narrow catalog gets a bottom row: checkout takes the remaining width, next to a
        // square receipt button with a quantity badge.
        if (!wide) {
            val catalogActions = row()
            val actionHeight = resources.getDimensionPixelSize(R.dimen.pos_checkout_action_height)
            val checkout = salesCheckoutButton(cart)
            checkoutShortcut = checkout
            flex(catalogActions, checkout)
            val receiptDescription = getString(R.string.ui_current_receipt)
            val receiptButton = iconButton("\ue160", receiptDescription) { openPhoneCart() }
            val badge = QuantityBadge(this)
            // Insets the receipt button's background 4dp at the top and end, inside its frame.
            receiptButton.background = InsetDrawable(receiptButton.background, 0, dp(4), dp(4), 0)
            val receiptSideWidth = actionHeight
            val receiptSide = FrameLayout(this).apply {
                addView(receiptButton, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
                addView(badge, badge.cornerLayoutParams())
            }
            catalogActions.addView(receiptSide, LinearLayout.LayoutParams(
                receiptSideWidth, actionHeight
            ).apply { marginStart = dp(4) })
            // The badge shows the sum of each line's milli value. The frame widens to fit the
            // badge text plus its padding and 8dp, but never below the action height. For example,
            // a 150 px height with a 102 px badge need stays 150.
            val showCartBadge = { source: List<Line> ->
                val quantity = source.sumOf { it.milli.toLong() }
                badge.showCount(quantity)
                val width = maxOf(
                    receiptSideWidth,
                    ceil(badge.paint.measureText(badge.text.toString())).toInt() +
                        badge.paddingLeft + badge.paddingRight + dp(8)
                )
                if (receiptSide.layoutParams.width != width) {
                    // The layout params are assigned again so the frame lays out with the new
                    // width.
                    receiptSide.layoutParams = receiptSide.layoutParams.apply {
                        this.width = width
                    }
                }
                receiptButton.contentDescription = if (quantity > 0) {
                    "$receiptDescription, ${badge.text}"
                } else {
                    receiptDescription
                }
                receiptButton.setPadding(0, if (quantity > 0) dp(8) else 0, 0, 0)
            }
            // Stored so refreshCart can update the badge without rebuilding the catalog.
            updateCartBadge = showCartBadge
            showCartBadge(cart)
            parent.addView(catalogActions)
        }
    }

    /**
     * On wide screens the receipt is a framed card with its own checkout below a growing body.
     * receiptPane is only the body, so refreshCart rebuilds the lines while keeping the checkout
     * button.
     */
    private fun showReceipt(parent: LinearLayout, cart: List<Line>) {
        val receipt = column()
        if (wide) {
            receipt.background = surface(this, R.color.pos_surface, R.color.pos_line)
            val horizontal = resources.getDimensionPixelSize(R.dimen.pos_sales_gutter)
            val vertical = resources.getDimensionPixelSize(R.dimen.pos_receipt_vertical_inset)
            receipt.setPadding(horizontal, vertical, horizontal, vertical)
        }
        flex(parent, receipt)
        val body = if (wide) column().also { flex(receipt, it) } else receipt
        receiptPane = body
        basket(body, cart)
        if (wide) {
            val checkout = salesCheckoutButton(cart)
            receipt.addView(checkout)
            checkoutShortcut = checkout
        }
    }

    private fun divider(parent: LinearLayout) =
        parent.addView(View(this).apply { setBackgroundColor(getColor(R.color.pos_line)) }, MATCH_PARENT, dp(1))

    private fun receiptLabel(value: String, size: Int, bold: Boolean = false) =
        label(value, size, bold).also { it.setPadding(dp(4), 0, dp(4), 0) }

    /**
     * Adds minus and plus buttons. Minus is blocked for one double-tap timeout after a decrease
     * finishes. Plus marks the product's line so the receipt scrolls to it.
     */
    private fun addQuantityButtons(controls: LinearLayout, item: Line) {
        val product = item.product
        listOf("\u2212" to -1, "+" to 1).forEach { (text, direction) ->
            controls.addView(
                button(text, false) {
                    if (direction < 0 && SystemClock.uptimeMillis() < nextDecreaseAt) return@button
                    CatalogSale.adjust(this, item, direction) {
                        if (direction < 0) {
                            nextDecreaseAt =
                                SystemClock.uptimeMillis() + ViewConfiguration.getDoubleTapTimeout()
                        }
                        if (direction > 0) pendingReceiptLine = product.lineId
                        refreshCart()
                    }
                }.apply {
                    contentDescription = getString(if (direction < 0) R.string.ui_decrease else R.string.ui_add) +
                        " " + product.name
                }, dp(48), WRAP_CONTENT
            )
        }
    }

    /**
     * Component lines are indented and shown smaller. They get no edit tap, selection caption,
     * discount or quantity buttons; only top-level lines do.
     */
    private fun compactReceiptItem(item: Line): View {
        val product = item.product
        val component = product.parent != 0L
        return row().apply {
            setPadding(if (component) dp(14) else 0, dp(2), 0, dp(2))
            val details = column()
            val nameAmountRow = row().apply {
                addView(receiptLabel(product.name, if (component) 14 else 16, !component), LinearLayout.LayoutParams(
                    0, WRAP_CONTENT, 1f
                ))
                addView(receiptLabel(money(item.amount()), 15, true))
            }
            details.addView(nameAmountRow)
            details.addView(receiptLabel(
                "${item.quantityText()} ${product.unit} \u00d7 ${money(product.price)}", 14, false
            ))
            addView(details, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            if (!component) {
                details.apply {
                    minimumHeight = dp(48); gravity = Gravity.CENTER_VERTICAL
                    isFocusable = true
                    setOnClickListener { CatalogSale.edit(this@MainActivity, item, this@MainActivity::refreshCart) }
                }
                item.selectionCaption().takeIf(String::isNotEmpty)?.let {
                    details.addView(receiptLabel(it, 14, false))
                }
                // The discount row shows the difference between gross and net amount as a negative
                // figure.
                if (item.discount.value > 0) {
                    details.addView(receiptLabel(
                        "${item.discount.caption(this@MainActivity::getString)}  \u2212${money(item.gross() - item.amount())}",
                        14, false
                    ))
                }
                addQuantityButtons(this, item)
            }
        }
    }

    /**
     * Tablet row: tapping the header or the quantity summary button edits the line. Component
     * lines show only their summary, indented.
     */
    private fun tabletReceiptItem(item: Line): View {
        val product = item.product
        val component = product.parent != 0L
        return column().apply {
            val header = row().apply {
                if (component) setPadding(dp(14), 0, 0, 0)
                addView(label(product.name, if (component) 14 else 16, !component), LinearLayout.LayoutParams(
                    0, WRAP_CONTENT, 1f
                ))
                addView(label(money(item.amount()), 15, true))
            }
            addView(header)
            val summary = "${item.quantityText()} ${product.unit} \u00d7 ${money(product.price)}"
            if (component) {
                addView(label(summary, 14, false).also {
                    it.setPadding(dp(18), 0, 0, dp(4))
                })
            } else {
                header.setOnClickListener { CatalogSale.edit(this@MainActivity, item, this@MainActivity::refreshCart) }
                item.selectionCaption().takeIf(String::isNotEmpty)?.let {
                    addView(label(it, 14, false))
                }
                addView(row().apply {
                    flex(
                        this,
                        button(summary, false) {
                            CatalogSale.edit(this@MainActivity, item, this@MainActivity::refreshCart)
                        }
                    )
                    addQuantityButtons(this, item)
                })
                if (item.discount.value > 0) addView(label(
                    "${item.discount.caption(this@MainActivity::getString)}  \u2212${money(item.gross() - item.amount())}",
                    14, false
                ))
            }
        }
    }

    /**
     * Builds the title with the line count, the net total, and a scrolling list of lines. Narrow
     * screens also get hold, checkout and back actions. The count is the number of lines, not the
     * quantity.
     */
    private fun basket(parent: LinearLayout, cart: List<Line>) {
        val title = row()
        if (wide) {
            val padding = resources.getDimensionPixelSize(R.dimen.pos_header_vertical_padding)
            title.setPadding(0, padding, 0, padding)
            title.minimumHeight = dp(48) + padding * 2
        }
        if (wide && receiptOnLeft) {
            title.addView(menuButton(), dp(48), dp(48))
        }
        flex(title, label(getString(R.string.ui_current_receipt), 21, true))
        val unitLabel = if (cart.size == 1) {
            getString(R.string.ui_1_item)
        } else {
            getString(R.string.ui_1_d_items, cart.size)
        }
        title.addView(label(unitLabel, 14))
        parent.addView(title)
        parent.addView(row().apply {
            background = surface(this@MainActivity, R.color.pos_soft)
            setPadding(dp(8), dp(4), dp(8), dp(4))
            addView(label(getString(R.string.ui_total), 17, true), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            addView(label(money(net(store.currentOptions(), cart)), 23, true))
        })
        ScrollView(this).also { scroll ->
            receiptScroll = scroll
            flex(parent, scroll)
            val rows = column().also(scroll::addView)
            if (cart.isEmpty()) {
                rows.addView(label(getString(R.string.ui_choose_a_product_to_add_to_the_receipt)))
            }
            val scrollTarget = pendingReceiptLine
            var targetView: View? = null
            cart.forEach { item ->
                val view = if (wide) tabletReceiptItem(item) else compactReceiptItem(item)
                // Remembers the row of the pending line so it can be highlighted and scrolled into
                // view.
                if (item.product.lineId == scrollTarget) targetView = view
                rows.addView(view)
            }
            val savedOffset = receiptOffset
            val animatedRow = targetView
            // The flash runs only when the animations display option is on and the system animator
            // duration scale is above zero.
            if (animatedRow != null &&
                displayPrefs.getBoolean("animations", false) &&
                Settings.Global.getFloat(
                    contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f
                ) > 0f
            ) {
                animatedRow.alpha = 0.72f
                animatedRow.animate().alpha(1f).setDuration(140L).start()
            }
            // Bring the changed line into view, otherwise restore the previous offset.
            if (scrollTarget != 0L || savedOffset > 0) rows.post {
                // Skips stale posts after the receipt was rebuilt or a newer line became pending.
                if (receiptScroll !== scroll || scrollTarget != pendingReceiptLine) return@post
                val target = when {
                    animatedRow == null -> savedOffset
                    animatedRow.top < savedOffset || animatedRow.height >= scroll.height -> animatedRow.top
                    animatedRow.bottom > savedOffset + scroll.height -> animatedRow.bottom - scroll.height
                    else -> savedOffset
                }
                scroll.scrollTo(0, target)
                pendingReceiptLine = 0
            }
        }
        // On wide screens showReceipt adds the checkout; the actions below are only for the phone
        // cart page.
        if (wide) return
        divider(parent)
        val receiptActionText = resources.getDimension(R.dimen.pos_receipt_action_text)
        val hold = button(getString(R.string.ui_hold_receipt), primary = false) { holdSale() }
        hold.setTextSize(TypedValue.COMPLEX_UNIT_PX, receiptActionText)
        hold.setTypeface(hold.typeface, Typeface.BOLD)
        hold.isEnabled = cart.isNotEmpty()
        parent.addView(hold)
        val checkout = row().apply {
            val actionHeight = resources.getDimensionPixelSize(R.dimen.pos_checkout_action_height)
            // The total is already shown above the list, so this checkout button leaves it out.
            flex(this, button("", primary = true, click = this@MainActivity::openCheckout).apply {
                setTextSize(TypedValue.COMPLEX_UNIT_PX, receiptActionText)
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(getColorStateList(R.color.pos_checkout_button_text))
                minHeight = actionHeight
                updateSalesCheckout(this, cart, showTotal = false)
            })
            addView(backToSalesButton(), LinearLayout.LayoutParams(actionHeight, actionHeight).apply {
                marginStart = dp(4)
            })
        }
        parent.addView(checkout)
    }

    @Deprecated("Uses the platform Activity result API")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The first matching branch wins. Menu or checkout screens returning RESULT_FIRST_USER
        // forward a menu destination, where 0 matches no entry. A result of 61 from a menu screen
        // opens the cart tab. A result of 62 retries the returned receipt only when nothing is
        // being dispatched and the store still has its dispatch.
        when {
            (requestCode == MENU_REQUEST || requestCode == CHECKOUT) && resultCode == RESULT_FIRST_USER -> {
                navigateFromMenu(data?.getIntExtra("menuDestination", 0) ?: 0)
            }
            requestCode == MENU_REQUEST && pos.operator() != null && resultCode == 61 -> {
                tab = "Co\u0219"
                draw()
            }
            requestCode == MENU_REQUEST && pos.operator() != null && resultCode == 62 -> {
                val id = data?.getStringExtra("receiptId") ?:
                    return
                val confirmed = data?.getBooleanExtra("notIssuedConfirmed", false) == true
                if (pos.active == null && store.hasDispatch(id)) retryReceipt(id, confirmed)
            }
            requestCode == LOGIN -> {
                loginOpen = false
                // Cancelling login or returning without an operator closes the sales screen.
                if (resultCode != RESULT_OK || pos.operator() == null) finish()
                else {
                    draw()
                    val newManager = data?.getBooleanExtra("newManager", false)
                    // A newly created manager with an empty catalog is taken straight to catalog
                    // administration.
                    if (newManager == true && manager && store.products().isEmpty()) {
                        open(AdminCatalogActivity::class.java)
                    }
                }
            }
            requestCode == CHECKOUT && resultCode == RESULT_OK -> {
                tab = "V\u00e2nzare"
                draw()
            }
        }
    }

    /**
     * Builds a dialog of labeled fields topped by a license expiry line, which license notices
     * keep current while the dialog is open. The save listener is set in onShow so the dialog
     * stays open when save returns false. On success it closes and redraws.
     */
    private fun form(title: String, fields: List<Pair<String, EditText>>, save: () -> Boolean) {
        val content = column().apply { setPadding(dp(20), dp(8), dp(20), dp(8)) }
        val expiry = label("", 15, true)
        content.addView(expiry)
        fun updateExpiry() {
            val access = licenseSession.access
            expiry.visibility = if (access.allowed) View.VISIBLE else View.GONE
            if (access.simulatorId != null) {
                expiry.setText(R.string.access_simulator)
            } else if (access.allowed) {
                expiry.text = getString(
                    R.string.access_until,
                    DateFormat.getDateFormat(this).format(Date(access.expiresAt))
                )
            }
        }
        updateExpiry()
        for ((name, input) in fields) {
            // Generated ids let labelFor tie each label to its field for accessibility.
            input.id = View.generateViewId()
            input.catalogField()
            content.addView(label(name, 14).apply { labelFor = input.id })
            content.addView(input)
        }
        val dialog = PosAlertBuilder(this)
            .setCustomTitle(editorHeader(title))
            .setView(ScrollView(this).apply { addView(content) })
            .setNegativeButton(getString(R.string.ui_cancel), null)
            .setPositiveButton(getString(R.string.ui_save), null)
            .create()
        licenseSession.notices.add(::updateExpiry)
        dialog.setOnDismissListener { licenseSession.notices.remove(::updateExpiry) }
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                if (save()) {
                    dialog.dismiss()
                    draw()
                }
            }
        }
        dialog.show()
        styleEditor(dialog)
    }

    /**
     * Shows the error on the field, focuses it, and returns false so the form stays open.
     */
    private fun invalid(field: EditText, message: String): Boolean {
        field.error = message
        field.requestFocus()
        return false
    }

    /**
     * Opens the product editor with the product id, or -1 when adding a new product.
     */
    private fun productForm(product: Product?) {
        if (CatalogAuthority.managed(pos)) {
            notice("Administrarea este gestionat\u0103 din MicroPOSCloud. Catalogul salvat r\u0103m\u00e2ne disponibil offline.")
        } else if (manager) {
            open(Intent(this, AdminCatalogActivity::class.java)
                .putExtra("productId", product?.id ?: -1L))
        }
    }

    /**
     * Shows theme, language, product layout and display toggles. The toggle defaults must match
     * the ones the screen reads. Saving writes all values at once. It recreates the activity when
     * the language or theme changed; otherwise it only redraws.
     */
    private fun displaySettings() {
        val content = column().apply { setPadding(dp(16), dp(8), dp(16), dp(8)) }
        val currentTheme = PosLanguage.dark(this)
        val themeChoice = Spinner(this).apply {
            contentDescription = getString(R.string.ui_theme)
            minimumHeight = dp(48)
            adapter = ArrayAdapter(
                this@MainActivity,
                android.R.layout.simple_spinner_dropdown_item,
                listOf(
                    getString(R.string.ui_theme_light),
                    getString(R.string.ui_theme_dark)
                )
            )
            setSelection(if (currentTheme) 1 else 0)
        }
        content.addView(label(getString(R.string.ui_theme)))
        content.addView(themeChoice)
        val languageChoice = PosLanguage.picker(this)
        content.addView(label(getString(R.string.ui_language)))
        content.addView(languageChoice)
        val modes = listOf("Grid", "Compact", "List")
        val choice = Spinner(this).apply {
            adapter = ArrayAdapter(
                this@MainActivity,
                android.R.layout.simple_spinner_dropdown_item,
                listOf(
                    getString(R.string.ui_grid),
                    getString(R.string.ui_compact_grid),
                    getString(R.string.ui_list)
                )
            )
            setSelection(modes.indexOf(productDisplayMode()))
        }
        content.addView(label(getString(R.string.ui_product_layout)))
        content.addView(choice)
        val options = listOf(
            Triple("categories", getString(R.string.ui_show_categories), true),
            Triple("all", getString(R.string.ui_show_all_category), true),
            Triple("animations", getString(R.string.ui_animate_receipt_changes), false),
            Triple("clearSearch", getString(R.string.ui_clear_search_after_adding_an_item), false),
            Triple("receiptLeft", getString(R.string.ui_receipt_on_the_left_on_tablets), true)
        )
        // Toggles are created in the same order as options, so index i of each list refers to the
        // same preference key when saving.
        val toggles = options.map { (name, text, defaultValue) ->
            CheckBox(this).apply {
                this.text = text
                isChecked = displayPrefs.getBoolean(name, defaultValue)
                content.addView(this)
            }
        }
        val dialog = PosAlertBuilder(this).setCustomTitle(editorHeader(getString(R.string.ui_display)))
            .setView(ScrollView(this).also {
                it.addView(content)
            }).setNegativeButton(getString(R.string.ui_cancel), null)
            .setPositiveButton(getString(R.string.ui_save)) { _, _ ->
                val editor = displayPrefs.edit()
                    .putString("mode", modes[choice.selectedItemPosition])
                options.forEachIndexed { index, option ->
                    editor.putBoolean(option.first, toggles[index].isChecked)
                }
                // Position 1 of the theme spinner is the dark entry.
                val darkTheme = themeChoice.selectedItemPosition == 1
                editor.putBoolean("darkTheme", darkTheme).apply()
                if (PosLanguage.save(this, languageChoice.selectedItemPosition) ||
                    darkTheme != currentTheme
                ) {
                    recreate()
                } else {
                    draw()
                }
            }
            .show()
        styleEditor(dialog)
    }

    /**
     * The port must parse as an integer in 1..65535, otherwise the field shows an error and the
     * form stays open. The token is saved trimmed, and an empty token is allowed.
     */
    private fun settings() {
        val port = field(prefs.getInt("port", 65400).toString(), InputType.TYPE_CLASS_NUMBER)
        val token = field(prefs.getString("token", "").orEmpty(), InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        form(
            getString(R.string.ui_fiscalnet_on_this_device),
            listOf(
                getString(R.string.ui_local_http_api_port) to port,
                getString(R.string.ui_api_token_optional) to token
            )
        ) {
            val value = port.text.toString().toIntOrNull()
            if (value == null || value !in 1..65535) {
                invalid(port, getString(R.string.ui_the_port_must_be_between_1_and_65535))
            } else {
                prefs.edit().putInt("port", value).putString("token", token.text.toString().trim()).apply()
                true
            }
        }
    }

    /**
     * Separate request codes let onActivityResult tell the checkout, login and menu screen results
     * apart.
     */
    private companion object {
        const val CHECKOUT = 42
        const val LOGIN = 43
        const val MENU_REQUEST = 44
    }
}
