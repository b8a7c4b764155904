/*
 * Models one locally kept support request. json and fromJson move it to and from the store's JSON.
 * create builds a new request from a validated profile, and acknowledge and refreshed fold server
 * responses into a copy, leaving the original unchanged.
 */
package ro.dorsaren.micropos

import java.net.URI
import java.security.SecureRandom
import java.util.UUID
import org.json.JSONObject

data class SupportTicket(
    val id: String,
    val token: String,
    val origin: String,
    val title: String,
    val description: String,
    val created: Long,
    val number: String = "",
    val status: String = "",
    val reply: String = "",
    val confirmed: Boolean = false,
    val access: Boolean = true
) {
    fun json(): JSONObject = JSONObject()
        .put("id", id).put("token", token).put("origin", origin).put("title", title)
        .put("description", description).put("created", created).put("number", number)
        .put("status", status).put("reply", reply).put("confirmed", confirmed).put("access", access)

    /**
     * Accepts only HTTP 201. The status defaults to "Nou". access holds only if the returned id
     * parses as a UUID equal to this id and clientAccess is true, and a malformed id throws.
     */
    fun acknowledge(code: Int, text: String): SupportTicket {
        require(code == 201) { "Trimiterea nu a fost confirmată de WebCrmApi (HTTP $code)." }
        val value = JSONObject(text)
        return copy(
            number = value.optString("ticketNumber"),
            status = value.optString("status", "Nou"),
            confirmed = true,
            access = UUID.fromString(value.getString("id")).toString() == id && value.optBoolean("clientAccess")
        )
    }

    /**
     * A 404 keeps the ticket as it is. Fields missing from a 200 response become empty strings and
     * overwrite earlier values.
     */
    fun refreshed(code: Int, text: String): SupportTicket {
        if (code == 404) return this
        require(code == 200) { "Starea tichetului nu a putut fi actualizată (HTTP $code)." }
        val value = JSONObject(text)
        require(value.getString("id") == id) { "Răspunsul nu corespunde tichetului." }
        return copy(
            number = value.optString("ticketNumber"), status = value.optString("status"),
            reply = value.optString("reply"), confirmed = true
        )
    }

    companion object {
        /**
         * Rows without access default to true, and other optional fields default to empty or
         * false.
         */
        fun fromJson(row: JSONObject) = SupportTicket(
            row.getString("id"), row.getString("token"), row.getString("origin"),
            row.getString("title"), row.getString("description"), row.getLong("created"),
            row.optString("number"), row.optString("status"), row.optString("reply"),
            row.optBoolean("confirmed"), row.optBoolean("access", true)
        )

        fun create(profile: SupportProfile, title: String, description: String): SupportTicket {
            require(title.isNotBlank() && title.length <= 200 && title.all { !Character.isISOControl(it) })
            require(description.isNotBlank() && description.length <= 4_000)
            val endpoint = URI(profile.validate().apiUrl)
            val origin = URI("https", null, endpoint.host, endpoint.port, null, null, null).toString()
            // 32 random bytes become 64 hex characters, and masking with 0xff turns byte -1 into
            // "ff" instead of a negative value.
            val token = ByteArray(32).also(SecureRandom()::nextBytes)
                .joinToString("") { "%02x".format(it.toInt() and 0xff) }
            return SupportTicket(UUID.randomUUID().toString(), token, origin, title, description, System.currentTimeMillis())
        }
    }
}
