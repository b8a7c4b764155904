/*
 * Shows a point-of-sale product catalog as a scrolling grid of tiles. Each tile is highlighted and
 * badged with the cart quantity of its product. The display mode comes from shared preferences and
 * is fixed when the grid is built. The grid holds a replaceable product list and a quantity map.
 * showProducts swaps the list and refreshes the adapter, while update recomputes quantities and
 * repaints only the tiles on screen. A tap adds a product and a long press edits it, and stored
 * product photos are decoded on demand into a memory cache bounded by bytes.
 */
package ro.dorsaren.micropos

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.text.TextUtils
import android.util.LruCache
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView
import kotlin.math.roundToInt

class ProductGrid(context: Context, initialProducts: List<Product>, items: List<Line>, add: (Product) -> Unit,
                  edit: (Product) -> Unit,
                  store: Store = (context.applicationContext as PosApp).store) : GridView(context) {
    private var products = initialProducts
    private val mode = context.productDisplayMode()
    private val catalog = CatalogStore(store)
    private val customLinks = catalog.imageLinks()
    private val customImages = catalog.imageIds()
    /**
     * The cache limit is 4 MiB of bitmap bytes, not an entry count, and least recently used
     * bitmaps are evicted first; for example, a 200×200 ARGB_8888 bitmap takes 160,000 bytes, so
     * about 26 of them fit.
     */
    private val images = object : LruCache<Long, Bitmap>(4 * 1024 * 1024) {
        override fun sizeOf(key: Long, value: Bitmap) = value.byteCount
    }
    private var counts = items.quantities()
    private val tiles = object : BaseAdapter() {
        override fun getCount() = products.size
        override fun getItem(position: Int) = products.getOrNull(position)
        // Positions past the end of the list get Long.MIN_VALUE, so displayedProduct can never
        // match them.
        override fun getItemId(position: Int) = getItem(position)?.id ?: Long.MIN_VALUE
        override fun hasStableIds() = true
        override fun getView(position: Int, convert: View?, parent: ViewGroup): View {
            // Positions that fall outside a list which has since shrunk render as an empty Space
            // instead of failing.
            val product = getItem(position) ?: return Space(context)
            // Only a recycled Tile is reused; a recycled Space is dropped and a new Tile is built.
            val tile = (convert as? Tile) ?: Tile(context, mode)
            tile.bind(product, counts[product.id] ?: 0, bitmap(product.id), customLinks[product.id])
            return tile
        }
    }

    init {
        numColumns = if (mode == "List") 1 else AUTO_FIT
        // Columns are 104dp in Compact mode, and otherwise 170dp on screens at least 900dp wide or
        // 134dp below that; STRETCH_COLUMN_WIDTH then spreads the leftover width across the
        // columns.
        columnWidth = context.px(when (mode) {
            "Compact" -> 104
            else -> if (resources.configuration.screenWidthDp >= 900) 170 else 134
        })
        stretchMode = STRETCH_COLUMN_WIDTH
        horizontalSpacing = context.px(8)
        verticalSpacing = context.px(8)
        setPadding(0, context.px(4), 0, context.px(8))
        clipToPadding = false
        isVerticalScrollBarEnabled = false
        adapter = tiles
        onItemClickListener = OnItemClickListener { _, view, position, id ->
            displayedProduct(view, position, id)?.let(add)
        }
        // Returns true, consuming the long press, only when a matching product was found and
        // passed to edit.
        setOnItemLongClickListener { _, view, position, id ->
            displayedProduct(view, position, id)?.let(edit) != null
        }
    }

    /**
     * Ids missing from the set snapshotted at construction return null without reading the store.
     * A failed decode is not cached, so it is tried again on the next bind.
     */
    private fun bitmap(id: Long): Bitmap? {
        if (id !in customImages) return null
        images[id]?.let { return it }
        val bytes = catalog.image(id) ?: return null
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.also { bitmap -> images.put(id, bitmap) }
    }

    /**
     * Only lines whose product has parent 0 are counted, and their milli values are summed per
     * product id; for example, lines of product 7 with milli 1000 and 500 give 7 → 1500.
     */
    private fun List<Line>.quantities() = filter { it.product.parent == 0L }
        .groupBy { line -> line.product.id }
        .mapValues { (_, items) -> items.sumOf { it.milli.toLong() } }

    // Only accepts the click when the tile still shows the product at that position.
    private fun displayedProduct(view: View?, position: Int, id: Long): Product? =
        tiles.getItem(position)?.takeIf { product -> product.id == id && (view as? Tile)?.productId == id }

    /**
     * Identity check: passing the same list instance again skips the refresh, while a new list
     * with equal contents still triggers one.
     */
    fun showProducts(value: List<Product>) {
        if (products === value) return
        products = value
        tiles.notifyDataSetChanged()
    }

    /**
     * Only attached tiles are repainted here; tiles scrolled off screen read the new counts when
     * getView binds them again.
     */
    fun update(items: List<Line>) {
        counts = items.quantities()
        for (index in 0 until childCount) {
            (getChildAt(index) as? Tile)?.let { it.updateCount(counts[it.productId] ?: 0) }
        }
    }

    private class Tile(context: Context, private val mode: String) : FrameLayout(context) {
        private val title = TextView(context)
        private val price = TextView(context)
        private val quantity = QuantityBadge(context)
        private val photo = ImageView(context)
        /**
         * Null forces the next updateCount to repaint. bind resets it because a recycled tile may
         * show a new product with the same count.
         */
        private var lastCount: Long? = null
        private val normal = context.surface(R.color.pos_surface, R.color.pos_line)
        private val selected = context.surface(R.color.pos_header)
        var productId = 0L
            private set

        init {
            val content = LinearLayout(context).apply {
                orientation = if (mode == "List") LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
            }
            addView(content, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            val wide = resources.configuration.screenWidthDp >= 900
            val padding = context.px(8)
            content.setPadding(padding, padding, padding, padding)
            val imageHeight = context.px(when (mode) {
                "Compact" -> 38
                "List" -> 54
                else -> if (wide) 100 else 74
            })
            // The text area is 66sp, so it grows with the font scale. In List mode the tile height
            // is the image plus padding; for example, in Grid mode on a narrow screen at density 2
            // with font scale 1, the height is 132 + 148 + 16×2 = 312px.
            val textHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 66f, resources.displayMetrics).roundToInt()
            layoutParams = AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                (if (mode == "List") 0 else textHeight) + imageHeight + padding * 2)
            photo.background = context.surface(R.color.pos_paper, radius = 9)
            // Clips the photo to its 9dp rounded background.
            photo.clipToOutline = true
            content.addView(photo, LinearLayout.LayoutParams(if (mode == "List") imageHeight else LinearLayout.LayoutParams.MATCH_PARENT,
                imageHeight))
            title.textSize = 16f
            title.setTypeface(null, Typeface.BOLD)
            title.gravity = if (mode == "List") Gravity.CENTER_VERTICAL else Gravity.CENTER
            if (mode == "List") title.setPadding(padding, 0, padding, 0)
            title.maxLines = 2
            title.ellipsize = TextUtils.TruncateAt.END
            content.addView(title, if (mode == "List") LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
            else LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            price.gravity = Gravity.CENTER
            price.textSize = 16f
            price.setTypeface(null, Typeface.BOLD)
            content.addView(price, if (mode == "List") LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT)
            else LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            addView(quantity, quantity.cornerLayoutParams())
            // The rounded surface serves as the ripple mask, so the press effect stays inside the
            // tile's corners.
            foreground = RippleDrawable(ColorStateList.valueOf(0x22111442), null, context.surface(R.color.pos_surface))
        }

        fun bind(product: Product, count: Long, image: Bitmap?, imageLink: String?) {
            productId = product.id
            photo.tag = null
            val drawable = demoImages[product.demoKey]
            // Only the placeholder is centered unscaled; demo drawables and stored bitmaps are
            // cropped to fill.
            photo.scaleType = if (drawable == null && image == null) ImageView.ScaleType.CENTER else ImageView.ScaleType.CENTER_CROP
            if (image != null) photo.setImageBitmap(image) else photo.setImageResource(drawable ?: R.drawable.product_placeholder)
            // A link is loaded only when no stored bitmap exists, so a stored photo takes
            // precedence.
            if (image == null && !imageLink.isNullOrBlank()) ProductLinkImages.load(photo, imageLink)
            title.text = product.name
            // A price of 0 shows a fixed variable-price label instead of an amount.
            price.text = if (product.price == 0L) "Preț variabil" else money(product.price)
            lastCount = null
            updateCount(count)
        }

        fun updateCount(count: Long) {
            if (lastCount == count) return
            lastCount = count
            title.setTextColor(context.getColor(if (count > 0) R.color.pos_on_header else R.color.pos_ink))
            price.setTextColor(context.getColor(if (count > 0) R.color.pos_on_header else R.color.pos_focus))
            quantity.showCount(count)
            // In List mode the price moves to the bottom end while the quantity is positive, and
            // is centered otherwise.
            if (mode == "List") price.gravity = if (count > 0) Gravity.END or Gravity.BOTTOM else Gravity.CENTER
            background = if (count > 0) selected else normal
            // Accessibility text joins the title, the price and, when the quantity is positive,
            // the formatted quantity.
            contentDescription = listOfNotNull(title.text, price.text,
                if (count > 0) context.getString(R.string.ui_cart_quantity, quantity.text) else null).joinToString(", ")
        }
    }
}

