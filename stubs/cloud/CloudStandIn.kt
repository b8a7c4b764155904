// Stand-in for MicroPOSCloud, the vendor's back office (HOSTS.md §2), at https://api.cloud.example on
// HttpsHost: enrolment, catalogue, receipts, remote commands, fiscal documents and the SignalR hub
// (JSON over long polling). Plain: only the calls the app makes, answered from what it sent. Tests act
// as the company's admin through accept(), publish() and queue(); journals hold what arrived.
package ro.dorsaren.micropos.stubs

import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

object CloudStandIn {
    const val HOST = "api.cloud.example"
    const val ORIGIN = "https://$HOST"
    private const val BASE = "/api/agent/v1/micropos-app/"
    private const val HUB = "/hubs/micropos-app"
    private const val CHUNK = 262144
    private const val RS = '\u001E'

    class Terminal(val requestId: String, val taxNumber: String, val name: String) {
        @Volatile var status = "pending"; @Volatile var token: String? = null; var paired = 0L
    }
    class Command(val id: String, val body: JSONObject) {
        var starts = 0; var text: String? = null; var result: JSONObject? = null; var results = 0
    }
    /** A multipart document upload: [path] z-report or anaf-export, its fields and file. */
    class Upload(val path: String, val fields: Map<String, String>, val file: ByteArray)
    private class Connection { val queue = LinkedBlockingQueue<String>(); var polled = false }

    private val lock = Any()
    private val terminalList = linkedMapOf<String, Terminal>()
    private val receiptMap = linkedMapOf<String, MutableList<JSONObject>>()
    private val commandMap = linkedMapOf<String, Command>()
    private val uploadList = mutableListOf<Upload>()
    private val textList = mutableListOf<JSONObject>()
    private val appliedList = mutableListOf<JSONObject>()
    private val requestList = mutableListOf<String>()
    private val failures = mutableMapOf<String, Pair<Int, Long>>()
    private val images = mutableMapOf<String, ByteArray>()
    private val hub = java.util.concurrent.ConcurrentHashMap<String, Connection>()
    private var tenant = ""; private var catalog = ""
    private var revision = 0L; private var bundle = ByteArray(0); private var hash = ""
    /** The document the terminal uploaded with `catalog/bootstrap`, and the token that sent it. */
    @Volatile var bootstrap: JSONObject? = null; private set
    private var bootstrapBy: String? = null
    /** The hub refuses every call (an outage of the realtime service); waiting polls end at once. */
    @Volatile var hubDown = false
        set(value) { field = value; if (value) hub.values.forEach { it.queue += "" } }

    val terminals: List<Terminal> get() = synchronized(lock) { terminalList.values.toList() }
    /** Every receipt revision PUT, by outbox id. */
    val receipts: Map<String, List<JSONObject>> get() = synchronized(lock) { receiptMap.mapValues { it.value.toList() } }
    val commands: List<Command> get() = synchronized(lock) { commandMap.values.toList() }
    val uploads: List<Upload> get() = synchronized(lock) { uploadList.toList() }
    /** Bodies of `documents/z-original-text`. */
    val zTexts: List<JSONObject> get() = synchronized(lock) { textList.toList() }
    /** Bodies of `catalog/applied`. */
    val applied: List<JSONObject> get() = synchronized(lock) { appliedList.toList() }
    /** "METHOD path" of every call, path after the agent base or the hub root. */
    val requests: List<String> get() = synchronized(lock) { requestList.toList() }

    /** Forgets everything, routes [HOST] and starts HttpsHost. */
    fun start() {
        synchronized(lock) {
            listOf(terminalList, receiptMap, commandMap, failures, images).forEach { it.clear() }
            listOf(uploadList, textList, appliedList, requestList).forEach { it.clear() }
            hub.clear(); tenant = UUID.randomUUID().toString(); catalog = UUID.randomUUID().toString()
            revision = 0; bundle = ByteArray(0); hash = ""; bootstrap = null; bootstrapBy = null; hubDown = false
        }
        HttpsHost.route(HOST, ::handle)
        HttpsHost.start()
    }

    // ---- the admin ----

    /** Accepts every pending enrolment request; the terminal gets its token on its next request. */
    fun accept() = synchronized(lock) {
        terminalList.values.filter { it.status == "pending" }.forEach {
            it.status = "accepted"; it.token = UUID.randomUUID().toString(); it.paired = System.currentTimeMillis() / 1000
        }
    }

    /**
     * Publishes the next revision of [document] (by default the one the terminal imported) with
     * [extraImages] beside the imported ones, and tells the hub's connections `CatalogPublished`.
     */
    fun publish(document: JSONObject? = bootstrap, extraImages: Map<String, ByteArray> = emptyMap()): Long = synchronized(lock) {
        images += extraImages.mapKeys { sha256(it.value) }
        revision++
        bundle = JSONObject().put("schema", 1).put("tenantId", tenant).put("catalogId", catalog).put("revision", revision)
            .put("document", document!!).toString().toByteArray()
        hash = sha256(bundle)
        broadcast("CatalogPublished", JSONArray().put(revision))
        revision
    }

