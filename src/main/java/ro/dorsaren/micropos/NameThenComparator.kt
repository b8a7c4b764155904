package ro.dorsaren.micropos

import org.json.JSONObject

class NameThenComparator(
    private val baseComparator: Comparator<JSONObject>
) : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int =
        baseComparator.compare(a, b).takeIf { it != 0 }
            ?: with(LegacyCatalog) { compareValues(a.value("Name"), b.value("Name")) }
}
