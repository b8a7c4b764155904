package ro.dorsaren.micropos

import org.json.JSONObject

class SortPositionComparator : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int {
        // A missing or non-numeric SortPosition counts as 0.
        val left = with(LegacyCatalog) { a.value("SortPosition") }.toIntOrNull() ?: 0
        val right = with(LegacyCatalog) { b.value("SortPosition") }.toIntOrNull() ?: 0
        return compareValues(left, right)
    }
}
