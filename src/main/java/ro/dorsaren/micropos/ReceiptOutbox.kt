/*
 * Keeps an outbox table of sale receipts to upload, one row per sale holding its current attempt
 * id, a revision that only grows, and acknowledged/failed marks that store the last revision each
 * outcome reached. A row is pending while both marks are below its revision, so any later track
 * call makes a finished row pending again. install seeds the table from existing sales, and track
 * and replaceAttempt bump revisions as states change. batch claims pending rows for a tenant and
 * builds JSON payloads, and record then writes each upload's outcome.
 */
package ro.dorsaren.micropos

import android.database.sqlite.SQLiteDatabase
import java.math.BigDecimal
import java.math.RoundingMode
import org.json.JSONArray
import org.json.JSONObject

object ReceiptOutbox {
    /**
     * Upper bound on rows returned by one batch call.
     */
    const val batchSize = 16

    fun install(db: SQLiteDatabase) {
        db.execSQL(
            """CREATE TABLE cloud_receipt_outbox (
            id TEXT PRIMARY KEY NOT NULL, attempt TEXT UNIQUE NOT NULL,
            revision INTEGER NOT NULL, firstStamp INTEGER NOT NULL, state TEXT NOT NULL,
            tenant TEXT, acknowledged INTEGER NOT NULL DEFAULT 0, failed INTEGER NOT NULL DEFAULT 0)"""
        )
        // Sale id serves as both row id and attempt; max(1,stamp) keeps revision above the default
        // marks of 0, so every seeded row starts pending.
        db.execSQL(
            """INSERT INTO cloud_receipt_outbox(id,attempt,revision,firstStamp,state)
            SELECT id,id,max(1,stamp),stamp,state FROM sales WHERE state IN ('held','pending','review','rejected','issued')"""
        )
    }

    /**
     * Revision becomes the current millis, or old+1 when that is not larger, so it rises strictly
     * on each call; e.g. revision 1000 with now 900 gives 1001.
     */
    fun track(db: SQLiteDatabase, attempt: String, state: String) {
        val now = System.currentTimeMillis()
        db.execSQL(
            "UPDATE cloud_receipt_outbox SET revision=max(revision+1,?),state=? WHERE attempt=?",
            arrayOf<Any>(now, state, attempt)
        )
        // These two states only update an existing row and never create one.
        if (state == "resumed" || state == "void") return
        // The primary key on id and the unique attempt make this a no-op when a row already
        // exists; with no sale whose id equals attempt, nothing is inserted.
        db.execSQL(
            """INSERT OR IGNORE INTO cloud_receipt_outbox(id,attempt,revision,firstStamp,state)
            SELECT id,id,?,stamp,? FROM sales WHERE id=?""",
            arrayOf<Any>(now, state, attempt)
        )
    }

    /**
     * Renames the row's attempt, then bumps it under the new id; with no row for previous, track
     * may insert one from a sale whose id is next.
     */
    fun replaceAttempt(db: SQLiteDatabase, previous: String, next: String, state: String) {
        db.execSQL("UPDATE cloud_receipt_outbox SET attempt=? WHERE attempt=?", arrayOf(next, previous))
        track(db, next, state)
    }

    /**
     * Selecting and claiming unowned rows share one transaction; picks this tenant's rows or
     * unowned ones stamped at or after since, lowest revision first, ties by id.
     */
    fun batch(store: Store, tenant: String, since: Long): List<Upload> {
        val db = store.writableDatabase
        db.beginTransactionNonExclusive()
        try {
            val items = db.rawQuery(
                """SELECT id,attempt,revision,firstStamp,state FROM cloud_receipt_outbox
                WHERE (tenant=? OR (tenant IS NULL AND firstStamp>=?)) AND acknowledged<revision AND failed<revision
                ORDER BY revision,id LIMIT $batchSize""",
                arrayOf(tenant, since.toString())
            ).use { c ->
                buildList {
                    while (c.moveToNext()) {
                        // A missing sale yields zero totals and empty lines and payments in the
                        // payload.
                        val sale = store.savedSale(c.getString(1))
                        add(Upload(c.getString(0), c.getLong(2), payload(store, c.getString(1), c.getLong(2), c.getString(4), sale, c.getLong(3))))
                    }
                }
            }
            // Rows picked up without a tenant now belong to this one.
            items.forEach {
                db.execSQL(
                    "UPDATE cloud_receipt_outbox SET tenant=? WHERE id=? AND tenant IS NULL",
                    arrayOf(tenant, it.id)
                )
            }
            db.setTransactionSuccessful()
            return items
        } finally {
            db.endTransaction()
        }
    }

