/*
 * Checks two message helpers: catalogMessage passes a row error and a server text through
 * unchanged in PosLanguage's context, and DailyReportZ.required accepts a day-limit code or a text
 * naming both 24 hours and the Z report.
 */
package ro.dorsaren.micropos

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CatalogMessageTest {
    @Test
    fun rowMessagesAreTranslatedThroughThePackedStrings() {
        val context = PosLanguage.context(RuntimeEnvironment.getApplication())
        assertEquals("Rândul 12: Lipsește coloana Preț", catalogMessage(context, "Rândul 12: Lipsește coloana Preț"))
        assertEquals("Mesaj de la server", catalogMessage(context, "Mesaj de la server"))
    }

    @Test
    fun zIsRequiredOnlyForDayLimitCodesOrA24HourZMention() {
        assertTrue(DailyReportZ.required("Eroare -111024"))
        // A longer code that only begins with the same digits is refused, so the match is not a
        // plain prefix or substring test.
        assertFalse(DailyReportZ.required("Eroare -1110245"))
        assertTrue(DailyReportZ.required("Au trecut 24 de ore de la ultimul Raport Z"))
        assertFalse(DailyReportZ.required("Au trecut 24 de ore"))
    }
}