/**
 * Rounds to the nearest pixel; for example, 8dp at density 2.625 gives 21px.
 */
fun Context.px(dp: Int): Int = (dp * resources.displayMetrics.density).roundToInt()

/**
 * Both the extension and this function compile to px(Context, int) on the JVM, so the distinct JVM
 * name avoids a signature clash.
 */
@JvmName("pxOf")
fun px(context: Context, dp: Int) = context.px(dp)

/**
 * The radius is in dp, and a stroke, when given, is 1dp wide.
 */
fun Context.surface(fill: Int, stroke: Int? = null, radius: Int = 14): GradientDrawable {
    val drawable = GradientDrawable()
    drawable.cornerRadius = px(radius).toFloat()
    drawable.setColor(getColor(fill))
    if (stroke != null) drawable.setStroke(px(1), getColor(stroke))
    return drawable
}

@JvmName("surfaceOf")
fun surface(context: Context, fill: Int, stroke: Int? = null, cornerDp: Int = 14) = context.surface(fill, stroke, cornerDp)

// Falls back to "Compact" for anything but a stored "Grid" or "List".
fun Context.productDisplayMode(): String =
    getSharedPreferences("display", Context.MODE_PRIVATE).getString("mode", null)
        ?.takeIf { it == "Grid" || it == "List" } ?: "Compact"