    /**
     * max() stops a late result for an older revision from lowering the mark; if revision moved on
     * after batch, the row stays pending. Only rows owned by this tenant change.
     */
    fun record(store: Store, tenant: String, item: Upload, success: Boolean) {
        val column = if (success) "acknowledged" else "failed"
        store.writableDatabase.execSQL(
            "UPDATE cloud_receipt_outbox SET $column=max($column,?) WHERE id=? AND tenant=?",
            arrayOf<Any>(item.revision, item.id, tenant)
        )
    }

    /**
     * True only where the latest revision failed; rows bumped since their failure do not count.
     */
    fun hasErrors(store: Store, tenant: String): Boolean =
        store.readableDatabase.rawQuery(
            "SELECT 1 FROM cloud_receipt_outbox WHERE tenant=? AND failed=revision LIMIT 1",
            arrayOf(tenant)
        ).use { it.moveToFirst() }

    private fun payload(
        store: Store,
        attempt: String,
        revision: Long,
        state: String,
        sale: Sale?,
        firstStamp: Long
    ): JSONObject {
        val all = sale?.let { store.lines(attempt) }.orEmpty()
        val sellable = all.filterNot { it.product.excluded }
        // Only non-excluded lines absorb the deduction, in proportion to their amounts.
        val saleableTotal = sellable.sumOf(::amount)
        // Clamping keeps the deduction between 0 and saleableTotal. Whenever deduction > 0,
        // saleableTotal is also > 0, so the division is safe.
        val deduction = (total(all) - (sale?.amount ?: 0L)).coerceIn(0L, saleableTotal)
        var allocatedTotal = 0L
        val lines = JSONArray().apply {
            var running = 0L
            all.forEach { line ->
                val product = line.product
                var gross = amount(line)
                // Spread the difference between line total and sale amount over non-excluded lines, proportionally.
                if (!product.excluded && deduction > 0L) {
                    running += gross
                    val cumulative = BigDecimal
                        .valueOf(running).multiply(BigDecimal.valueOf(deduction))
                        .divide(BigDecimal.valueOf(saleableTotal), 0, RoundingMode.HALF_UP)
                        .longValueExact()
                    gross -= cumulative - allocatedTotal
                    allocatedTotal = cumulative
                }
                put(
                    JSONObject()
                        .put("name", product.name)
                        .put("quantityMilli", line.milli)
                        .put("unitPriceMinor", product.price)
                        .put("vatGroup", product.vat)
                        .put("vatRateBasisPoints", product.vatRate ?: JSONObject.NULL)
                        .put("amountMinor", gross)
                )
            }
        }
        val payments = JSONArray().apply {
            // Payments are capped at the sale amount in order, and zero shares are dropped; amount
            // 1000 with payments 600 and 700 sends 600 and 400.
            var remaining = sale?.amount ?: 0L
            if (sale != null) store.payments(attempt).forEach { payment ->
                val applied = minOf(remaining, payment.received)
                if (applied > 0L) put(
                    JSONObject()
                        .put("name", payment.label.ifBlank { payment.tender.label })
                        .put("amountMinor", applied)
                )
                remaining -= applied
            }
        }
        // saleUnixMillis falls back to firstStamp without a sale; fiscalConfirmation is sent only
        // when issued, without control characters and cut to 240 characters.
        return JSONObject()
            .put("revision", revision)
            .put("attemptId", attempt)
            .put("state", state)
            .put("saleUnixMillis", sale?.time ?: firstStamp)
            .put("totalMinor", sale?.amount ?: 0L)
            .put("fiscalConfirmation", if (state == "issued") sale?.info.orEmpty().filterNot(Char::isISOControl).take(240) else JSONObject.NULL)
            .put("lines", lines)
            .put("payments", payments)
    }

    /**
     * Carries the row id and revision that record needs to mark the outcome.
     */
    data class Upload(val id: String, val revision: Long, val payload: JSONObject)
}
