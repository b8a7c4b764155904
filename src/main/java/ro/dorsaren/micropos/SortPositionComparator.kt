package ro.dorsaren.micropos

import org.json.JSONObject

class SortPositionComparator : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int {
        // A missing or non-numeric SortPosition counts as 0.
        val left = LegacyCatalog.value(a, "SortPosition").toIntOrNull() ?: 0
        val right = LegacyCatalog.value(b, "SortPosition").toIntOrNull() ?: 0
        return compareValues(left, right)
    }
}