    /** Queues a command [kind] for device [deviceId]/[serial]; tells the hub `CommandsAvailable`. Returns its id. */
    fun queue(kind: String, deviceId: Int = 1, serial: String = "DT000001", expiresInMillis: Long = 600_000,
              extra: JSONObject = JSONObject()): String = synchronized(lock) {
        val id = UUID.randomUUID().toString()
        val command = JSONObject(extra.toString()).put("kind", kind)
            .put("expiresAt", java.time.Instant.ofEpochMilli(System.currentTimeMillis() + expiresInMillis).toString())
        val tax = terminalList.values.firstOrNull { it.token != null }?.taxNumber.orEmpty()
        commandMap[id] = Command(id, JSONObject().put("id", id).put("command", command).put("localDeviceId", deviceId)
            .put("serial", serial).put("taxId", "RO$tax"))
        broadcast("CommandsAvailable", JSONArray())
        id
    }

    /** Calls whose "METHOD path" starts with [route] answer [status] (Retry-After [retryAfter] s) until [heal]. */
    fun fail(route: String, status: Int, retryAfter: Long = 0) = synchronized(lock) { failures[route] = status to retryAfter }
    fun heal() = synchronized(lock) { failures.clear() }

    // ---- HTTP ----

    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    private fun json(value: Any, status: Int = 200) = Response.json(value.toString(), status)
    private val none = Response(204)

    private fun handle(request: Request): Response {
        if (request.path.startsWith(HUB)) return hub(request)
        if (!request.path.startsWith(BASE)) return Response(404)
        val path = request.path.removePrefix(BASE)
        val call = "${request.method} $path"
        synchronized(lock) {
            requestList += call
            failures.entries.firstOrNull { call.startsWith(it.key) }?.value?.let { (status, after) ->
                return Response(status, headers = if (after > 0) mapOf("Retry-After" to "$after") else emptyMap())
            }
            if (call == "POST enrollment") return enrol(JSONObject(request.text))
            val terminal = terminalList.values.firstOrNull { it.token != null && request.header("Authorization") == "Bearer ${it.token}" }
                ?: return Response(401)
            val body = { JSONObject(request.text) }
            val parts = path.split('/')
            return when {
                call == "GET catalog/manifest" -> json(JSONObject().put("tenantId", tenant).put("catalogId", catalog)
                    .put("companyTaxId", terminal.taxNumber).put("revision", revision).put("hash", hash).put("bytes", bundle.size)
                    .put("chunks", (bundle.size + CHUNK - 1) / CHUNK).put("chunkBytes", CHUNK)
                    .put("canBootstrap", revision == 0L && bootstrap == null).put("importedByThisTerminal", bootstrapBy == terminal.token))
                parts.size == 5 && call.startsWith("GET catalog/versions/") && parts[4].toInt() * CHUNK < bundle.size &&
                    parts[2].toLong() == revision -> {
                    val index = parts[4].toInt()
                    json(JSONObject().put("revision", revision).put("index", index).put("data",
                        Base64.getEncoder().encodeToString(bundle.copyOfRange(index * CHUNK, minOf(bundle.size, (index + 1) * CHUNK)))))
                }
                call.startsWith("GET catalog/images/") -> images[parts[2]]?.let {
                    json(JSONObject().put("data", Base64.getEncoder().encodeToString(it)))
                } ?: Response(404)
                call == "PUT catalog/applied" -> { appliedList += body(); none }
                call.startsWith("PUT catalog/bootstrap/images/") -> {
                    val data = Base64.getDecoder().decode(body().getString("data"))
                    if (sha256(data) != parts[3]) Response(400) else { images[parts[3]] = data; none }
                }
                call == "POST catalog/bootstrap" -> {
                    val document = body().getJSONObject("document")
                    val articles = document.getJSONArray("articles")
                    val missing = (0 until articles.length()).map { articles.getJSONObject(it).getString("imageHash") }
                        .any { it.isNotEmpty() && it !in images }
                    if (missing || !(revision == 0L && (bootstrap == null || bootstrapBy == terminal.token))) Response(409)
                    else { bootstrap = document; bootstrapBy = terminal.token; json(JSONObject().put("accepted", true)) }
                }
                call == "GET receipts/session" -> json(JSONObject().put("tenantId", tenant).put("pairedUnix", terminal.paired))
                call.startsWith("PUT receipts/") -> { receiptMap.getOrPut(parts[1]) { mutableListOf() } += body(); none }
                call == "GET commands" -> json(JSONArray(commandMap.values.filter { it.result == null }.take(8).map { it.body }))
                parts.size == 3 && parts[0] == "commands" && parts[1] in commandMap -> command(commandMap.getValue(parts[1]), call, body)
                call == "GET documents/session" -> json(JSONObject().put("companyTaxId", "RO" + terminal.taxNumber))
                call == "POST documents/z-original-text" -> { textList += body(); json(JSONObject().put("ok", true)) }
                call == "POST documents/z-report" || call == "POST documents/anaf-export" -> document(parts[1], request)
                else -> Response(404)
            }
        }
    }

