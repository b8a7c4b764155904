// Stand-in for the support CRM (WebCrmApi, HOSTS.md §5) at helpdesk.example: it takes technical tickets
// posted as multipart forms, numbers and keeps them, and answers a ticket's status and reply only to the
// holder of the AccessToken sent with it. A test plays the support team through answer().
package ro.dorsaren.micropos.stubs

import org.json.JSONObject
import java.util.UUID
import java.util.zip.ZipInputStream

object SupportCrm {
    const val HOST = "helpdesk.example"
    const val PATH = "/api/interactions/technical-tickets"
    private val required = listOf("Application", "Title", "Description", "Contact", "ClientTicketId", "AccessToken",
        "Version", "Platform", "DeviceModel")

    /** A stored ticket: the form [fields], the X-Crm-Diagnostics-Key sent, the zip's entries as text. */
    class Ticket(val number: String, val fields: Map<String, String>, val key: String?, val files: Map<String, String>) {
        val id get() = fields.getValue("ClientTicketId")
        @Volatile var status = "Nou"
        @Volatile var reply = ""
        /** GETs answered for this ticket. */
        @Volatile var polls = 0
    }

    private val list = mutableListOf<Ticket>()
    val tickets: List<Ticket> get() = synchronized(list) { list.toList() }

    fun start() { reset(); HttpsHost.route(HOST, ::serve); HttpsHost.start() }
    fun reset() = synchronized(list) { list.clear() }

    /** What the support team answers on [number]; the next GET shows it. */
    fun answer(number: String, reply: String, status: String) =
        synchronized(list) { list.single { it.number == number }.also { it.reply = reply; it.status = status } }

    private fun serve(request: Request): Response = synchronized(list) {
        when {
            request.method == "POST" && request.path.trimEnd('/') == PATH -> create(request)
            request.method == "GET" && request.path.startsWith("$PATH/") -> {
                val ticket = list.firstOrNull { it.id == request.path.removePrefix("$PATH/") }
                    ?: return Response.json("""{"error":"not found"}""", 404)
                if (request.header("X-Crm-Ticket-Token") != ticket.fields["AccessToken"])
                    return Response.json("""{"error":"token"}""", 403)
                ticket.polls++
                Response.json(JSONObject().put("id", ticket.id).put("ticketNumber", ticket.number)
                    .put("status", ticket.status).put("reply", ticket.reply).toString())
            }
            else -> Response.json("""{"error":"not found"}""", 404)
        }
    }

    private fun create(request: Request): Response {
        val boundary = request.header("Content-Type").orEmpty().substringAfter("boundary=", "")
        if (boundary.isEmpty()) return Response.json("""{"error":"multipart expected"}""", 415)
        val fields = linkedMapOf<String, String>()
        var zip: ByteArray? = null
        // ISO-8859-1 keeps one char per byte, so the file part is cut out byte for byte.
        val body = String(request.body, Charsets.ISO_8859_1)
        for (part in body.split("--$boundary").drop(1).dropLast(1)) {
            val head = part.substringBefore("\r\n\r\n")
            val value = part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
            val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: continue
            if (name == "files" && head.contains("filename=\"MicroPOS-support.zip\"")) zip = value.toByteArray(Charsets.ISO_8859_1)
            else fields[name] = String(value.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)
        }
        val missing = required.filter { it !in fields } + listOfNotNull("files".takeIf { zip == null })
        val id = runCatching { UUID.fromString(fields["ClientTicketId"]).toString() }.getOrNull()
        if (missing.isNotEmpty() || id != fields["ClientTicketId"] || fields["Title"].isNullOrBlank() ||
            fields["AccessToken"].isNullOrBlank() || list.any { it.id == id })
            return Response.json(JSONObject().put("error", "invalid").put("missing", missing.joinToString()).toString(), 400)
        val files = linkedMapOf<String, String>()
        ZipInputStream(zip!!.inputStream()).use { input ->
            while (true) { val entry = input.nextEntry ?: break; files[entry.name] = input.readBytes().toString(Charsets.UTF_8) }
        }
        if ("context.json" !in files) return Response.json("""{"error":"context.json missing"}""", 400)
        val ticket = Ticket("TT-%05d".format(list.size + 1), fields, request.header("X-Crm-Diagnostics-Key"), files)
        list += ticket
        return Response.json(JSONObject().put("id", ticket.id).put("ticketNumber", ticket.number)
            .put("status", ticket.status).put("clientAccess", true).toString(), 201)
    }
}
