/*
 * Manager-only editor for the product catalogue and its lookup tables (categories, units, VAT
 * groups, payment types, option groups), shown either as a root menu of sections or as a
 * filterable list of one section's records. The state fields `section`, `query` and `rows` drive
 * everything: `render` rebuilds the whole view tree for the current section, `refresh` reloads
 * `rows` from `CatalogStore`, and `filter` narrows them into the list adapter, so a section change
 * must go through `render` and a data change through `refresh`. Each row's click opens a
 * `CatalogForm` dialog whose save or delete callback writes through `CatalogStore` and then
 * reloads the list. The article editor also drives a hardware barcode scanner while it is open and
 * collects images from a search, a link or the document picker. Excel import and export go through
 * document-picker request codes 11 to 13 and run on a background thread, then post their result
 * back to the UI thread.
 */
package ro.dorsaren.micropos

import android.app.ProgressDialog
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowInsets
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import android.window.OnBackInvokedDispatcher
import java.util.concurrent.Callable
import java.util.concurrent.Executors

/**
 * Manager screen for browsing and editing the product catalogue and its
 * lookup tables, one section at a time.
 */
class AdminCatalogActivity : LocalizedActivity() {
    /**
     * Looked up from the application on every access, so it is never cached in this activity.
     */
    private val store: Store get() = (application as PosApp).store
    /**
     * Created on first use and shared by every section, list and form of this activity.
     */
    private val catalog by lazy { CatalogStore(store) }
    /**
     * The attributes entry is left out, so "Atribute" never appears in the root menu; it can only
     * be reached through the `EXTRA_SECTION` extra.
     */
    private val sections =
        menuSections.filterKeys { it != R.string.catalog_attributes }.values.toList()
    private lateinit var list: ListView
    /**
     * An empty string means the root menu. Any other value is one of the `menuSections` values and
     * selects the branch taken in `refresh` and `edit`.
     */
    private var section = ""
    private var query = ""
    private var rows: List<Row> = emptyList()
    /**
     * True when the screen was started for one product through the "productId" extra. Back,
     * dismissing the editor and saving then finish the activity instead of returning to a list.
     */
    private var direct = false
    /**
     * Non-null only while the article editor is open. `onResume` and `onPause` check it to decide
     * whether the scanner must be restarted or stopped.
     */
    private var barcodeTarget: EditText? = null
    /**
     * Built on first use. Each scanned code is written into whichever field `barcodeTarget` points
     * to at that moment and is dropped when it is null.
     */
    private val scanner by lazy {
        BarcodeInput(this) { barcode -> barcodeTarget?.setText(barcode) }
    }
    // Receives the image picked through the document picker for the open
    // article editor.
    private var imageHandler: ((ByteArray) -> Unit)? = null
    /**
     * The spreadsheet MIME type, shared by the import picker (request 11) and the create-document
     * picker (requests 12 and 13).
     */
    private val mime =
        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"

