/*
 * Keeps the point-of-sale data in an SQLite database: it creates or upgrades the products, sales,
 * lines, sale_payments and fiscal_dispatch tables, and hands other tables to companion installers.
 * A sale row moves between states. At most one row is 'cart', an invariant the partial unique
 * index enforces. A cart can become 'held', and it becomes 'pending' once payment begins and a
 * fiscal dispatch payload is stored. finish then moves it to 'issued', 'review', 'rejected' or
 * 'void'. Writes run inside the private transaction helper, and a CartSnapshot taken at checkout
 * must still equal the live cart when options are saved or payment begins. Retry and recovery copy
 * a sale under a new UUID, void the old row and hand its ReceiptOutbox tracking to the new id.
 */
package ro.dorsaren.micropos

import android.content.Context
import android.content.pm.ApplicationInfo
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException

/** Reads a sale from the first seven columns of the current row; missing text columns become empty. */
fun Cursor.sale(): Sale = Sale(
    getString(0), getString(1), getLong(2), getLong(3), getString(4) ?: "", getString(5) ?: "", getString(6) ?: "",
)

/**
 * On the JVM the extension Cursor.sale() and this top-level sale(cursor) would both compile to a
 * static sale(Cursor) in the same file class; the JvmName keeps the two signatures distinct.
 */
@JvmName("saleOf")
fun sale(cursor: Cursor) = cursor.sale()

/**
 * Opens micropos.sqlite at schema version 19; raising the version needs a matching guarded step in
 * onUpgrade, while onCreate must build the same final schema directly.
 */
class Store(private val context: Context) : SQLiteOpenHelper(context, "micropos.sqlite", null, 19) {
    // Debuggable builds ship with the demo catalog.
    internal val demoBuild = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    // Called before demo catalog writes, on the same writable database that the surrounding
    // transaction uses.
    internal fun requireLocalCatalog() {
        CatalogAuthority.requireLocal(context, writableDatabase)
    }

