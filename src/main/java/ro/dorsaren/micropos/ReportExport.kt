/*
 * Writes a ReportView to a caller-owned stream, either as UTF-8 CSV or as an A4 PDF drawn with one
 * shared Paint. Both formats turn string resource ids into text through the caller's text
 * function. In pdf, local functions share the current page, the y cursor and the page number:
 * startPage finishes the previous page and draws a header, ensure starts a new page when the next
 * block would pass y 800, and line wraps text and draws it. Neither export closes the stream.
 */
package ro.dorsaren.micropos

import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import java.io.BufferedWriter
import java.io.IOException
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.math.BigDecimal

object ReportExport {
    @Throws(IOException::class)
    fun csv(report: ReportView, stream: OutputStream, text: (Int) -> String) {
        val output = BufferedWriter(OutputStreamWriter(stream, Charsets.UTF_8), 8 * 1024)
        // The byte-order mark lets spreadsheet programs detect that the file is UTF-8.
        output.write('\uFEFF'.code)
        output.row(text(report.kind.title))
        output.row(report.period.label(text))
        // The header has five columns, in the same order as the values written for each row below.
        output.row(
            text(R.string.ui_name),
            text(R.string.report_quantity),
            text(R.string.ui_amount_lei),
            text(R.string.report_details),
            text(R.string.report_payments_by_type),
        )
        report.rows.forEach { row ->
            output.row(row.label, row.quantity, row.amount.csvAmount(), row.detail, row.paymentDetails)
        }
        // Flushing pushes the buffered text out without closing the writer, so the stream stays
        // open for the caller.
        output.flush()
    }

