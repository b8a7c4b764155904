/*
 * Builds the dialogs that put catalog articles into the cart and edit existing cart lines. It also
 * turns user text into amounts in hundredths. add opens a CatalogForm only when the article needs
 * a price, a weighed quantity or option choices; otherwise it goes straight to CatalogCart.add.
 * edit shows a live summary that a local update function recomputes on every quantity, discount or
 * option change, and it saves through CatalogCart.edit. Both dialogs use options, which turns sale
 * groups into labelled checkboxes, each paired with the SaleChoice it would add.
 */
package ro.dorsaren.micropos

import android.app.Activity
import android.content.DialogInterface
import android.database.sqlite.SQLiteConstraintException
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import java.math.BigDecimal

/**
 * A constraint violation, such as a duplicate unique name, gets a fixed already-exists text. Any
 * other error shows its own message, or a generic invalid-data text when it has none.
 */
fun catalogError(activity: Activity, error: Exception) {
    val message = when (error) {
        is SQLiteConstraintException -> activity.getString(R.string.catalog_this_record_already_exists)
        else -> error.message ?: activity.getString(R.string.catalog_invalid_data)
    }
    PosAlertBuilder(activity)
        .setTitle(activity.getString(R.string.catalog_check_the_details))
        .setMessage(catalogMessage(activity, message))
        .setPositiveButton(activity.getString(R.string.catalog_close), null)
        .show()
}

/**
 * Treats the number as hundredths with a comma separator: 1250 becomes 12,50 and -5 becomes -0,05.
 */
fun amountInput(amount: Number): String = BigDecimal.valueOf(amount.toLong(), 2).toPlainString().replace('.', ',')

/**
 * Parses a money text into hundredths: " 12,5 " is trimmed, becomes 12.5, then 1250.
 */
fun decimalValue(value: String): Long {
    val normalized = value.trim().replace(',', '.')
    // Accepts 1 to 7 integer digits and at most 2 decimals after a comma or dot. Signs, empty text
    // and a third decimal throw IllegalArgumentException.
    require(normalized.matches(Regex("[0-9]{1,7}([.][0-9]{1,2})?"))) { "Introdu o valoare cu maximum două zecimale." }
    // The pattern caps the result at 999,999,999, so longValueExact cannot overflow.
    return BigDecimal(normalized).movePointRight(2).longValueExact()
}

object CatalogSale {
    /**
     * Holds the summary box and the two value views that edit's update() rewrites.
     */
    private data class Summary(val view: View, val unit: TextView, val total: TextView)

    /**
     * Reads the article and its sale groups before deciding whether a form is needed. onChanged
     * receives whatever CatalogCart.add returns.
     */
    fun add(activity: Activity, product: Product, onChanged: (Long) -> Unit) {
        try {
            val store = CatalogStore((activity.application as PosApp).store)
            val article = store.article(product)
            val groups = store.saleGroups(article)
            // A fixed-price, non-weighted article with no groups is added at once, with quantity
            // 1000 (one unit) and no choices.
            if (!article.weighted && !article.variable && groups.isEmpty()) {
                addArticle(activity, article, onChanged, product.price, 1000, emptyList()); return
            }
            val form = CatalogForm(activity)
            // Only variable-price articles ask for a unit price; all others use product.price.
            val priceInput = if (article.variable) form.input(activity.getString(R.string.catalog_unit_price_lei), textSelect = true) else null
            priceInput?.limitMoneyDecimals()
            // PeripheralSettings.weigh is attached to the quantity field only for weighted
            // articles, and only when the scale is enabled.
            val scale = article.weighted && PeripheralSettings.scaleEnabled(activity)
            val qty = if (article.weighted) {
                form.input(activity.getString(R.string.catalog_quantity_arg, article.unit), textSelect = true)
            } else null
            if (scale && qty != null) PeripheralSettings.weigh(form, qty, article.unit)
            // Passing an empty selection means no option starts checked for a new line.
            val optionPairs = options(form, groups, emptyList())
            form.show(product.name, activity.getString(R.string.catalog_add)) {
                val price = if (priceInput == null) product.price else decimalValue(priceInput.text.toString())
                // Non-weighted articles always take 1000. A weighted quantity that parseMilli
                // rejects throws with the invalid-quantity text.
                val milli = if (qty == null) 1000 else parseMilli(qty.text.toString()) ?: error(activity.getString(R.string.catalog_invalid_quantity))
                // Each checked box contributes its paired SaleChoice, in group and option order.
                val choices = optionPairs.filter { it.first.isChecked }.map { it.second }
                addArticle(activity, article, onChanged, price, milli, choices)
            }
        } catch (e: Exception) {
            catalogError(activity, e)
        }
    }

