/*
 * Checks every string resource in each of the five language selections, 0 to 4. Each string is
 * formatted with the arguments its default text implies. Each %s argument must then appear exactly
 * once, and no % may be left in the result.
 */
package ro.dorsaren.micropos

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PosLanguageTest {
    /**
     * Matches positional specifiers such as %1$s or %2$d, capturing the position and the type.
     */
    private val specifier = Regex("%(\\d+)\\$([sd])")

    @Test
    fun everyLanguageFormatsEachStringWithTheArgumentsOfTheDefault() {
        val app = RuntimeEnvironment.getApplication()
        // Every R.string id, collected through reflection.
        val ids = R.string::class.java.fields.map { it.getInt(null) }
        PosLanguage.save(app, 0)
        // The Romanian default fixes each string's arguments, as its callers pass them.
        val arguments = ids.associateWith { id ->
            specifier.findAll(PosLanguage.context(app).getString(id)).map { it.groupValues }
                .sortedBy { it[1].toInt() }.map { (_, _, type) -> if (type == "d") 7 else "«arg»" }.toList()
        }
        for (selection in 0..4) {
            PosLanguage.save(app, selection)
            val screen = PosLanguage.context(app)
            for (id in ids) {
                val expected = arguments.getValue(id)
                // Strings without specifiers are read raw, so a literal % in them is allowed.
                val text = if (expected.isEmpty()) screen.getString(id) else screen.getString(id, *expected.toTypedArray())
                val name = "${screen.resources.getResourceEntryName(id)} in ${PosLanguage.selected(app)}"
                // Each %s argument is the marker text, so the marker count shows whether a
                // translation dropped or repeated an argument.
                assertEquals(name, expected.count { it == "«arg»" }, Regex("«arg»").findAll(text).count())
                // Formatting must consume every %. A translation that uses a position the default
                // lacks throws during formatting instead.
                assertTrue(name, text.isNotBlank() && (expected.isEmpty() || !text.contains('%')))
            }
        }
    }
}
