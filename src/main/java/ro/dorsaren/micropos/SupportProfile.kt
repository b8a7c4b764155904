/*
 * Holds support endpoint settings and rejects unusable ones. fromJson reads a JSON row, falling
 * back to SupportEmail or SupportPhone when Email or Phone is blank, and returns only a profile
 * that passes validate. envelope unwraps a response whose Status must equal ok ignoring case and
 * whose Message holds the profile as nested JSON text.
 */
package ro.dorsaren.micropos

import org.json.JSONObject

data class SupportProfile(
    val apiUrl: String,
    val apiKey: String,
    val email: String = "",
    val phone: String = "") {
    fun validate(): SupportProfile {
        val uri = UpdateCatalog.https(apiUrl)
        // Trailing slashes are ignored, so /api/diagnostics/logs/ passes, while any query string
        // fails.
        require(uri.query == null && uri.path.trimEnd('/') in setOf(
            "/api/diagnostics/logs", "/api/interactions/technical-tickets")) {
            "MicroPOSSupportSettings necesită ruta HTTPS WebCrmApi pentru tichete tehnice."
        }
        // The key must be 32 to 512 characters with no control characters.
        require(apiKey.length in 32..512 && apiKey.none(Char::isISOControl)) {
            "Cheia de suport nu este validă."
        }
        return this
    }

    fun json(): JSONObject = JSONObject()
        .put("ApiUrl", apiUrl).put("ApiKey", apiKey).put("Email", email).put("Phone", phone)

    companion object {
        const val CENTER = "https://helpdesk.vendor.example/"

        fun fromJson(row: JSONObject) = SupportProfile(
            supportValue(row, "ApiUrl"),
            supportValue(row, "ApiKey"),
            supportValue(row, "Email").ifBlank { supportValue(row, "SupportEmail") },
            supportValue(row, "Phone").ifBlank { supportValue(row, "SupportPhone") })
            .validate()

        fun envelope(text: String): SupportProfile {
            val row = JSONObject(text)
            require(supportValue(row, "Status").equals("ok", true)) {
                "MicroPOSSupportSettings nu este disponibil."
            }
            return fromJson(JSONObject(supportValue(row, "Message")))
        }
    }
}