    private fun addArticle(activity: Activity, article: Article, onChanged: (Long) -> Unit, price: Long, milli: Int, choices: List<SaleChoice>) {
        onChanged(CatalogCart.add((activity.application as PosApp).store, article, price, milli, choices))
    }

    fun adjust(activity: Activity, line: Line, delta: Int, onChanged: () -> Unit) {
        try {
            // Moves the quantity by whole units: delta 1 on 2500 gives 3500, and delta -3 on 2500
            // clamps to 0. Example: with price 1000 and 1000 milli, a value discount of 1500 drops
            // to 1000.
            val milli = (line.milli + delta * 1000).coerceAtLeast(0)
            // A fixed-value discount can't exceed the new line value
            val discount = if (line.discount.mode == DiscountMode.VALUE) line.discount.copy(value = minOf(line.discount.value, lineValue(line.product.price, milli))) else line.discount
            CatalogCart.edit((activity.application as PosApp).store, line, milli, discount)
            onChanged()
        } catch (e: Exception) {
            catalogError(activity, e)
        }
    }

    /**
     * Unit price and line total sit in two equal-width columns. The total is the larger,
     * end-aligned value.
     */
    private fun lineSummary(activity: Activity, line: Line): Summary {
        val box = LinearLayout(activity).apply {
            background = activity.surface(R.color.pos_soft, radius = 12)
            setPadding(activity.px(14), activity.px(10), activity.px(14), activity.px(10))
        }
        return Summary(
            box,
            box.summaryValue(activity, R.string.edit_unit_price, money(line.product.price), false),
            box.summaryValue(activity, R.string.edit_line_total, money(amount(line)), true)
        )
    }

    /**
     * Adds a column with weight 1 holding a muted label over a bold value. It returns the value
     * view so the caller can rewrite it later.
     */
    private fun LinearLayout.summaryValue(activity: Activity, label: Int, value: String, trailing: Boolean): TextView {
        val valueView = TextView(activity).apply {
            setText(value)
            textSize = if (trailing) 20f else 17f
            setTypeface(null, Typeface.BOLD)
            setTextColor(activity.getColor(R.color.pos_ink))
        }
        addView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = if (trailing) Gravity.END else Gravity.START
            addView(TextView(activity).apply {
                setText(label)
                textSize = 14f
                setTextColor(activity.getColor(R.color.pos_muted))
            })
            addView(valueView)
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        return valueView
    }

