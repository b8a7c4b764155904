/*
 * Adds a filter that accepts an edit only if the whole resulting text stays digits with at most
 * two decimals.
 */
package ro.dorsaren.micropos

import android.text.InputFilter
import android.widget.EditText

private val editableMoney = Regex("[0-9]*([.,][0-9]{0,2})?")

fun EditText.limitMoneyDecimals() {
    filters = filters + InputFilter { source, start, end, dest, dstart, dend ->
        val result = dest.replaceRange(dstart, dend, source.subSequence(start, end))
        // Returning the replaced span undoes the edit: "1.23" followed by a typed "5" stays
        // "1.23".
        if (editableMoney.matches(result)) null else dest.subSequence(dstart, dend)
    }
}