    // Builds the newest schema by running the same helpers as the upgrade path. Their order
    // matters: createPayments must precede installWorkspace, which alters sale_payments, and
    // installWorkspace runs before addFiscalNetTenders, which inserts into catalog_tenders. Demo
    // products are inserted only in debuggable builds and only when no legacy catalog file exists.
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
                "CREATE TABLE products(id INTEGER PRIMARY KEY, name TEXT NOT NULL, price INTEGER NOT NULL, vat INTEGER NOT NULL, category TEXT NOT NULL, demoKey TEXT UNIQUE)"
        )
        db.execSQL(
                "CREATE TABLE sales(id TEXT PRIMARY KEY, state TEXT NOT NULL, stamp INTEGER NOT NULL, amount INTEGER NOT NULL DEFAULT 0, tender TEXT NOT NULL DEFAULT '', info TEXT NOT NULL DEFAULT '')"
        )
        // Partial unique index: at most one sale may be in state 'cart', so cartId can treat the
        // first match as the only cart, and a second cart insert fails.
        db.execSQL("CREATE UNIQUE INDEX one_cart ON sales(state) WHERE state='cart'")
        // The composite key allows one row per product in each sale in this base table.
        db.execSQL(
                "CREATE TABLE lines(sale TEXT NOT NULL, product INTEGER NOT NULL, name TEXT NOT NULL, price INTEGER NOT NULL, vat INTEGER NOT NULL, qty INTEGER NOT NULL, PRIMARY KEY(sale,product))"
        )
        createPayments(db)
        addOptionsColumns(db)
        if (demoBuild && !LegacyCatalog.source(context).isFile) insertDemoProducts(db)
        installWorkspace(db, false)
        CatalogStore.installVisibility(db)
        CatalogPricing.upgrade(db)
        addFiscalNetTenders(db)
        createDispatches(db)
        createMigrationMarker(db)
        ReceiptOutbox.install(db)
        CloudCatalogData.install(db)
        CatalogSyncHistory.install(db)
        ReceiptTaxSnapshot.install(db)
    }

    // Each step is guarded by oldVersion alone, so a device runs every step above its stored
    // version, in this order. For example, from 8, createDispatches builds fiscal_dispatch with
    // notStarted, zIssued and cardStage already present, so the 9..11 and 9..12 ALTERs are
    // skipped. From 9, all three columns are added instead.
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion == 1) {
            db.execSQL("ALTER TABLE products ADD COLUMN demoKey TEXT")
            db.execSQL("CREATE UNIQUE INDEX product_demo_key ON products(demoKey)")
            // Demo products are added during this upgrade only if the table is still empty, so an
            // existing catalog is never mixed with demo rows.
            val hasProducts = db.rawQuery("SELECT 1 FROM products LIMIT 1", null).use { c -> c.moveToFirst() }
            if (!hasProducts && demoBuild) insertDemoProducts(db)
        }
        if (oldVersion < 3) {
            createPayments(db)
            // Backfills one payment at position 0 from each older single-tender sale; only CASH or
            // CARD sales with a positive amount get a row.
            db.execSQL(
                    """INSERT INTO sale_payments(sale, position, tender, received)
                SELECT id, 0, tender, amount FROM sales WHERE tender IN ('CASH','CARD') AND amount > 0"""
            )
        }
        if (oldVersion < 4) addOptionsColumns(db)
        // With upgrade set to true, the fiscalCode/label UPDATE inside installWorkspace also
        // labels the payments backfilled above.
        if (oldVersion < 5) installWorkspace(db, true)
        if (oldVersion < 6) CatalogStore.installVisibility(db)
        if (oldVersion < 7) CatalogPricing.upgrade(db)
        if (oldVersion < 8) addFiscalNetTenders(db)
        // The else-if keeps this ALTER from running on a table that createDispatches has just
        // built, since that table already has notStarted.
        if (oldVersion < 9) createDispatches(db)
        else if (oldVersion < 10)
                db.execSQL("ALTER TABLE fiscal_dispatch ADD COLUMN notStarted INTEGER NOT NULL DEFAULT 0")
        if (oldVersion in 9..11)
                db.execSQL(
                        "ALTER TABLE fiscal_dispatch ADD COLUMN zIssued INTEGER NOT NULL DEFAULT 0"
                )
        if (oldVersion in 9..12)
                db.execSQL(
                        "ALTER TABLE fiscal_dispatch ADD COLUMN cardStage TEXT NOT NULL DEFAULT ''"
                )
        if (oldVersion < 14) createMigrationMarker(db)
        if (oldVersion < 15) ReceiptOutbox.install(db)
        if (oldVersion < 16) CloudCatalogData.install(db)
        if (oldVersion < 17) CatalogSyncHistory.install(db)
        if (oldVersion < 18) CatalogSyncHistory.repairLabels(db)
        if (oldVersion < 19) ReceiptTaxSnapshot.install(db)
        // Runs after every other step and clears showError on all dispatches except the one
        // belonging to the newest sale that is neither cart nor held, ranked by stamp and then
        // rowid. At most one dispatch keeps its error flag.
        if (oldVersion < 11)
                db.execSQL(
                        """UPDATE fiscal_dispatch SET showError=0 WHERE sale NOT IN
                (SELECT id FROM sales WHERE state NOT IN ('cart','held') ORDER BY stamp DESC,rowid DESC LIMIT 1)"""
                )
    }

    private fun createMigrationMarker(db: SQLiteDatabase) {
        // IF NOT EXISTS lets both paths call this safely. The CHECK plus primary key allow at most
        // one row, and only with complete=1.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS maui_catalog_imported(complete INTEGER PRIMARY KEY CHECK(complete=1))"
        )
    }

    private fun createDispatches(db: SQLiteDatabase) {
        // One dispatch per sale: payload holds the JSON array of fiscal commands, and showError
        // defaults to 1, so a newly inserted dispatch is flagged until it is finished, deferred or
        // superseded.
        db.execSQL(
                """CREATE TABLE fiscal_dispatch(sale TEXT PRIMARY KEY, payload TEXT NOT NULL,
            notStarted INTEGER NOT NULL DEFAULT 0, zIssued INTEGER NOT NULL DEFAULT 0, destination TEXT NOT NULL, cardStage TEXT NOT NULL DEFAULT '', showError INTEGER NOT NULL DEFAULT 1)"""
        )
    }

    private fun addFiscalNetTenders(db: SQLiteDatabase) {
        // INSERT OR IGNORE leaves any existing tenders with codes 3 to 9 untouched, so rerunning
        // this adds nothing. Both paths run it only after installWorkspace.
        db.execSQL(
                """INSERT OR IGNORE INTO catalog_tenders(code,name,mapping,enabled,protocol) VALUES
            (3,'Credit','',1,0), (4,'Tichete de masă','',1,0), (5,'Tichete valorice','',1,0),
            (6,'Voucher','',1,0), (7,'Plată modernă','',1,0), (8,'Avans numerar','',1,0),
            (9,'Alte metode','',1,0)"""
        )
    }

    // Installs the catalog and operators, then adds the workspace columns and an index for lookups
    // by state and stamp. The final UPDATE maps each existing payment's legacy tender text: 'CARD'
    // becomes fiscal code 2 with label 'Card', and anything else becomes 1 with 'Numerar'. On a
    // fresh database sale_payments is empty, so it changes nothing.
    private fun installWorkspace(db: SQLiteDatabase, upgrade: Boolean) {
        CatalogStore.install(db)
        Operators.install(db, upgrade)
        db.execSQL("ALTER TABLE sales ADD COLUMN operatorName TEXT NOT NULL DEFAULT ''")
        db.execSQL("ALTER TABLE sales ADD COLUMN reference TEXT NOT NULL DEFAULT ''")
        db.execSQL("CREATE INDEX sales_by_state_stamp ON sales(state,stamp)")
        db.execSQL("ALTER TABLE sale_payments ADD COLUMN label TEXT NOT NULL DEFAULT ''")
        db.execSQL("ALTER TABLE sale_payments ADD COLUMN fiscalCode INTEGER NOT NULL DEFAULT 0")
        db.execSQL(
                "UPDATE sale_payments SET fiscalCode=CASE tender WHEN 'CARD' THEN 2 ELSE 1 END,label=CASE tender WHEN 'CARD' THEN 'Card' ELSE 'Numerar' END"
        )
    }

    // Empty when PosApp has no current operator; hold and begin store it on the sale.
    private fun operatorName(): String =
            (context.applicationContext as PosApp).operator()?.name.orEmpty()

    private fun addOptionsColumns(db: SQLiteDatabase) {
        db.execSQL("ALTER TABLE sales ADD COLUMN discountMode TEXT NOT NULL DEFAULT 'PERCENT'")
        db.execSQL("ALTER TABLE sales ADD COLUMN discountValue INTEGER NOT NULL DEFAULT 0")
        db.execSQL("ALTER TABLE sales ADD COLUMN fiscalCode TEXT NOT NULL DEFAULT ''")
    }

    // single() throws when no sale has this id, so callers pass an id that is known to exist, such
    // as the result of cartId.
    fun options(id: String): ReceiptOptions =
            rows("SELECT discountMode,discountValue,fiscalCode FROM sales WHERE id=?", arrayOf(id)) {
                            ReceiptOptions(
                                    DiscountMode.valueOf(it.getString(0)),
                                    it.getLong(1),
                                    it.getString(2)
                            )
                        }
                    .single()
    // Runs in a transaction because cartId may insert a new empty cart.
    fun currentOptions(): ReceiptOptions = transaction { options(cartId(it)) }
    // Optimistic check: the caller's snapshot must still equal the current cart's id, lines and
    // options, or an IllegalArgumentException carries the message. A VALUE discount may not exceed
    // discountBase of the lines. The returned snapshot keeps the caller's lines, which the check
    // has just shown to equal the stored ones.
    fun saveOptions(cart: CartSnapshot, updated: ReceiptOptions): CartSnapshot = transaction {
            val current = cartId(it)
            require(
                    cart.id == current &&
                            cart.lines == lines(current) &&
                            cart.options == options(current)
            ) { "Bonul s-a modificat. Redeschide încasarea." }
            if (updated.mode == DiscountMode.VALUE)
                    require(updated.value <= discountBase(cart.lines))
            it.execSQL(
                    "UPDATE sales SET discountMode=?,discountValue=?,fiscalCode=? WHERE id=?",
                    arrayOf<Any>(updated.mode.name, updated.value, updated.fiscalCode, cart.id)
            )
            cart.copy(options = updated)
        }

    private fun createPayments(db: SQLiteDatabase) {
        db.execSQL(
                """CREATE TABLE sale_payments(sale TEXT NOT NULL, position INTEGER NOT NULL,
            tender TEXT NOT NULL, received INTEGER NOT NULL, PRIMARY KEY(sale,position))"""
        )
    }

    // Reads in position order, the order begin inserted them; the legacy tender text is not read
    // back.
    fun payments(sale: String): List<Payment> =
            rows(
                    "SELECT fiscalCode,received,label FROM sale_payments WHERE sale=? ORDER BY position",
                    arrayOf(sale)
            ) { Payment(it.getInt(0), it.getLong(1), it.getString(2)) }

    // Fails through requireLocalCatalog before any insert. Afterwards it registers every non-blank
    // demo category, and INSERT OR IGNORE keeps existing categories.
    fun addDemoProducts(): Unit =
            transaction {
                requireLocalCatalog()
                insertDemoProducts(it)
                it.execSQL(
                        "INSERT OR IGNORE INTO catalog_categories(name) SELECT DISTINCT category FROM products WHERE trim(category)<>''"
                )
            }

    // Each demo item is inserted only when no product already has its demoKey or its name,
    // compared case-insensitively, so repeated calls add nothing new. VAT is fixed at 1, and the
    // key and name are bound twice for the NOT EXISTS test.
    private fun insertDemoProducts(db: SQLiteDatabase) {
        demoCatalog.forEach {
            db.execSQL(
                    """INSERT INTO products(name, price, vat, category, demoKey)
                SELECT ?, ?, 1, ?, ? WHERE NOT EXISTS
                (SELECT 1 FROM products WHERE demoKey = ? OR name = ? COLLATE NOCASE)""",
                    arrayOf<Any?>(it.name, it.price, it.category, it.key, it.key, it.name)
            )
        }
    }

    // Marks success only when action returns normally; endTransaction in finally then commits, or
    // rolls back if action threw. Calls nested inside another transaction, such as hold() within
    // resume, join the outer transaction, so a failure anywhere undoes the whole unit.
    private fun <T> transaction(action: (SQLiteDatabase) -> T): T {
        val db = writableDatabase
        db.beginTransaction()
        return try {
            action(db).also { db.setTransactionSuccessful() }
        } finally {
            db.endTransaction()
        }
    }

    // The cursor is closed by use even if read throws; every bind argument is passed as a string.
    private fun <T> rows(query: String, args: Array<String>, read: (Cursor) -> T): List<T> =
            readableDatabase.rawQuery(query, args).use { cursor ->
                buildList { while (cursor.moveToNext()) add(read(cursor)) }
            }
    // Column order id, name, price, vat, category, demoKey must match the SELECT lists that use
    // it.
    private fun readProduct(c: Cursor) =
            Product(c.getLong(0), c.getString(1), c.getLong(2), c.getInt(3), c.getString(4), c.getString(5))

    // Archived products, those with catalogActive other than 1, are left out unless
    // includeArchived is set; results are sorted by name, ignoring case.
    fun products(includeArchived: Boolean = false): List<Product> =
            rows(
                    "SELECT id,name,price,vat,category,demoKey FROM products" +
                            (if (includeArchived) "" else " WHERE catalogActive=1") +
                                    " ORDER BY name COLLATE NOCASE",
                    emptyArray()
            ) { readProduct(it) }

    // The LEFT JOIN counts a product with no catalog_articles row as visible; favourites come
    // first, then position, then name.
    internal fun visibleCatalogProducts(): List<Product> = rows(
        "SELECT p.id,p.name,p.price,p.vat,p.category,p.demoKey\n" +
            "        FROM products p LEFT JOIN catalog_articles a ON a.product=p.id WHERE p.catalogActive=1 AND (a.visible IS NULL OR a.visible=1)\n" +
            "        ORDER BY COALESCE(a.favorite,0) DESC,COALESCE(a.position,0),p.name COLLATE NOCASE",
        emptyArray()
    ) { readProduct(it) }

    // The packaging list never offers the product identified by exclude itself.
    fun packagingProducts(exclude: Long): List<Product> = rows(
        "SELECT p.id,p.name,p.price,p.vat,p.category,p.demoKey\n" +
            "        FROM catalog_articles a JOIN products p ON p.id=a.product WHERE p.catalogActive=1 AND a.packaging=1 AND a.product<>?\n" +
            "        ORDER BY p.name COLLATE NOCASE",
        arrayOf(exclude.toString())
    ) { readProduct(it) }
    fun activeProduct(id: Long): Boolean = rows(
        "SELECT 1 FROM products WHERE id=? AND catalogActive=1", arrayOf(id.toString())
    ) { 1 }.isNotEmpty()

    // Looks up by id alone, so archived products are returned too.
    fun product(id: Long): Product? =
            rows(
                            "SELECT id,name,price,vat,category,demoKey FROM products WHERE id=?",
                            arrayOf(id.toString())
                    ) { readProduct(it) }
                    .singleOrNull()

    // Empty barcodes and SKUs never match. The barcode must match exactly and the SKU ignoring
    // case. LIMIT 2 with singleOrNull makes an ambiguous code that matches two articles return
    // null, just like an unknown one.
    fun scannedProduct(code: String): Product? = rows(
        """SELECT p.id,p.name,p.price,p.vat,p.category,p.demoKey
        FROM catalog_articles a JOIN products p ON p.id=a.product
        WHERE p.catalogActive=1 AND a.visible=1 AND ((a.barcode<>'' AND a.barcode=?) OR (a.sku<>'' AND a.sku=? COLLATE NOCASE)) LIMIT 2""",
        arrayOf(code, code)
    ) { readProduct(it) }.singleOrNull()

    // Returns the existing cart's id or inserts a new cart with a random UUID and the current
    // time. Every caller here runs it inside transaction, so a newly created cart is committed or
    // rolled back together with the caller's writes.
    private fun cartId(db: SQLiteDatabase): String =
            rows("SELECT id FROM sales WHERE state='cart'", emptyArray()) { it.getString(0) }
                    .firstOrNull()
                    ?: UUID.randomUUID()
                            .toString()
                            .also {
                                db.execSQL(
                                        "INSERT INTO sales(id,state,stamp) VALUES(?,'cart',?)",
                                        arrayOf<Any>(it, System.currentTimeMillis())
                                )
                            }
    // The ordering keeps each parent line together with its children. Top-level rows (parent=0)
    // sort by their own entry and children by their parent's entry. Within a group the parent
    // comes first, then children with attributeSlot >= 0 by slot, then the remaining children,
    // with entry last. For example, parent 5 with child 7 (slot 0) and child 6 (slot -1) reads 5,
    // 7, 6.
    fun lines(id: String): List<Line> =
            rows(
                    """SELECT product,name,price,vat,qty,category,unit,department,attributes,excluded,entry,parent,discountMode,discountValue,vatRate
        FROM lines WHERE sale=? ORDER BY CASE WHEN parent=0 THEN entry ELSE parent END,
        CASE WHEN parent=0 THEN 0 WHEN attributeSlot>=0 THEN 1 ELSE 2 END,attributeSlot,entry""",
                    arrayOf(id)
            ) {
                // demoKey is always null on cart lines; a NULL vatRate column stays null, and
                // excluded is true for any non-zero value.
                Line(
                        Product(
                                it.getLong(0),
                                it.getString(1),
                                it.getLong(2),
                                it.getInt(3),
                                it.getString(5),
                                null,
                                it.getString(6),
                                it.getInt(7),
                                it.getString(8),
                                it.getInt(9) != 0,
                                it.getLong(10),
                                it.getLong(11),
                                if (it.isNull(14)) null else it.getInt(14)
                        ),
                        it.getInt(4),
                        LineDiscount(
                                DiscountMode.valueOf(it.getString(12)),
                                it.getLong(13)
                        )
                )
            }
    fun cart(): List<Line> = transaction { lines(cartId(it)) }
    // Runs action on the cart and then tidies options it may have invalidated. An emptied cart
    // loses its discount and fiscal code. A cart with a positive discount whose lines changed
    // loses only the discount. For example, a 10% discount followed by a quantity change becomes
    // PERCENT 0 while the fiscal code stays.
    internal fun <T> editCatalogCart(action: (SQLiteDatabase, String) -> T): T = transaction {
        val id = cartId(it); val before = options(id)
        // The previous lines are read only when a discount exists, since only then is the
        // comparison needed.
        val previousLines = if (before.value > 0) lines(id) else emptyList()
        val result = action(it, id)
        // With no discount and no fiscal code there is nothing to reset, so the second lines query
        // is skipped.
        if (before.value <= 0 && before.fiscalCode.isEmpty()) return@transaction result
        val lines = lines(id)
        if (lines.isEmpty()) it.execSQL(
            "UPDATE sales SET discountMode='PERCENT',discountValue=0,fiscalCode='' WHERE id=?",
            arrayOf(id)
        )
        else if (before.value > 0 && lines != previousLines) it.execSQL(
            "UPDATE sales SET discountMode='PERCENT',discountValue=0 WHERE id=?", arrayOf(id)
        )
        result
    }
    // Requires a non-empty cart and stores its net amount, the current time and the operator. A
    // null reference keeps the existing one through COALESCE. After this no cart row exists, so
    // the next cartId call creates a fresh one.
    fun hold(reference: String? = null): Unit =
            transaction {
                val id = cartId(it)
                val current = lines(id)
                require(current.isNotEmpty())
                val amount = net(options(id), current)
                it.execSQL(
                        "UPDATE sales SET state='held',stamp=?,amount=?,operatorName=?,reference=COALESCE(?,reference) WHERE id=?",
                        arrayOf<Any?>(
                                System.currentTimeMillis(),
                                amount,
                                operatorName(),
                                reference,
                                id
                        )
                )
                ReceiptTaxSnapshot.freeze(it, id)
                ReceiptOutbox.track(it, id, "held")
            }
    // Returns how many sales rows were deleted. When no cart exists, cartId first creates one, so
    // this still deletes it and returns 1.
    fun cancelCart(): Int =
            transaction {
                val id = cartId(it)
                it.delete("lines", "sale=?", arrayOf(id))
                ReceiptOutbox.track(it, id, "void")
                it.delete("sales", "id=? AND state='cart'", arrayOf(id))
            }

    fun resume(id: String): Unit =
            transaction {
                // The requirement fails with the message when the receipt is no longer held, for
                // example after it has already been resumed.
                require(
                        rows(
                                        "SELECT 1 FROM sales WHERE id=? AND state='held'",
                                        arrayOf(id)
                                ) { c -> c.getInt(0) }
                                .isNotEmpty()
                ) { "Bonul suspendat a fost deja reluat." }
                val current = cartId(it)
                // An empty cart is dropped; a filled one is parked before the held receipt takes its place.
                if (lines(current).isEmpty()) it.delete("sales", "id=?", arrayOf(current))
                else hold()
                // This works only after the current cart has been removed or held, because the
                // one_cart index allows a single 'cart' row.
                it.execSQL(
                        "UPDATE sales SET state='cart' WHERE id=? AND state='held'",
                        arrayOf(id)
                )
                ReceiptOutbox.track(it, id, "resumed")
            }

    // Returns the snapshot that saveOptions and begin later compare against the live cart.
    fun checkoutCart(): CartSnapshot = transaction {
            val id = cartId(it)
            CartSnapshot(id, lines(id), options(id))
        }

    // Rejects a stale snapshot with check, so the failure is an IllegalStateException. Every
    // payment's fiscalCode must belong to an enabled, non-protocol payment type. Commands are
    // built before any write, so a failure there leaves nothing inserted. The sale becomes
    // 'pending' with its net amount, a dispatch row stores the command payload, and cardStage
    // starts at 'detect' when any payment is a card.
    fun begin(expected: CartSnapshot, payments: List<Payment>, destination: String = ""): Dispatch = transaction {
        val id = cartId(it); val list = lines(id)
        check(expected.id == id && expected.lines == list && expected.options == options(id)) {
            "Bonul s-a modificat. Redeschide încasarea."
        }
        val enabled = CatalogStore(this).paymentTypes().filter { it.enabled && !it.protocol }.map { it.code }.toSet()
        require(payments.all { it.fiscalCode in enabled }) { context.getString(R.string.ui_enable_payment_method) }
        val commands = receiptCommands(id, list, payments, expected.options)
        // Positions follow the list index, which is the order payments later reads back.
        payments.forEachIndexed { i, p ->
            it.execSQL(
                    "INSERT INTO sale_payments(sale,position,tender,received,fiscalCode,label) VALUES(?,?,?,?,?,?)",
                    arrayOf<Any?>(
                            id,
                            i,
                            p.tender.name,
                            p.received,
                            p.fiscalCode,
                            p.label
                    )
            )
        }
        // A single tender name is stored only when all payments share one fiscal code. Two cash
        // payments give that tender's name, cash plus card gives MIXED, and an empty list also
        // gives MIXED because distinctBy yields size 0.
        val dominant = if (payments.distinctBy { it.fiscalCode }.size == 1) payments.first().tender.name else "MIXED"
        it.execSQL(
                "UPDATE sales SET state='pending',stamp=?,amount=?,tender=?,operatorName=? WHERE id=?",
                arrayOf<Any?>(
                        System.currentTimeMillis(),
                        net(expected.options, list),
                        dominant,
                        operatorName(),
                        id
                )
        )
        // Clearing every other flag before inserting this dispatch, whose showError defaults to 1,
        // leaves at most one flagged dispatch.
        it.execSQL("UPDATE fiscal_dispatch SET showError=0 WHERE showError=1")
        it.execSQL(
                "INSERT INTO fiscal_dispatch(sale,payload,destination,cardStage) VALUES(?,?,?,?)",
                arrayOf(
                        id,
                        JSONArray(commands).toString(),
                        destination,
                        if (payments.any { p -> p.tender == Tender.CARD }) "detect" else ""
                )
        )
        ReceiptTaxSnapshot.freeze(it, id)
        ReceiptOutbox.track(it, id, "pending")
        Dispatch(id, commands)
    }

    // Allowed only for a pending, review or rejected sale whose stored destination equals the
    // given non-empty one. The payload must begin with this sale's job id and contain no other job
    // id. The dispatch must be marked notStarted, or the caller must confirm the receipt was not
    // issued.
    fun retryDispatch(id: String, destination: String, confirmedNotIssued: Boolean = false): Dispatch = transaction {
            val dispatch =
                    rows(
                            """SELECT d.payload,d.destination,d.notStarted FROM fiscal_dispatch d JOIN sales s ON s.id=d.sale
            WHERE d.sale=? AND s.state IN ('pending','review','rejected')""",
                            arrayOf(id)
                    ) { Triple(it.getString(0), it.getString(1), it.getInt(2) == 1) }.singleOrNull()
            check(dispatch != null && dispatch.second == destination && destination.isNotEmpty()) {
                context.getString(R.string.fiscal_retry_destination)
            }
            val array = JSONArray(dispatch.first)
            val previous = (0 until array.length()).map { array.getString(it) }
            // The first entry must match exactly, while any later job id is detected ignoring
            // case.
            check(previous.firstOrNull() == "JOBID^$id" && previous.drop(1).none { it.startsWith("JOBID^", true) })
            check(dispatch.third || confirmedNotIssued) { context.getString(R.string.retry_verify) }
            val cardStage = cardStage(id)
            // A card payment still in progress is resent under the same job.
            if (cardStage.isNotEmpty() && cardStage != "declined") {
                it.execSQL("UPDATE sales SET state='pending' WHERE id=?", arrayOf(id))
                it.execSQL(
                        "UPDATE fiscal_dispatch SET showError=CASE WHEN sale=? THEN 1 ELSE 0 END",
                        arrayOf(id)
                )
                ReceiptOutbox.track(it, id, "pending")
                return@transaction Dispatch(id, previous)
            }
            // Otherwise the attempt moves to a new sale id: only the first command is replaced
            // with the new job id, and all other commands keep their order.
            val newId = UUID.randomUUID().toString()
            val commands = listOf("JOBID^$newId") + previous.drop(1)
            // Copies totals, discount, fiscal code, operator and reference into the new pending
            // sale; the cart lines and payments are copied right after.
            it.execSQL(
                    """INSERT INTO sales(id,state,stamp,amount,tender,discountMode,discountValue,fiscalCode,operatorName,reference)
            SELECT ?,'pending',?,amount,tender,discountMode,discountValue,fiscalCode,operatorName,reference
            FROM sales WHERE id=?""",
                    arrayOf<Any>(newId, System.currentTimeMillis(), id)
            )
            CatalogCart.copy(it, id, newId, false)
            it.execSQL(
                    """INSERT INTO sale_payments(sale,position,tender,received,fiscalCode,label)
            SELECT ?,position,tender,received,fiscalCode,label FROM sale_payments WHERE sale=?""",
                    arrayOf(newId, id)
            )
            // The old sale is voided, and a newline plus a pointer to the new id is appended to
            // its info.
            it.execSQL(
                    "UPDATE sales SET state='void', info=info || char(10) || ? WHERE id=?",
                    arrayOf("JOBID → $newId", id)
            )
            // Read before the old dispatch row is deleted, since cardStage reads that row. At this
            // point the stage is either empty or 'declined', and a declined card payment restarts
            // detection on the new attempt.
            val nextStage = if (cardStage(id) == "declined") "detect" else ""
            // Exactly one old dispatch row must be removed, or the whole retry rolls back.
            check(it.delete("fiscal_dispatch", "sale=?", arrayOf(id)) == 1)
            it.execSQL("UPDATE fiscal_dispatch SET showError=0 WHERE showError=1")
            it.execSQL(
                    "INSERT INTO fiscal_dispatch(sale,payload,destination,cardStage) VALUES(?,?,?,?)",
                    arrayOf(
                            newId,
                            JSONArray(commands).toString(),
                            destination,
                            nextStage
                    )
            )
            ReceiptOutbox.replaceAttempt(it, id, newId, "pending")
            Dispatch(newId, commands)
        }

    // True only for a review or rejected sale whose dispatch is not yet marked zIssued and whose
    // info DailyReportZ.required accepts. A missing row gives false.
    fun needsReportZ(id: String): Boolean =
            rows(
                            """SELECT s.info FROM sales s JOIN fiscal_dispatch d ON d.sale=s.id
        WHERE s.id=? AND s.state IN ('review','rejected') AND d.zIssued=0""",
                            arrayOf(id)
                    ) { DailyReportZ.required(it.getString(0)) }
                    .singleOrNull() == true

    @Throws(JSONException::class)
    fun reportZCommands(id: String, destination: String): List<String> {
            check(needsReportZ(id)) { context.getString(R.string.z_not_needed) }
            val payload =
                    rows(
                                    "SELECT payload FROM fiscal_dispatch WHERE sale=? AND destination=?",
                                    arrayOf(id, destination)
                            ) { it.getString(0) }
                            .singleOrNull()
            check(payload != null) { context.getString(R.string.fiscal_retry_destination) }
            val array = JSONArray(payload)
            val commands = (0 until array.length()).map { array.getString(it) }
            check(commands.firstOrNull() == "JOBID^$id")
            return buildList {
                add("JOBID^z-$id")
                commands.filterTo(this) { it.startsWith("ID^", true) }
                add("Z")
            }
        }

    // Once this is set, needsReportZ returns false for the sale; an id without a dispatch row
    // updates nothing.
    fun markReportZIssued(id: String) {
            writableDatabase.execSQL("UPDATE fiscal_dispatch SET zIssued=1 WHERE sale=?", arrayOf(id))
        }

    // False when the sale has no dispatch row.
    fun receiptNotStarted(id: String): Boolean =
            rows("SELECT notStarted FROM fiscal_dispatch WHERE sale=?", arrayOf(id)) {
                        it.getInt(0) == 1
                    }
                    .singleOrNull() == true
    // Empty both when no dispatch exists and when the payment has no card stage.
    fun cardStage(id: String): String = rows(
            "SELECT cardStage FROM fiscal_dispatch WHERE sale=?",
            arrayOf(id)
    ) { it.getString(0) }.singleOrNull().orEmpty()
    // Throws unless exactly one dispatch row was updated, so saving a stage for a sale without a
    // dispatch fails.
    fun saveCardStage(id: String, stage: String) {
            val updated = writableDatabase.compileStatement(
                    "UPDATE fiscal_dispatch SET cardStage=? WHERE sale=?"
            ).use {
                it.bindString(1, stage)
                it.bindString(2, id)
                it.executeUpdateDelete() == 1
            }
            check(updated)
        }
    // Same condition retryDispatch uses to resend a card payment under its existing job instead of
    // creating a new sale.
    fun usesSameCardJob(id: String) = cardStage(id).let { it.isNotEmpty() && it != "declined" }
    fun hasDispatch(id: String): Boolean =
            rows("SELECT 1 FROM fiscal_dispatch WHERE sale=?", arrayOf(id)) { true }.isNotEmpty()

    // Clears the flag that unacknowledgedDispatch looks for, for this sale only.
    fun deferDispatch(id: String) {
            writableDatabase.execSQL("UPDATE fiscal_dispatch SET showError=0 WHERE sale=?", arrayOf(id))
        }

    // Returns the id and info of the newest still-unfinished sale whose dispatch keeps its error
    // flag, or null when there is none.
    fun unacknowledgedDispatch(): Pair<String, String>? =
            rows(
                            """SELECT s.id,s.info FROM sales s
        JOIN fiscal_dispatch d ON d.sale=s.id WHERE d.showError=1 AND s.state IN ('pending','review','rejected')
        ORDER BY s.stamp DESC LIMIT 1""",
                            emptyArray()
                    ) { it.getString(0) to it.getString(1) }
                    .firstOrNull()

    // Only a pending, review or rejected sale changes state, and the outbox is told only when a
    // row actually changed. 'issued' and 'void' remove the dispatch, while 'review' and 'rejected'
    // keep it and record notStarted for a later retry.
    fun finish(id: String, state: String, info: String, notStarted: Boolean = false) {
        require(state in setOf("issued", "review", "void", "rejected"))
        transaction {
            val updated =
                    it.compileStatement(
                                    "UPDATE sales SET state=?,info=? WHERE id=? AND state IN ('pending','review','rejected')"
                            )
                            .use { statement ->
                                statement.bindString(1, state)
                                statement.bindString(2, info)
                                statement.bindString(3, id)
                                statement.executeUpdateDelete()
                            }
            if (updated == 1) ReceiptOutbox.track(it, id, state)
            if (state == "issued" || state == "void") {
                it.delete("fiscal_dispatch", "sale=?", arrayOf(id))
            } else {
                it.execSQL(
                        "UPDATE fiscal_dispatch SET notStarted=? WHERE sale=?",
                        arrayOf<Any>(if (notStarted) 1 else 0, id)
                )
            }
        }
    }

    // Every non-cart sale, held ones included, newest first; rowid breaks ties between equal
    // stamps.
    fun history(): List<Sale> =
            rows(
                    "SELECT id,state,stamp,amount,info,reference,operatorName FROM sales WHERE state!='cart' ORDER BY stamp DESC,rowid DESC",
                    emptyArray()
            ) { sale(it) }
            
    fun savedSale(id: String): Sale? =
            rows(
                    "SELECT id,state,stamp,amount,info,reference,operatorName FROM sales WHERE id=? AND state!='cart'",
                    arrayOf(id)
            ) { sale(it) }.singleOrNull()

    // Voids an unfinished sale and removes its dispatch, failing unless exactly one sale was
    // voided. It then recreates the sale as a new held receipt with a fresh id, the same lines and
    // the same discount, fiscal code, operator and reference, so it can be resumed later. Payments
    // and tender are not copied, and outbox tracking moves to the new id as held.
    fun recoverUnissued(id: String): Unit = transaction {
            require(it.compileStatement(
                            "UPDATE sales SET state='void' WHERE id=? AND state IN ('review','pending','rejected')"
                    ).use { s -> s.bindString(1, id); s.executeUpdateDelete() } == 1)
            it.delete("fiscal_dispatch", "sale=?", arrayOf(id))
            val newId = UUID.randomUUID().toString()
            it.execSQL(
                    "INSERT INTO sales(id,state,stamp,amount,discountMode,discountValue,fiscalCode,operatorName,reference) SELECT ?,'held',?,amount,discountMode,discountValue,fiscalCode,operatorName,reference FROM sales WHERE id=?",
                    arrayOf(newId, System.currentTimeMillis(), id)
            )
            CatalogCart.copy(it, id, newId)
            ReceiptOutbox.replaceAttempt(it, id, newId, "held")
        }
}