    fun edit(activity: Activity, line: Line, onChanged: () -> Unit) {
        // Lines whose product has a nonzero parent are refused with an alert before any form is
        // built.
        if (line.product.parent != 0L) { catalogError(activity, IllegalArgumentException(activity.getString(R.string.catalog_edit_parent_product))); return }
        val form = CatalogForm(activity)
        val summary = lineSummary(activity, line)
        form.body.addView(summary.view, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = activity.px(6) })
        val store = CatalogStore((activity.application as PosApp).store)
        val article = store.article(line.product)
        // The field starts from the line's thousandths as text; 1500 shows as 1,5.
        val qty = form.input(activity.getString(R.string.catalog_quantity_arg, line.product.unit), quantityText(line), textSelect = true)
        // Non-weighted lines with a whole quantity accept digits only, so no decimal separator can
        // be typed.
        if (!article.weighted && line.milli % 1000 == 0) qty.inputType = android.text.InputType.TYPE_CLASS_NUMBER
        qty.setSelectAllOnFocus(true)
        // Excluded products get no discount controls, so both discount views are null and saving
        // stores an empty LineDiscount. Spinner position 0 means percent and 1 means value.
        val discountMode = if (line.product.excluded) null else form.select(activity.getString(R.string.catalog_discount), listOf(activity.getString(R.string.catalog_percentage), activity.getString(R.string.catalog_amount_lei)), if (line.discount.mode == DiscountMode.PERCENT) 0 else 1)
        val discountValue = discountMode?.let { form.input(activity.getString(R.string.catalog_item_discount), amountInput(line.discount.value), textSelect = true) }
        discountValue?.limitMoneyDecimals()
        discountValue?.setSelectAllOnFocus(true)
        val groups = store.saleGroups(article)
        // The line's stored choices decide which boxes start checked. baseline records that
        // initial state for later comparison.
        val original = CatalogCart.choices(line.product.attributes)
        val options = options(form, groups, original)
        val baseline = options.map { it.first.isChecked }
        // When the article has no groups left but the line still holds choices, their names show
        // as a plain label.
        if (groups.isEmpty() && original.isNotEmpty()) form.label(original.joinToString(" · ") { it.name })
        // Recomputes the summary only. Nothing is saved here.
        fun update() {
            // null when the option selection is unchanged
            val choices = if (baseline == options.map { it.first.isChecked }) null else options.filter { it.first.isChecked }.map { it.second }
            // Strips the original choices' parent-side part to get the base price. Price 1500 with
            // an included -200 option gives base 1700, and unchecking that option shows a unit
            // price of 1700.
            val base = line.product.price - CatalogPricing.parentPart(original)
            val unit = if (choices == null) line.product.price else base + CatalogPricing.parentPart(choices)
            val milli = parseMilli(qty.text.toString())
            // An invalid quantity, an out-of-range unit price, or discount text that fails to
            // parse or net leaves the total as a dash.
            val total = if (milli == null || unit !in 0..999_999_999) null else runCatching {
                val parsed = if (discountMode == null) LineDiscount() else LineDiscount(if (discountMode.selectedItemPosition == 0) DiscountMode.PERCENT else DiscountMode.VALUE, decimalValue(discountValue!!.text.toString()))
                parsed.net(lineValue(unit, milli))
            }.getOrNull()
            summary.unit.text = if (unit in 0..999_999_999) money(unit) else "—"
            summary.total.text = total?.let(::money) ?: "—"
        }
        // One watcher serves both text fields and recalculates on every change.
        val watcher = object : android.text.TextWatcher { override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit; override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = update(); override fun afterTextChanged(s: android.text.Editable?) = Unit }
        qty.addTextChangedListener(watcher); discountValue?.addTextChangedListener(watcher)
        options.forEach { it.first.setOnCheckedChangeListener { _, _ -> update() } }
        discountMode?.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener { override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: View?, position: Int, id: Long) = update(); override fun onNothingSelected(parent: android.widget.AdapterView<*>?) = Unit }
        // Remove edits the line to zero quantity with no discount.
        form.show(line.product.name, activity.getString(R.string.catalog_save), removeAction = {
            CatalogCart.edit((activity.application as PosApp).store, line, 0, LineDiscount())
            onChanged()
        }) {
            // Invalid input throws here. choices uses the same baseline rule as update(), so it is
            // null when the boxes are unchanged.
            val milli = parseMilli(qty.text.toString()) ?: error(activity.getString(R.string.catalog_invalid_quantity))
            val discount = if (discountValue == null) LineDiscount() else LineDiscount(if (discountMode!!.selectedItemPosition == 0) DiscountMode.PERCENT else DiscountMode.VALUE, decimalValue(discountValue.text.toString()))
            val choices = if (baseline == options.map { it.first.isChecked }) null else options.filter { it.first.isChecked }.map { it.second }
            CatalogCart.edit((activity.application as PosApp).store, line, milli, discount, choices)
            onChanged()
        }.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(activity.getColor(R.color.pos_error))
    }

    /**
     * Adds one heading per group showing its min–max selection range, then one checkbox per
     * enabled option.
     */
    private fun options(form: CatalogForm, groups: List<CatalogGroup>, selected: List<SaleChoice>): List<Pair<CheckBox, SaleChoice>> =
        groups.flatMap { group ->
            form.label(group.name + " · " + group.min + "\u2013" + group.max + " " + form.activity.getString(R.string.catalog_selections))
            group.options.filter { it.enabled }.map { option ->
                val selectedOption = selected.firstOrNull { it.group == group.name && it.name == option.name && it.productId == option.productId }
                val choice = selectedOption ?: SaleChoice(group.name, option.name, option.price, option.productId)
                // Positive prices show as a surcharge, negative ones as an amount included from
                // the base price, and zero shows nothing.
                val adjustment = when {
                    choice.price > 0 -> "  +" + money(choice.price)
                    choice.price < 0 -> "  " + form.activity.getString(R.string.catalog_included_from_base, money(-choice.price))
                    else -> ""
                }
                form.check("${option.name}$adjustment", selectedOption != null) to choice
            }
        }
}
