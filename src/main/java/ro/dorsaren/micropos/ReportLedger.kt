/*
 * Reads sales from SQLite for the report screens: a paged, searchable list of documents, and whole
 * receipts with their lines and payments. Each query builds its WHERE text and its list of bound
 * arguments side by side, so any helper that adds a placeholder must add its value in the same
 * order. Receipts come from one UNION query whose rows arrive grouped by sale. visitReceipts folds
 * those rows back into ReportReceipt objects and passes each finished one to a callback: report
 * feeds them to a ReportAccumulator, and document keeps the match.
 */
package ro.dorsaren.micropos

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import java.util.Locale

class ReportLedger(
    private val db: SQLiteDatabase,
    private val text: (Int) -> String,
) {
    /**
     * Adds nothing for an unbounded period; otherwise it binds a half-open range, so a sale
     * stamped exactly at until falls into the next period.
     */
    private fun periodFilter(period: ReportPeriod, args: MutableList<String>): String {
        val from = period.from ?: return ""
        args.add(from.toString())
        args.add(period.until.toString())
        return " AND s.stamp >= ? AND s.stamp < ?"
    }

    // GLOB pattern that escapes wildcards and matches Romanian letters with or without diacritics
    private fun articlePattern(query: String) = buildString {
        // Example: the query "Ras" becomes *r[aăĂâÂ][sșȘşŞ]*. The classes also list upper-case
        // diacritics because SQLite's built-in lower() only folds ASCII letters.
        append('*')
        query.lowercase(Locale.ROOT).forEach { character ->
            val escaped = when (character) {
                '*', '?', '[' -> "[$character]"
                'a', 'â', 'ă' -> "[aăĂâÂ]"
                'i', 'î' -> "[iîÎ]"
                's', 'ş', 'ș' -> "[sșȘşŞ]"
                't', 'ţ', 'ț' -> "[tțȚţŢ]"
                else -> character.toString()
            }
            append(escaped)
        }
        append('*')
    }

    fun documents(
        period: ReportPeriod,
        search: String,
        state: DocumentState,
        after: Sale?,
    ): DocumentPage {
        // Arguments are appended in the same order as their placeholders are written into where.
        val args = mutableListOf<String>()
        val where = buildString {
            append(state.predicate)
            append(periodFilter(period, args))
            if (search.isNotBlank()) {
                val query = search.trim()
                append(
                    """ AND (
                    instr(lower(s.info),lower(?))>0 OR instr(lower(s.operatorName),lower(?))>0
                    OR instr(lower(s.reference),lower(?))>0 OR instr(lower(s.id),lower(?))>0
                    OR instr(lower(s.fiscalCode),lower(?))>0
                    OR EXISTS (SELECT 1 FROM lines l WHERE l.sale=s.id AND lower(l.name) GLOB ?)
                )""",
                )
                // The five instr placeholders take the trimmed text as typed, and the sixth, the
                // GLOB, takes the diacritic-tolerant pattern.
                repeat(5) { args.add(query) }
                args.add(articlePattern(query))
            }
            // Keyset paging from the last sale of the previous page; the condition mirrors ORDER
            // BY stamp DESC, id DESC, so sales that share a stamp are neither skipped nor
            // repeated.
            if (after != null) {
                append(" AND (s.stamp < ? OR (s.stamp = ? AND s.id < ?))")
                args.add(after.time.toString())
                args.add(after.time.toString())
                args.add(after.id)
            }
        }
        // One row more than a page is read to tell whether another page follows
        val rows = db.rawQuery(
            """SELECT s.id,s.state,s.stamp,s.amount,s.info,s.reference,s.operatorName FROM sales s
            WHERE $where ORDER BY s.stamp DESC,s.id DESC LIMIT 21""",
            args.toTypedArray(),
        ).use { cursor -> generateSequence { if (cursor.moveToNext()) cursor.sale() else null }.toList() }
        // Example: if 21 rows come back, the page shows 20 and reports that more follow; 20 or
        // fewer rows means this is the last page.
        return DocumentPage(rows.take(20), rows.size > 20)
    }

    /**
     * Only issued sales count. Receipts reach the accumulator ordered by sale id, not by stamp.
     */
    fun report(period: ReportPeriod, kind: ReportKind): ReportView {
        val args = mutableListOf<String>()
        val where = "s.state='issued'${periodFilter(period, args)}"
        val builder = ReportAccumulator(period, kind, text)
        visitReceipts(where, args, builder::add)
        return builder.result()
    }

    /**
     * Returns null when no issued sale has this id.
     */
    fun document(id: String): ReportReceipt? {
        var found: ReportReceipt? = null
        visitReceipts("s.id=? AND s.state='issued'", listOf(id)) { receipt -> found = receipt }
        return found
    }

    // Rows come ordered per sale: part 0 is the header, part 1 the lines, part 2 the payments
    private fun visitReceipts(where: String, args: List<String>, accept: (ReportReceipt) -> Unit) {
        // The three branches share 15 columns: 0 sale, 1 part, 2 sequence, 3–5 numbers, 6–9 texts,
        // 10 number, 11 discount mode, then the sort keys. For lines, family is the parent's
        // entry, so a parent sorts before its children; attribute-slot children come next in slot
        // order, and other children follow.
        val sql = """WITH chosen AS (
            SELECT s.id,s.stamp,s.amount,s.info,s.operatorName AS op,s.reference AS ref,s.fiscalCode
            FROM sales s WHERE $where)
            SELECT h.id AS sale,0 AS part,0 AS sequence,h.stamp AS n1,h.amount AS n2,0 AS n3,
                   h.info AS t1,h.op AS t2,h.ref AS t3,h.fiscalCode AS t4,0 AS n4,'VALUE' AS t5,
                   0 AS family,0 AS childType,0 AS slot FROM chosen h
            UNION ALL
            SELECT h.id,1,l.entry,l.qty,l.price,l.excluded,l.name,l.category,l.unit,l.attributes,l.discountValue,l.discountMode,
                   CASE WHEN l.parent=0 THEN l.entry ELSE l.parent END,
                   CASE WHEN l.parent=0 THEN 0 WHEN l.attributeSlot>=0 THEN 1 ELSE 2 END,l.attributeSlot
              FROM chosen h JOIN lines l ON l.sale=h.id
            UNION ALL
            SELECT h.id,2,p.position,p.received,p.fiscalCode,0,p.tender,p.label,'','',0,'VALUE',0,0,0
              FROM chosen h JOIN sale_payments p ON p.sale=h.id
            ORDER BY sale,part,family,childType,slot,sequence"""
        db.rawQuery(sql, args.toTypedArray()).use { cursor ->
            var current: DocumentHeader? = null
            var fiscalCode = ""
            val items = mutableListOf<ReportItem>()
            val payments = mutableListOf<Pair<String, Long>>()
            // Flushes the receipt collected for the previous header and resets the buffers. The
            // lists are copied because they are reused for the next sale.
            fun emit() {
                val header = current
                if (header != null) {
                    accept(
                        ReportReceipt(
                            id = header.id,
                            stamp = header.stamp,
                            net = header.net,
                            number = header.number,
                            operator = header.operator,
                            reference = header.reference,
                            fiscalCode = fiscalCode,
                            lines = items.toList(),
                            payments = payments.toList(),
                        ),
                    )
                }
                items.clear()
                payments.clear()
            }
            // Column 1 holds the part number, which selects how the rest of the row is read.
            while (cursor.moveToNext()) when (cursor.getInt(1)) {
                0 -> {
                    emit()
                    current = DocumentHeader(
                        cursor.getString(0),
                        cursor.getLong(3),
                        cursor.getLong(4),
                        cursor.clean(6),
                        cursor.clean(7),
                        cursor.clean(8),
                    )
                    // On a header row, column 9 holds the sale's fiscalCode. It becomes the
                    // receipt's fiscal code.
                    fiscalCode = cursor.clean(9)
                }
                // DiscountMode.valueOf throws if column 11 holds a name that is not a DiscountMode
                // constant. A blank unit falls back to "buc".
                1 -> {
                    items.add(
                        ReportItem(
                            cursor.clean(6),
                            cursor.clean(7),
                            cursor.clean(8).ifBlank { "buc" },
                            cursor.getLong(3),
                            cursor.getLong(4),
                            cursor.getInt(5) != 0,
                            cursor.clean(9).attributes(),
                            LineDiscount(DiscountMode.valueOf(cursor.clean(11)), cursor.getLong(10)),
                        ),
                    )
                }
                // The label comes from tenderLabel; when that is blank, the raw tender code in
                // column 6 is used instead. The amount received is read from column 3.
                2 -> payments.add(
                    tenderLabel(cursor.getInt(4), cursor.clean(7), text).ifBlank {
                        when (val code = cursor.clean(6)) {
                            "CASH" -> text(R.string.report_cash)
                            "CARD" -> text(R.string.report_card)
                            "OTHER" -> text(R.string.report_other)
                            else -> code.ifBlank { text(R.string.report_unspecified_tender) }
                        }
                    } to cursor.getLong(3),
                )
            }
            // The last sale has no following header row to trigger its flush.
            emit()
        }
    }

    /**
     * A NULL column becomes an empty string.
     */
    private fun Cursor.clean(column: Int) = getString(column).orEmpty()
    /**
     * Blank text or an empty JSON-style array means no attribute choices.
     */
    private fun String.attributes() = if (isBlank() || this == "[]") emptyList() else CatalogCart.choices(this)
}
