// Stand-in for android.graphics.pdf.PdfDocument, whose Skia PDF back end Robolectric lacks (its
// native document is never created, so every call fails with "document is closed!"). Each page's
// canvas keeps the text drawn on it, and writeTo writes a plain PDF with that text at its place in
// Helvetica (WinAnsi: a character it lacks becomes "?"); shapes are not kept. The test class needs
// @Config(shadows = [PdfStandIn::class]); PdfStandIn.texts reads a written file's text back.
package ro.dorsaren.micropos.stubs

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.nio.charset.Charset
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfDocument::class)
class PdfStandIn {
    private class Recorder(val info: PdfDocument.PageInfo) : Canvas() {
        val content = StringBuilder()

        override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
            val escaped = String(text.toByteArray(WIN), Charsets.ISO_8859_1).replace("\\", "\\\\")
                .replace("(", "\\(").replace(")", "\\)")
            content.append("BT /F1 ${paint.textSize} Tf $x ${info.pageHeight - y} Td ($escaped) Tj ET\n")
        }
    }

    private val pages = mutableListOf<Recorder>()
    private var open: Recorder? = null
    private var closed = false

    @Implementation
    fun __constructor__() {}

    @Implementation
    fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        check(!closed && open == null) { "a page is open or the document is closed" }
        val canvas = Recorder(info).also { open = it }
        return ReflectionHelpers.callConstructor(
            PdfDocument.Page::class.java,
            ClassParameter.from(Canvas::class.java, canvas),
            ClassParameter.from(PdfDocument.PageInfo::class.java, info),
        )
    }

    @Implementation
    fun finishPage(page: PdfDocument.Page) {
        check(page.canvas === open) { "not the open page" }
        pages += open!!
        open = null
    }

    @Implementation
    fun writeTo(out: OutputStream) {
        check(!closed && open == null) { "a page is open or the document is closed" }
        val file = ByteArrayOutputStream()
        val offsets = mutableListOf<Int>()
        fun obj(body: String) {
            offsets += file.size()
            file.write("${offsets.size} 0 obj\n$body\nendobj\n".toByteArray(Charsets.ISO_8859_1))
        }
        file.write("%PDF-1.4\n".toByteArray())
        val kids = pages.indices.joinToString(" ") { "${4 + 2 * it} 0 R" }
        obj("<< /Type /Catalog /Pages 2 0 R >>")
        obj("<< /Type /Pages /Kids [$kids] /Count ${pages.size} >>")
        obj("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>")
        pages.forEachIndexed { index, page ->
            obj("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ${page.info.pageWidth} ${page.info.pageHeight}] " +
                "/Resources << /Font << /F1 3 0 R >> >> /Contents ${5 + 2 * index} 0 R >>")
            obj("<< /Length ${page.content.length} >>\nstream\n${page.content}endstream")
        }
        val xref = file.size()
        file.write(("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n" +
            offsets.joinToString("") { "%010d 00000 n \n".format(it) } +
            "trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n").toByteArray())
        file.writeTo(out)
    }

    @Implementation
    fun close() {
        closed = true
    }

    companion object {
        private val WIN = Charset.forName("windows-1252")

        /** The text a written file shows, one string per drawText, in drawing order. */
        fun texts(pdf: ByteArray): List<String> =
            Regex("""\(((?:\\.|[^\\)])*)\) Tj""").findAll(String(pdf, Charsets.ISO_8859_1)).map {
                String(it.groupValues[1].replace(Regex("""\\(.)"""), "$1").toByteArray(Charsets.ISO_8859_1), WIN)
            }.toList()
    }
}