    /**
     * The access check runs before any state is read, so an operator who is not allowed here never
     * sees a rendered screen.
     */
    override fun onCreate(saved: Bundle?) {
        super.onCreate(saved)
        // A null operator counts as not a manager, because `null != true` holds.
        if (CatalogAuthority.managed(application) || (application as PosApp).operator()?.manager != true) { finish(); return }
        direct = intent.hasExtra("productId")
        // Restored state wins. Otherwise direct mode forces "Articole", and a missing or unmapped
        // `EXTRA_SECTION` gives the root menu.
        section = saved?.getString("section")
            ?: if (direct) "Articole" else entrySection.orEmpty()
        query = saved?.getString("query").orEmpty()
        render()
        // On API 33 and above back presses come through this callback; older devices reach
        // `navigateBack` through `onBackPressed`.
        if (Build.VERSION.SDK_INT >= 33) onBackInvokedDispatcher
            .registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT) { navigateBack() }
        // Runs only on first creation, so a recreated activity does not open a second editor. When
        // no product has the id, including the default -1, `openArticle(null)` opens an empty
        // new-product form.
        if (direct && saved == null) store.products()
            .firstOrNull { it.id == intent.getLongExtra("productId", -1) }
            .also { openArticle(it) }
    }

    /**
     * Only the section and the search text survive recreation. The rows are rebuilt from the store
     * by `render`.
     */
    override fun onSaveInstanceState(out: Bundle) {
        super.onSaveInstanceState(out)
        out.putString("section", section)
        out.putString("query", query)
    }

    /**
     * The check is repeated here so that losing manager rights or catalogue control while paused
     * closes the screen on return.
     */
    override fun onResume() {
        super.onResume()
        if (CatalogAuthority.managed(application) || (application as PosApp).operator()?.manager != true) { finish(); return }
        if (barcodeTarget != null) scanner.start()
    }

    /**
     * The scanner is stopped before `super.onPause` and only while an editor has it running.
     */
    override fun onPause() {
        if (barcodeTarget != null) scanner.stop()
        super.onPause()
    }

    @Deprecated("API 24–32 fallback. API 33+ uses OnBackInvokedDispatcher.")
    override fun onBackPressed() = navigateBack()

    /**
     * Finishes at the root, in direct mode, or in the section the activity was opened into. From
     * any other section it returns to the root and clears the search.
     */
    private fun navigateBack() {
        if (section.isEmpty() || direct || section == entrySection) finish()
        else { section = ""; query = ""; render() }
    }

    /**
     * Reverse lookup from the section name to its map entry. It yields null for the root's empty
     * name or for an unknown name.
     */
    private fun menuSection(text: String) =
        menuSections.entries.firstOrNull { it.value == text }

    /**
     * Falls back to the raw section name when it has no localized label.
     */
    private fun title(value: String) = menuSection(value)?.key?.let(::getString)
        ?: value

    /**
     * Every catalogue button shares this styling; `block` runs on each click.
     */
    private fun action(text: String, block: () -> Unit) = Button(this).apply {
        catalogButton(); this.text = text
        setTextColor(getColor(R.color.pos_ink))
        setOnClickListener { block() }
    }

    /**
     * Shows no full-screen extract editor. The Done action hides the soft keyboard and is
     * consumed; any other action is left to the default handling.
     */
    private fun EditText.keyboard() {
        imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI or EditorInfo.IME_ACTION_DONE
        setOnEditorActionListener { view, action, _ ->
            if (action == EditorInfo.IME_ACTION_DONE) {
                getSystemService(InputMethodManager::class.java)
                    .hideSoftInputFromWindow(view.windowToken, 0)
                true
            } else false
        }
    }

    /**
     * Builds a fresh view tree and `ListView` on every call, so the `list` field is replaced and
     * `refresh` must run afterwards to fill it.
     */
    private fun render() {
        val content = LinearLayout(this).apply {
            isFocusableInTouchMode = true
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(getColor(R.color.pos_paper))
            setPadding(px(12), px(12), px(12), px(6))
        }
        // From API 35 the content is padded for system bars, cutouts and the keyboard.
        if (Build.VERSION.SDK_INT >= 35) content.setOnApplyWindowInsetsListener { view, insets ->
            val bars = insets.getInsets(WindowInsets.Type.systemBars() or
                WindowInsets.Type.displayCutout() or WindowInsets.Type.ime())
            // Base padding of 12 px (6 px at the bottom) is added to the bar, cutout and keyboard
            // insets. The insets are returned unconsumed so child views still receive them.
            view.setPadding(px(12) + bars.left, px(12) + bars.top,
                px(12) + bars.right, px(6) + bars.bottom); insets
        }
        // A header row with a menu button, the section title and, inside a section, a "+" button.
        content.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            background = surface(R.color.pos_header)
            val headerPadding = resources.getDimensionPixelSize(R.dimen.pos_header_vertical_padding)
            setPadding(px(4), headerPadding, px(4), headerPadding)
            // At the root no entry matches, so the menu button receives 0.
            addView(menuButton(menuSection(section)?.key ?: 0),
                LinearLayout.LayoutParams(px(48), px(48)))
            addView(TextView(this@AdminCatalogActivity).apply {
                // Shows the "manage catalog" label at the root, otherwise the localized title of
                // the section.
                text = if (section.isEmpty()) getString(R.string.catalog_manage_catalog) else title(section)
                textSize = 22f
                setTypeface(null, Typeface.BOLD)
                setTextColor(getColor(R.color.pos_on_header))
                setPadding(px(8), 0, 0, 0)
            }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            // `edit(null)` opens the section's form with empty defaults, which creates a new
            // record.
            if (section.isNotEmpty()) addView(action("+") { edit(null) }.apply {
                textSize = 22f
                contentDescription = getString(R.string.catalog_add_to_arg, title(section))
            }, LinearLayout.LayoutParams(px(52), WRAP_CONTENT))
        }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
            .apply { bottomMargin = px(6) })
        // Excel import and export are offered only in the "Articole" section.
        if (section == "Articole") content.addView(
            action(getString(R.string.catalog_excel_import_export), ::excelMenu))
        // The field starts with the restored query. `setText` runs before the watcher is attached,
        // so it does not trigger a filter pass here.
        if (section.isNotEmpty()) content.addView(EditText(this).apply {
            catalogField(); hint = getString(R.string.catalog_search_arg, title(section).lowercase())
            isSingleLine = true; setText(query)
            keyboard()
            // Autofill is turned off on API 26 and above, where that property exists.
            if (Build.VERSION.SDK_INT >= 26) importantForAutofill =
                View.IMPORTANT_FOR_AUTOFILL_NO
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) = Unit
                // Each keystroke re-filters the rows already loaded and does not reload them from
                // the store.
                override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
                    query = text.toString(); filter()
                }
                override fun afterTextChanged(text: Editable?) = Unit
            })
        }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
            .apply { setMargins(0, px(4), 0, px(6)) })
        // Reassigned here, so the `isInitialized` guard in `filter` only matters before the first
        // `render`.
        list = ListView(this).apply { recordList() }
        content.addView(list, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        val empty = TextView(this).apply {
            text = getString(R.string.catalog_no_records); gravity = Gravity.CENTER; textSize = 16f
        }
        content.addView(empty, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        // Shown whenever the adapter is empty, which includes a search that matches nothing.
        list.emptyView = empty
        // `refresh` reads `list`, so it must come after the list is created and attached.
        setContentView(content); refresh()
    }

    /**
     * Reloads `rows` for the current section from the store, re-applies the search, then restores
     * the scroll position.
     */
    private fun refresh() {
        // The scroll position is kept across reloads.
        val position = list.firstVisiblePosition
        // Pixel offset of the first visible child, or 0 when the list has no children yet.
        val offset = list.getChildAt(0)?.top ?: 0
        // Each branch maps records to a `Row` whose click opens that record's editor. At the root,
        // a click enters the section and clears the search.
        rows = when (section) {
            "" -> sections.map { name -> Row(title(name), "") { section = name; query = ""; render() } }
            "Articole" -> {
                // Barcode or SKU style codes keyed by product id. Blank parts are dropped before
                // joining, so a category "Drinks" with codes ["123"] gives "Drinks · 123", and an
                // empty category gives just "123".
                val codes = catalog.codes()
                store.products().map { product ->
                    val detail = (listOf(product.category) +
                        codes[product.id].orEmpty())
                        .filter(String::isNotBlank).joinToString(" · ")
                    // A stored price of 0 is shown as the variable-price label instead of a money
                    // amount.
                    Row(product.name, detail,
                        if (product.price == 0L) getString(R.string.catalog_variable_price)
                        else money(product.price)) { openArticle(product) }
                }
            }
            "Categorii" -> catalog.categories().let { categories ->
                categories.map {
                    // The parent's name is shown only when a category with that id exists in the
                    // same list; the department is always appended.
                    val detail = listOfNotNull(categories.find { parent -> parent.id == it.parent }?.name,
                        getString(R.string.catalog_department_arg, it.department))
                        .joinToString(" · ")
                    Row(it.name, detail) { edit(it) }
                }
            }
            "Cote TVA" -> catalog.taxes().map {
                // A VAT group with a null rate is listed as not configured instead of showing a
                // percentage.
                Row(getString(R.string.catalog_group_arg, it.code),
                    it.rate?.let { "${amountInput(it)}%" }
                        ?: getString(R.string.catalog_rate_not_configured)) { edit(it) }
            }
            "Unități de măsură" -> catalog.units().map { Row(it, "") { edit(it) } }
            "Tipuri de plată" -> catalog.paymentTypes().map {
                // The detail line combines the tender's index with its active or inactive state.
                Row(tenderLabel(it.code, it.name, ::getString),
                    getString(R.string.catalog_index_arg, it.code) + " · " +
                    getString(if (it.enabled) R.string.catalog_active else R.string.catalog_inactive)) { edit(it) }
            }
            else -> catalog.groups().map {
                // Every section name not matched above, including "Atribute", lists option groups
                // with their option names.
                Row(it.name, it.options.joinToString(", ") { option -> option.name }) { edit(it) }
            }
        }
        // The search term may be non-empty after a reload, so the new rows are filtered before
        // they are shown.
        filter()
        // The old position is clamped into the new range: a list that was scrolled to row 40 and
        // now has 10 rows lands on row 9 with the same pixel offset.
        if (list.count > 0) list.setSelectionFromTop(
            position.coerceIn(0, list.count - 1), offset)
    }

    /**
     * `value` is an optional third column, used only by products for the price. `open` is run when
     * the row is tapped.
     */
    private data class Row(val text: String, val detail: String, val value: String = "",
        val open: () -> Unit)

    /**
     * Does nothing until `render` has created the list.
     */
    private fun filter() {
        if (!::list.isInitialized) return
        /**
         * The trimmed term is matched case-insensitively against the text, detail and value joined
         * by spaces, and an empty term keeps every row. For example, "cola" matches a row whose
         * detail reads "Cola · 5941".
         */
        val term = query.trim()
        val visible = rows.filter {
            "${it.text} ${it.detail} ${it.value}".contains(term, ignoreCase = true)
        }
        /**
         * A new adapter is created on each pass from the visible subset only.
         */
        list.adapter = recordAdapter(this, visible) { bind(it.text, it.detail, it.value) }
        /**
         * Tapped positions index into this pass's `visible` list, which is the same list the
         * adapter shows, so the indices line up.
         */
        list.setOnItemClickListener { _, _, index, _ -> visible[index].open() }
    }

    /**
     * Products use the richer editor in `openArticle`. Every other section builds a `CatalogForm`
     * whose save and delete callbacks call `refresh` afterwards.
     */
    private fun edit(value: Any?) {
        if (section == "Articole") { openArticle(value as? Product); return }
        val form = CatalogForm(this)
        when (section) {
            "Atribute" -> {
                // A null value means a new group. It then gets the defaults min 0 and max 1 and
                // one blank option block.
                val group = value as? CatalogGroup
                val name = form.input(getString(R.string.catalog_template_name), group?.name.orEmpty())
                val min = form.input(getString(R.string.catalog_minimum_selections),
                    (group?.min ?: 0).toString(), numeric = true)
                val max = form.input(getString(R.string.catalog_maximum_selections),
                    (group?.max ?: 1).toString(), numeric = true)
                val products = store.products()
                // Index 0 is "no linked product", so product i sits at spinner position i + 1; an
                // unlinked option (indexOfFirst gives -1) selects position 0.
                val linkOptions = listOf(getString(R.string.catalog_no_linked_product)) + products.map { it.name }
                // One reader per option block. They are evaluated only when Save runs, in the
                // order the blocks were added.
                val options = mutableListOf<() -> CatalogOption?>()
                fun option(existing: CatalogOption) {
                    val optionName = form.input(getString(R.string.catalog_option_name), existing.name)
                    val index = products.indexOfFirst { it.id == existing.productId }
                    val selection = form.select(getString(R.string.catalog_option_product), linkOptions, index + 1)
                    val amount = form.input(getString(R.string.catalog_option_amount),
                        amountInput(existing.price), numeric = true, signed = true)
                    val sync = form.check(getString(R.string.catalog_sync_option_price), existing.syncPrice)
                    val enabled = form.check(getString(R.string.catalog_enabled_option), existing.enabled)
                    // A local helper that keeps the option's controls consistent; it is separate
                    // from the activity's `refresh`.
                    fun refresh() {
                        val product = products.getOrNull(selection.selectedItemPosition - 1)
                        // Price sync is only possible with a linked product.
                        sync.isEnabled = product != null
                        // Price sync is cleared when no product is linked.
                        if (product == null) sync.isChecked = false
                        // Picking a product fills a blank option name with the product's name and
                        // never overwrites a typed name.
                        if (product != null && optionName.text.isBlank()) optionName.setText(product.name)
                        // While sync is on, the amount is read-only and mirrors the linked
                        // product's price.
                        amount.isEnabled = !sync.isChecked
                        if (sync.isChecked) product?.let { amount.setText(amountInput(it.price)) }
                    }
                    sync.setOnCheckedChangeListener { _, _ -> refresh() }
                    selection.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
                        override fun onItemSelected(parent: android.widget.AdapterView<*>?,
                                                    view: View?, selected: Int, id: Long) = refresh()
                        override fun onNothingSelected(parent: android.widget.AdapterView<*>?) = refresh()
                    }
                    // A blank name yields null, which `mapNotNull` drops, so clearing a name
                    // removes that option on save.
                    options += {
                        val optionTitle = optionName.text.toString().trim()
                        if (optionTitle.isEmpty()) null
                        else {
                            val product = products.getOrNull(selection.selectedItemPosition - 1)
                            // A product is required when the option had one before or started
                            // blank, which covers every added block. Only an existing named option
                            // that was never linked may stay unlinked.
                            if (product == null && (existing.productId != 0L || existing.name.isBlank())) {
                                throw IllegalArgumentException(getString(R.string.catalog_option_product_required))
                            }
                            val text = amount.text.toString().trim()
                            // The minus sign is stripped before parsing and applied afterwards, so
                            // "-2.50" is stored as the negated value of `decimalValue("2.50")`.
                            val price = if (text.startsWith("-")) -decimalValue(text.removePrefix("-"))
                                else decimalValue(text)
                            CatalogOption(optionTitle, price, enabled.isChecked, product?.id ?: 0,
                                sync.isChecked)
                        }
                    }
                }
                // A new group starts with one empty option block, and an existing group gets one
                // block per stored option.
                form.label(getString(R.string.catalog_option_price_help))
                (group?.options ?: listOf(CatalogOption("", 0))).forEach(::option)
                // Each press appends another empty block to the form and its reader to `options`.
                form.button(getString(R.string.catalog_add_option)) { option(CatalogOption("", 0)) }
                // The delete action is offered only for an existing group, by its id. Save parses
                // min and max with `toInt`, which throws on blank or non-numeric text.
                form.show(title(section), getString(R.string.catalog_save), group?.let { existing ->
                    { catalog.deleteLookup(section, existing.id.toString()); refresh() }
                }) {
                    catalog.saveGroup(CatalogGroup(group?.id ?: 0, name.text.toString().trim(),
                        min.text.toString().toInt(), max.text.toString().toInt(), options.mapNotNull { it() }))
                    refresh()
                }
            }
            "Categorii" -> {
                val current = value as? CatalogCategory
                val name = form.input(getString(R.string.catalog_name), current?.name.orEmpty())
                // Only top-level categories, excluding the one being edited, can be chosen as
                // parents, so categories nest at most one level deep.
                val choices = catalog.categories().filter {
                    it.parent == 0L && (current == null || it.id != current.id)
                }
                // Position 0 is "main category". A category with no matching parent gets
                // indexOfFirst -1 + 1 = 0.
                val select = form.select(getString(R.string.catalog_parent_category),
                    listOf(getString(R.string.catalog_main_category)) + choices.map { it.name },
                    choices.indexOfFirst { current?.parent == it.id } + 1)
                // The shown default is never below 1, even for a stored department of 0.
                val department = form.input(getString(R.string.catalog_department),
                    (current?.department ?: 1).coerceAtLeast(1).toString(), numeric = true)
                form.show(title(section), getString(R.string.catalog_save), current?.let { category ->
                    {
                        catalog.deleteLookup(section, category.id.toString())
                        refresh()
                    }
                }) {
                    val number = department.text.toString().toIntOrNull()
                    // Rejects a blank, non-numeric or out-of-range department before anything is
                    // saved.
                    require(number != null && number in 1..99) {
                        "${getString(R.string.catalog_department)} (1–99)"
                    }
                    // Position 0 maps to index -1, which gives a null parent and is saved as 0.
                    val parent = choices.getOrNull(select.selectedItemPosition - 1)
                    catalog.saveCategory(CatalogCategory(current?.id ?: 0, name.text.toString().trim(),
                        parent?.id ?: 0, number))
                    refresh()
                }
            }
            "Unități de măsură" -> {
                // Units are plain strings. The old symbol (null for a new unit) is passed with the
                // new one, so renaming replaces the entry in place.
                val unit = value as? String
                val label = form.input(getString(R.string.catalog_symbol), unit.orEmpty())
                form.show(title(section), getString(R.string.catalog_save), unit?.let { previous ->
                    {
                        catalog.deleteLookup(section, previous)
                        refresh()
                    }
                }) {
                    catalog.saveUnit(unit, label.text.toString().trim())
                    refresh()
                }
            }
            "Cote TVA" -> {
                // The old code goes to `saveTax` next to the new record, so the group number
                // itself can be changed.
                val tax = value as? CatalogTax
                val code = form.input(getString(R.string.catalog_fiscal_group_1_8),
                    tax?.code?.toString().orEmpty(), numeric = true)
                val rate = form.input(getString(R.string.catalog_rate),
                    tax?.rate?.let(::amountInput).orEmpty(), numeric = true)
                form.show(title(section), getString(R.string.catalog_save), tax?.let { current ->
                    {
                        catalog.deleteLookup(section, current.code.toString())
                        refresh()
                    }
                }) {
                    // The code is parsed with `toInt`; the rate goes through `decimalValue` and is
                    // then narrowed to Int.
                    catalog.saveTax(tax?.code, CatalogTax(code.text.toString().toInt(),
                        decimalValue(rate.text.toString()).toInt()))
                    refresh()
                }
            }
            "Tipuri de plată" -> {
                // The old code is kept in `currentId` so `saveTender` can move a tender to a new
                // index.
                val tender = value as? CatalogTender
                val name = form.input(getString(R.string.catalog_name), tender?.name.orEmpty())
                val index = form.input(getString(R.string.catalog_fiscalnet_index_1_9),
                    tender?.code?.toString().orEmpty(), numeric = true)
                // The spinner position is the shortcut number itself: an empty or non-numeric
                // mapping selects 0 (no shortcut), and "2" selects position 2.
                val shortcut = form.select(getString(R.string.catalog_shortcut_position),
                    listOf(getString(R.string.catalog_no_shortcut), "1", "2", "3"),
                    tender?.mapping?.toIntOrNull() ?: 0)
                val enabled = form.check(getString(R.string.catalog_active), tender?.enabled ?: true)
                val protocol = form.check(getString(R.string.catalog_protocol), tender?.protocol ?: false)
                form.show(title(section), getString(R.string.catalog_save), tender?.let { existing ->
                    { catalog.deleteLookup(section, existing.code.toString()); refresh() }
                }) {
                    val currentId = tender?.code
                    val code = index.text.toString().toInt()
                    val displayName = name.text.toString().trim()
                    // Position 0 is stored as an empty mapping; positions 1 to 3 are stored as "1"
                    // to "3".
                    val mapping = shortcut.selectedItemPosition
                        .takeIf { it != 0 }?.toString().orEmpty()
                    catalog.saveTender(currentId, CatalogTender(code, displayName, mapping,
                        enabled.isChecked, protocol.isChecked))
                    refresh()
                }
            }
        }
    }

    /**
     * Builds the full product editor. A null product starts from a blank `Article`, and all
     * choices are read from the store when the editor opens.
     */
    private fun openArticle(product: Product?) {
        val current = product?.let(catalog::article) ?: Article(Product(0, "", 0, 1, ""))
        val form = CatalogForm(this)
        val name = form.input(getString(R.string.catalog_name), product?.name.orEmpty())
        // Position 0 means no category. An existing product preselects its category by name.
        val categoryChoices = listOf(getString(R.string.catalog_no_category)) + catalog.categories().map { it.name }
        val categorySelect = form.select(getString(R.string.catalog_category),
            categoryChoices, if (product == null) -1 else categoryChoices.indexOf(product.category))
        val units = catalog.units()
        val unitSelect = form.select(getString(R.string.catalog_unit_of_measure),
            units, units.indexOf(current.unit))
        val taxes = catalog.taxes()
        val vat = form.select(getString(R.string.catalog_vat_group),
            taxes.map { getString(R.string.catalog_group_arg, it.code) + (it.rate?.let {
                " · ${amountInput(it)}%" } ?: "") },
            taxes.indexOfFirst { product?.vat == it.code })
        // A zero price is shown as an empty field, which Save treats as 0 when variable price is
        // checked.
        val price = form.input(getString(R.string.catalog_price_lei),
            product?.price?.takeIf { it > 0 }?.let(::amountInput).orEmpty(), numeric = true)
        form.section(R.string.catalog_sale_options_section)
        val visible = form.check(getString(R.string.catalog_show_on_sales_screen), current.visible)
        val favorite = form.check(getString(R.string.catalog_favorite), current.favorite)
        val position = form.input(getString(R.string.catalog_display_position),
            current.position.toString(), numeric = true)
        // Packaging items start with discounts excluded.
        val excludeDiscounts = form.check(getString(R.string.catalog_exclude_from_discounts),
            current.noDiscount || current.packaging)
        val variable = form.check(getString(R.string.catalog_variable_price), current.variable)
        val weighted = form.check(getString(R.string.catalog_fractional_quantity_weighing), current.weighted)

        form.section(R.string.catalog_identification_section)
        val sku = form.input("SKU", current.sku)
        val barcode = form.input(getString(R.string.catalog_barcode), current.barcode)
        val description = form.input(getString(R.string.catalog_description), current.description)
        description.keyboard()

        form.section(R.string.catalog_packaging_section)
        val packaging = form.check(getString(R.string.catalog_packaging_item), current.packaging)
        // The containers offered depend on the product's id, with 0 for a new product. Position 0
        // means no link, so indexOfFirst -1 + 1 selects it.
        val containers = store.packagingProducts(product?.id ?: 0)
        val packageLink = form.select(getString(R.string.catalog_linked_packaging),
            listOf(getString(R.string.catalog_no_packaging)) + containers.map { it.name },
            1 + containers.indexOfFirst { it.id == current.packageId })
        // Shown in thousandths through `milliText`. It is only parsed on save when a container is
        // linked.
        val factor = form.input(getString(R.string.catalog_packaging_per_unit),
            milliText(current.factor), numeric = true)
        val groups = catalog.groups()
        if (groups.isNotEmpty()) form.section(R.string.catalog_attributes_available_at_sale)
        // Pairs each group id with its checkbox; Save keeps the ids whose box is checked.
        val attributes = groups.map { it.id to form.check(it.name, current.groups.contains(it.id)) }
        form.section(R.string.catalog_image)
        val image = form.input(getString(R.string.catalog_image_link), current.imageUrl)
        // Shared by the image buttons and by Save. `pendingImage` holds new bytes and
        // `removeImage` requests deletion; each action resets the other.
        var pendingImage: ByteArray? = null
        var removeImage = false
        val imageStatus = form.label(getString(if (product != null && catalog.imageIds().contains(product.id))
            R.string.catalog_saved_image else R.string.catalog_no_custom_image))
        val preview = ImageView(this).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
        // A fixed 96 px preview below the image controls.
        form.body.addView(preview, LinearLayout.LayoutParams(MATCH_PARENT, px(96)))
        // Bytes that are null or cannot be decoded give a null bitmap, which hides the preview.
        fun showImage(bytes: ByteArray?) {
            val bitmap = bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
            preview.setImageBitmap(bitmap)
            preview.visibility = if (bitmap == null) View.GONE else View.VISIBLE
        }
        showImage(product?.let { catalog.image(it.id) })
        // The search uses the name as typed. A pick sets the link and the pending bytes together.
        form.button(getString(R.string.catalog_search_images_online)) {
            CatalogImageSearch.open(this, name.text.toString()) { url, bytes ->
                image.setText(url)
                pendingImage = bytes
                removeImage = false
                imageStatus.text = getString(R.string.catalog_image_selected)
                showImage(bytes)
            }
        }
        // The download runs on a plain thread behind a non-cancelable progress dialog. Results are
        // applied only if the activity is still alive.
        form.button(getString(R.string.catalog_download_from_link)) {
            val url = image.text.toString()
            val progress = ProgressDialog.show(this, getString(R.string.catalog_image),
                getString(R.string.catalog_downloading_image), true, false)
            Thread {
                // The downloaded image is only kept in the editor until the
                // product is saved.
                val result = runCatching { CatalogImage.download(url) }
                runOnUiThread {
                    if (!isFinishing && !isDestroyed) {
                        progress.dismiss()
                        result.onSuccess {
                            pendingImage = it
                            removeImage = false
                            imageStatus.text = getString(R.string.catalog_image_downloaded)
                            showImage(it)
                        }.onFailure { cause -> catalogError(this, cause as? Exception ?: Exception(cause)) }
                    }
                }
            }.start()
        }
        // The result arrives later in `onActivityResult` with request code 10, so the callback is
        // parked in `imageHandler` until then.
        form.button(getString(R.string.catalog_choose_image)) {
            imageHandler = { bytes ->
                pendingImage = bytes
                removeImage = false
                imageStatus.text = getString(R.string.catalog_image_selected)
                showImage(bytes)
            }
            startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType("image/*"), 10)
        }
        // Only marks the image for removal; the change takes effect when Save passes
        // `removeImage`.
        form.button(getString(R.string.catalog_remove_image)) {
            pendingImage = null
            removeImage = true
            imageStatus.text = getString(R.string.catalog_no_custom_image)
            showImage(null)
        }

        // The delete action exists only for an existing product. Delete and Save both end in
        // `changed`, which finishes in direct mode.
        val dialog = form.show(getString(if (product == null) R.string.catalog_new_product
            else R.string.catalog_edit_product), getString(R.string.catalog_save),
            product?.let { existing -> { catalog.deleteProduct(existing.id); changed() } }) {
            // Position 0 (no category) and any unselected position are saved as an empty category.
            val category = categoryChoices.getOrNull(categorySelect.selectedItemPosition)
                .takeIf { categorySelect.selectedItemPosition > 0 }.orEmpty()
            // A variable-price product with a blank price is saved as 0; otherwise the text must
            // parse as an amount.
            val amount = if (variable.isChecked && price.text.isBlank()) 0L
                else decimalValue(price.text.toString())
            val container = containers.getOrNull(packageLink.selectedItemPosition - 1)?.id ?: 0L
            // Without a container the factor is 1_000 and the field is ignored. With one,
            // unparseable text stops the save with an error.
            val linkFactor = if (container == 0L) 1_000 else parseMilli(factor.text.toString())
                ?: error(getString(R.string.catalog_invalid_packaging_factor))
            // Save fails with an error when no VAT group is selected, for example when none are
            // configured.
            val value = current.product.copy(name = name.text.toString().trim(), price = amount,
                vat = taxes.getOrNull(vat.selectedItemPosition)?.code
                    ?: error(getString(R.string.catalog_configure_a_vat_group)), category = category)
            // The unit comes from direct indexing into `units`, and the display position from
            // `toInt` on its field.
            catalog.saveArticle(Article(value, sku.text.toString(), barcode.text.toString(),
                description.text.toString(), units[unitSelect.selectedItemPosition],
                variable.isChecked, weighted.isChecked, packaging.isChecked, container, linkFactor,
                attributes.filter { it.second.isChecked }.map { it.first }, image.text.toString().trim(),
                visible.isChecked, favorite.isChecked, position.text.toString().toInt(),
                excludeDiscounts.isChecked), pendingImage, removeImage)
            changed()
        }
        // The dialog owns focus, so hardware scanner keys are forwarded from
        // it to the barcode field.
        barcodeTarget = barcode
        // Starts after `barcodeTarget` is set, so the scanner fills the barcode field and
        // `onResume` and `onPause` know to restart or stop it.
        scanner.start()
        // Snapshot of the field that received the current burst of keys, used to undo scanner text
        // typed into the wrong field.
        var scannedField: EditText? = null
        var originalText = ""
        var originalStart = 0
        var originalEnd = 0
        var burstStart = 0L
        // Routes a key to the scanner. When the scanner consumes a key that also reached another
        // field, this restores that field to its snapshot.
        fun forwardWedgeInput(event: KeyEvent): Boolean {
            val focused = dialog.currentFocus as? EditText
            // Only printable key-down events (code point 0x20 and above) take part in burst
            // tracking.
            if (event.action == KeyEvent.ACTION_DOWN && event.unicodeChar >= 0x20) {
                // The focused field's text and selection are remembered at the
                // start of a fast burst of printable keys, so a scan typed into
                // another field can be rolled back.
                if (focused != scannedField || event.eventTime - burstStart > 150L) {
                    scannedField = focused
                    originalText = focused?.text?.toString().orEmpty()
                    originalStart = (focused?.selectionStart ?: 0).coerceIn(0, originalText.length)
                    originalEnd = (focused?.selectionEnd ?: 0).coerceIn(0, originalText.length)
                }
                // Each printable key extends the burst. Keys 100 ms apart stay in one burst, and a
                // 200 ms gap takes a fresh snapshot.
                burstStart = event.eventTime
            }
            // The scanner decides whether the key belongs to a scan.
            val consumed = scanner.key(event)
            // The barcode field itself is never rolled back, because that is where the scan
            // belongs.
            if (consumed && event.action == KeyEvent.ACTION_DOWN && focused != null &&
                focused == scannedField && focused !== barcode) {
                val start = minOf(originalStart, originalEnd)
                val end = maxOf(originalStart, originalEnd)
                // For a field holding "12" with the cursor at 2 and a scan of "5941", the expected
                // wrong text is "125941".
                val polluted = originalText.replaceRange(start, end, barcode.text.toString())
                // Restores only on an exact match, so edits made by hand in the meantime are not
                // overwritten.
                if (focused.text.toString() == polluted) {
                    focused.setText(originalText)
                    focused.setSelection(originalStart, originalEnd)
                }
            }
            return consumed
        }
        // The same forwarder is given to the form and to the dialog's own key listener.
        form.hardwareKey = ::forwardWedgeInput
        // The dialog listener forwards keys only while no `EditText` has focus.
        dialog.setOnKeyListener { _, _, event ->
            dialog.currentFocus !is EditText && forwardWedgeInput(event)
        }
        // Closing the editor in any way stops the scanner and drops the barcode and image
        // callbacks, so later scans and picks are ignored.
        dialog.setOnDismissListener {
            scanner.stop()
            barcodeTarget = null
            imageHandler = null
            // In direct mode closing the editor also closes the screen. The check on `isFinishing`
            // avoids a second finish after Save or Delete.
            if (direct && !isFinishing) finish()
        }
    }

    /**
     * A direct edit reports RESULT_OK and closes; otherwise the list is reloaded in place.
     */
    private fun changed() {
        if (direct) { setResult(RESULT_OK); finish() } else refresh()
    }

    /**
     * The item index sets the request code: 0 imports with 11, 1 exports with 12 and 2 writes the
     * empty template with 13.
     */
    private fun excelMenu() {
        PosAlertBuilder(this).setTitle(getString(R.string.catalog_excel_files))
            .setItems(arrayOf(getString(R.string.catalog_import_products),
                getString(R.string.catalog_export_catalog), getString(R.string.catalog_save_empty_template))) { _, index ->
                if (index == 0) {
                    startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                        .setType(mime), 11)
                } else {
                    startActivityForResult(Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                        .setType(mime).putExtra(Intent.EXTRA_TITLE,
                            if (index == 1) "Catalog-MicroPOS.xlsx" else "Model-MicroPOS.xlsx"), index + 11)
                }
            }.show()
    }

    /**
     * `links` maps product ids to the image URLs found during import.
     */
    private fun importImages(links: Map<Long, String>) {
        // Image links found in an import are only downloaded once the manager
        // confirms.
        PosAlertBuilder(this).setTitle(getString(R.string.catalog_excel_images))
            .setMessage(getString(R.string.catalog_download_images_for_arg_products, links.size))
            .setNegativeButton(getString(R.string.catalog_close), null)
            .setPositiveButton(getString(R.string.catalog_download)) { _, _ ->
                val progress = ProgressDialog.show(this, getString(R.string.catalog_images),
                    getString(R.string.catalog_downloading_images), true, false)
                // The worker threads use their own `CatalogStore` instance and not the activity's
                // lazy one.
                val imageCatalog = CatalogStore(store)
                Thread {
                    // At most 3 downloads run at once. `invokeAll` waits for all of them, and
                    // `saved` counts the tasks that returned true.
                    val pool = Executors.newFixedThreadPool(3)
                    // A failed download only skips its own product.
                    val saved = try {
                        pool.invokeAll(links.map { (id, url) -> Callable {
                            runCatching {
                                imageCatalog.saveDownloadedImage(
                                    id, url, CatalogImage.download(url))
                            }.getOrDefault(false)
                        } }).count { it.get() }
                    } finally {
                        // The pool is shut down even when waiting fails.
                        pool.shutdown()
                    }
                    // The summary is shown only if the activity still exists.
                    runOnUiThread {
                        if (!isFinishing && !isDestroyed) {
                            progress.dismiss()
                            PosAlertBuilder(this).setMessage(getString(
                                R.string.catalog_images_saved_arg_of_arg, saved, links.size))
                                .setPositiveButton(getString(R.string.catalog_close), null).show()
                        }
                    }
                }.start()
            }
            .show()
    }

    /**
     * Handles both the image picker (10) and the spreadsheet pickers (11 to 13).
     */
    @Deprecated("Native document picker")
    override fun onActivityResult(code: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(code, resultCode, data)
        // A cancelled picker returns no data, and nothing happens.
        val uri = data?.data ?: return
        // Codes outside 10..13 and results other than OK are ignored.
        if (resultCode != RESULT_OK || code !in 10..13) return
        // Errors raised synchronously here, such as an unreadable image, are reported through
        // `catalogError`.
        try {
            // The image is optimized on the calling thread and handed to the editor's callback. It
            // is dropped if no editor is open.
            if (code == 10) {
                // The picked image is optimized and handed to the open article editor.
                val bytes = CatalogImage.optimize {
                    contentResolver.openInputStream(uri)
                        ?: error(getString(R.string.catalog_cannot_read_image))
                }
                imageHandler?.invoke(bytes)
                return
            }
            // Spreadsheet work runs off the main thread.
            val progress = ProgressDialog.show(this, getString(R.string.catalog_excel_files),
                getString(R.string.catalog_processing_file), true, false)
            // Spreadsheet reading and writing run on a plain thread, and the outcome is posted
            // back to the UI thread.
            Thread {
                // Filled during import with image links keyed by product id, then offered for
                // download once the import has succeeded.
                val pictures = mutableMapOf<Long, String>()
                val result = runCatching {
                    val repository = (application as PosApp).store
                    // Import reads from the picked file and reports the number of products it
                    // returned.
                    if (code == 11) {
                        val imported = contentResolver.openInputStream(uri)!!.use {
                            CatalogSpreadsheet.read(repository, it, pictures) }
                        getString(R.string.catalog_arg_products_imported, imported)
                    } else {
                        // Mode "wt" truncates an existing file before writing. The third argument
                        // is true only for the template request (13).
                        contentResolver.openOutputStream(uri, "wt")!!.use {
                            CatalogSpreadsheet.write(repository, it, code == 13)
                        }
                        getString(R.string.catalog_file_saved)
                    }
                }
                runOnUiThread {
                    if (!isDestroyed && !isFinishing) {
                        progress.dismiss()
                        result.onSuccess {
                            // The list is reloaded before the toast so imported products appear at
                            // once.
                            refresh()
                            Toast.makeText(this, it, Toast.LENGTH_LONG).show()
                            if (pictures.isNotEmpty()) importImages(pictures)
                        }.onFailure {
                            catalogError(this, it as? Exception ?: Exception(it))
                        }
                    }
                }
            }.start()
        } catch (exception: Exception) { catalogError(this, exception) }
    }

    /**
     * `EXTRA_SECTION` carries a string resource id used as a key into `menuSections`.
     */
    companion object {
        const val EXTRA_SECTION = "catalogSection"
        /**
         * Maps label resources to the section names used as branch keys in `refresh` and `edit`
         * and stored in saved state.
         */
        val menuSections = mapOf(R.string.catalog_products to "Articole",
            R.string.catalog_categories to "Categorii", R.string.catalog_units_of_measure to "Unități de măsură",
            R.string.catalog_vat_rates to "Cote TVA", R.string.catalog_payment_methods to "Tipuri de plată",
            R.string.catalog_attributes to "Atribute")
    }

    /**
     * Null when the extra is missing (default 0) or does not match any key.
     */
    private val entrySection get() =
        menuSections[intent.getIntExtra(EXTRA_SECTION, 0)]
}