    private fun enrol(body: JSONObject): Response {
        val id = body.getString("requestId")
        val tax = body.getString("taxNumber")
        if (!id.matches(Regex("[0-9a-f]{64}")) || !tax.matches(Regex("[0-9]{2,10}")) || body.getString("terminalName").isBlank())
            return Response(400)
        val terminal = terminalList.getOrPut(id) { Terminal(id, tax, body.getString("terminalName")) }
        return json(JSONObject().put("status", terminal.status).apply { terminal.token?.let { put("token", it) } })
    }

    private fun command(command: Command, call: String, body: () -> JSONObject): Response = when (call.substringAfterLast('/')) {
        "start" -> {
            command.starts++
            val expires = java.time.Instant.parse(command.body.getJSONObject("command").getString("expiresAt")).toEpochMilli()
            json(JSONObject().put("execute", command.result == null && System.currentTimeMillis() < expires))
        }
        "text" -> {
            val value = body(); val bytes = Base64.getDecoder().decode(value.getString("base64"))
            if (sha256(bytes) != value.getString("sha256")) Response(400) else { command.text = String(bytes); none }
        }
        "result" -> { command.result = body(); command.results++; none }
        else -> Response(404)
    }

    /** multipart/form-data: the fields, and a file whose sha256 must equal the `sha256` field. */
    private fun document(kind: String, request: Request): Response {
        val boundary = request.header("Content-Type").orEmpty().substringAfter("boundary=", "")
        val text = String(request.body, Charsets.ISO_8859_1)
        val fields = mutableMapOf<String, String>(); var file = ByteArray(0)
        text.split("--$boundary").drop(1).dropLast(1).forEach { part ->
            val head = part.substringBefore("\r\n\r\n"); val content = part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
            val name = Regex("name=\"([^\"]+)\"").find(head)!!.groupValues[1]
            if (name == "file") file = content.toByteArray(Charsets.ISO_8859_1) else fields[name] = content
        }
        if (sha256(file) != fields["sha256"]) return Response(400)
        uploadList += Upload(kind, fields, file)
        val id = UUID.nameUUIDFromBytes(file).toString()
        return if (kind == "z-report") json(JSONObject().put("documentId", id).put("state", "Parsed"))
        else json(JSONObject().put("exportId", id).put("sha256", fields["sha256"]).put("size", file.size))
    }

    // ---- SignalR hub, JSON protocol over long polling ----

    private fun broadcast(target: String, arguments: JSONArray) =
        hub.values.forEach { it.queue += JSONObject().put("type", 1).put("target", target).put("arguments", arguments).toString() + RS }

    private fun hub(request: Request): Response {
        synchronized(lock) { requestList += "${request.method} ${request.path.removePrefix(HUB)}" }
        if (hubDown) return Response(503)
        val token = request.header("Authorization")?.removePrefix("Bearer ")
        if (synchronized(lock) { terminalList.values.none { it.token != null && it.token == token } }) return Response(401)
        if (request.path == "$HUB/negotiate" && request.method == "POST") {
            val id = UUID.randomUUID().toString()
            hub[id] = Connection()
            // Connection id and connection token are one value here, whereas a SignalR server
            // answering negotiateVersion 1 hands out a token distinct from the id. Polls look the
            // connection up by the `id` query value.
            return json(JSONObject().put("negotiateVersion", 1).put("connectionId", id).put("connectionToken", id)
                .put("availableTransports", JSONArray().put(JSONObject().put("transport", "LongPolling")
                    .put("transferFormats", JSONArray().put("Text")))))
        }
        val id = request.query["id"].orEmpty()
        val connection = hub[id] ?: return Response(404)
        return when (request.method) {
            "GET" -> {
                if (!connection.polled) { connection.polled = true; return Response.text("") }
                val first = connection.queue.poll(5, TimeUnit.SECONDS) ?: return Response.text("")
                if (hubDown || first.isEmpty()) return Response(503)
                Response.text(first + generateSequence { connection.queue.poll() }.joinToString(""))
            }
            "POST" -> {
                // Only frames without a `type`, meaning the handshake request, get an answer: an
                // empty `{}` handshake response queued for the next poll. Invocations, pings and
                // close messages are parsed and dropped, whereas a SignalR hub would act on them.
                // This hub also never sends keep-alive pings of its own; only broadcast messages
                // reach the client.
                request.text.split(RS).filter(String::isNotBlank).forEach { frame ->
                    if (!JSONObject(frame).has("type")) connection.queue += "{}$RS"
                }
                Response.text("")
            }
            "DELETE" -> { hub.remove(id); Response(202) }
            else -> Response(405)
        }
    }
}