    @Throws(IOException::class)
    fun pdf(report: ReportView, stream: OutputStream, ink: Int, muted: Int, accent: Int, text: (Int) -> String) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        val document = PdfDocument()
        try {
            var page: PdfDocument.Page? = null
            var y = 0f
            var number = 0

            // Page numbers start at 1, and content begins at y 100, below the header rule drawn at
            // y 78 to 80.
            fun startPage() {
                page?.let(document::finishPage)
                number += 1
                val next = document.startPage(PdfDocument.PageInfo.Builder(
                    PDF_WIDTH,
                    PDF_HEIGHT,
                    number,
                ).create())
                page = next
                y = 100f
                paint.style(18f, ink, true)
                next.canvas.drawText(text(report.kind.title), MARGIN.toFloat(), 48f, paint)
                paint.style(10f, muted)
                next.canvas.drawText(report.period.label(text), MARGIN.toFloat(), 68f, paint)
                // The page label starts 94 points left of the right edge, at x 559 - 94 = 465.
                next.canvas.drawText("MicroPOS  ·  $number", CONTENT_RIGHT - 94f, 68f, paint)
                paint.color = accent
                next.canvas.drawRect(MARGIN.toFloat(), 78f, CONTENT_RIGHT.toFloat(), 80f, paint)
            }

            fun ensure(height: Float) {
                // A threshold of 800 leaves a bottom margin of 42 on the 842-point page.
                if (y + height > 800f) startPage()
            }

            fun line(value: String, size: Float = 10f, bold: Boolean = false) {
                paint.style(size, ink, bold)
                value.wrap(510f, paint).forEach { row ->
                    ensure(size + 5f)
                    // The style is set again here because ensure may have called startPage, which
                    // changes the paint's size, colour and typeface.
                    paint.style(size, ink, bold)
                    page!!.canvas.drawText(row, MARGIN.toFloat(), y, paint)
                    y += size + 5f
                }
            }

            startPage()
            line(
                "${text(R.string.report_net)}   ${money(report.net)}     ·     " +
                    "${text(R.string.ui_receipts)}   ${report.receipts}",
                size = 12f,
                bold = true,
            )
            line("${text(R.string.report_quantities)}   ${report.sold}")
            if (report.kind == ReportKind.DAILY) {
                report.paymentTotals.forEach { (name, amount) ->
                    line("$name   ${money(amount)}")
                }
            }
            y += 12f

            report.rows.forEach { row ->
                paint.style(11f, ink, true)
                val amount = money(row.amount)
                // This leaves room for the right-aligned amount plus a 15-point gap; an amount 60
                // wide gives 559 - 36 - 60 - 15 = 448.
                val labelWidth = CONTENT_RIGHT - MARGIN - paint.measureText(amount) - 15f
                val labelRows = row.label.wrap(labelWidth.coerceAtLeast(90f), paint)
                paint.style(10f, muted)
                val detail = listOf(row.quantity, row.detail, row.paymentDetails)
                    .filter { it.isNotBlank() }
                    .joinToString("  ·  ")
                val detailRows = detail.wrap(520f, paint)
                // This keeps a row's label and details together on one page. The cap of 680 means
                // a block that starts at the top of a fresh page (100 + 680 = 780) never forces
                // another break.
                ensure(minOf(680f, labelRows.size * 15f + detailRows.size * 14f + 10f))

                labelRows.forEachIndexed { index, value ->
                    ensure(15f)
                    paint.style(11f, ink, true)
                    page!!.canvas.drawText(value, MARGIN.toFloat(), y, paint)
                    // Only the first label row carries the amount, right-aligned by its measured
                    // width.
                    if (index == 0) {
                        page!!.canvas.drawText(
                            amount,
                            CONTENT_RIGHT - paint.measureText(amount),
                            y,
                            paint,
                        )
                    }
                    y += 15f
                }
                detailRows.forEach { value ->
                    ensure(14f)
                    paint.style(10f, muted)
                    page!!.canvas.drawText(value, MARGIN.toFloat(), y, paint)
                    y += 14f
                }
                y += 8f
            }

            // page is not null here, since startPage already ran before the summary lines.
            document.finishPage(page!!)
            document.writeTo(stream)
        } finally {
            // Closing the document releases it even when drawing or writing fails.
            document.close()
        }
    }

    /**
     * Amounts are in hundredths, so 12345 becomes "123.45" and -5 becomes "-0.05".
     */
    private fun Long.csvAmount() = BigDecimal.valueOf(this, 2).toPlainString()

    @Throws(IOException::class)
    private fun BufferedWriter.row(vararg values: String) {
        write(values.joinToString(",") { it.csvValue() })
        write("\r\n")
    }

    // Quotes the value and prefixes text that a spreadsheet could read as a formula.
    private fun String.csvValue(): String {
        // && binds tighter than ||. A leading =, +, - or @ is prefixed only when the whole value
        // does not parse as a number, so "-12.5" stays as it is and "=SUM(A1)" becomes
        // "'=SUM(A1)". A leading tab or carriage return is always prefixed.
        val protectedFormula = trimStart().firstOrNull() in formulaStarts &&
            toBigDecimalOrNull() == null || startsWith('\t') || startsWith('\r')
        // Every value is quoted, with inner quotes doubled: a"b becomes "a""b".
        return "\"${(if (protectedFormula) "'$this" else this).replace("\"", "\"\"")}\""
    }

    private fun Paint.style(size: Float, color: Int, bold: Boolean = false) {
        this.color = color
        textSize = size
        typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
    }

    // Splits each line into rows that fit the width, breaking at the last space when possible.
    private fun String.wrap(maxWidth: Float, paint: Paint): List<String> {
        val rows = mutableListOf<String>()
        // An empty line gives no rows, because the while loop is skipped.
        lines().forEach { paragraph ->
            var remaining = paragraph
            while (remaining.isNotEmpty()) {
                // The count is at least 1, so a glyph wider than maxWidth still advances the loop
                // and it ends.
                var count = paint.breakText(remaining, true, maxWidth, null).coerceAtLeast(1)
                if (count < remaining.length) {
                    // The break falls at the last space at or before count, and that space leaves
                    // the row. With "ab cd" and count 4, the space at 2 gives "ab", then "cd".
                    val space = remaining.lastIndexOf(' ', count)
                    if (space > 0) count = space
                } else {
                    count = remaining.length
                }
                rows += remaining.take(count)
                // trimStart drops the spaces at the break so the next row does not start with one.
                remaining = remaining.drop(count).trimStart()
            }
        }
        return rows
    }

    /**
     * 595 by 842 points is A4 size.
     */
    private const val PDF_WIDTH = 595
    private const val PDF_HEIGHT = 842
    private const val MARGIN = 36
    private const val CONTENT_RIGHT = PDF_WIDTH - MARGIN
    private val formulaStarts = setOf('=', '+', '-', '@')
}
