/*
 * Reads a JSON field by case-insensitive name, trimmed; missing or null gives empty.
 */
package ro.dorsaren.micropos

import org.json.JSONObject

fun supportValue(row: JSONObject, name: String): String {
    val key = row.keys().asSequence().firstOrNull { it.equals(name, true) } ?: return ""
    return if (row.isNull(key)) "" else row.optString(key).trim()
}
