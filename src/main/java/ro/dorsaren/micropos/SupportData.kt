package ro.dorsaren.micropos

import org.json.JSONObject

fun JSONObject.supportValue(name: String): String {
    // Key matching ignores case and the first match wins; a missing or null key yields an empty
    // string.
    val key = keys().asSequence().firstOrNull { it.equals(name, true) } ?: return ""
    return if (isNull(key)) "" else optString(key).trim()
}
