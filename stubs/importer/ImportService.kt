// Stand-in for the online catalogue import service at OnlineImport.production (import.catalog-vendor.example):
// the device calls OnlineImport makes (create, ready, poll, approval, images, ack, delete) on HttpsHost, and
// the browser editor's side (connect with a challenge, publish a save) as plain calls for tests.
package ro.dorsaren.micropos.stubs

import java.security.MessageDigest
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object ImportService {
    const val HOST = "import.catalog-vendor.example"
    private const val BASE = "/api/device/sessions"

    /** One device session; kept after it ends ([ended]) as the journal of what the device did. */
    class Session(val id: String, val token: String, val code: String, val expires: Long,
                  var baseRevision: String, var catalog: JSONObject) {
        var ready = false
        /** waiting, challenge, connected, refused. */
        var state = "waiting"
        var challenge: String? = null
        var pending: JSONObject? = null
        val images = mutableMapOf<String, ByteArray>()
        /** Set by the device's DELETE or a refused challenge. */
        var ended: String? = null
        val acks = mutableListOf<JSONObject>()
    }

    val sessions = mutableListOf<Session>()
    /** How long a new session lives, in milliseconds. */
    @Volatile var lifetime = 3_600_000L

    fun start() {
        synchronized(sessions) { sessions.clear() }; lifetime = 3_600_000L
        HttpsHost.route(HOST, ::handle); HttpsHost.start()
    }

    fun session(code: String) = synchronized(sessions) { sessions.last { it.code == code } }

    /** The browser enters [code]: the service asks the device to allow it with the challenge returned. */
    fun connect(code: String): String = synchronized(sessions) {
        val session = session(code)
        check(session.ready && session.ended == null && session.state == "waiting")
        session.challenge = (100000..999999).random().toString(); session.state = "challenge"
        session.challenge!!
    }

    /** The editor's copy of the catalogue: the one the device sent, or its last applied save. */
    fun catalog(code: String): JSONObject = synchronized(sessions) { JSONObject(session(code).catalog.toString()) }

    /** The editor saves [products] (the whole list, catalogue form) with the images it uploaded; returns the saveId. */
    fun publish(code: String, products: JSONArray, images: List<ByteArray> = emptyList()): String = synchronized(sessions) {
        val session = session(code)
        check(session.state == "connected" && session.ended == null && session.pending == null)
        val before = session.catalog.getJSONArray("products").let { all -> (0 until all.length()).associate { all.getJSONObject(it).let { p -> p.getString("id") to p.toString() } } }
        val items = (0 until products.length()).map { products.getJSONObject(it) }
        val added = items.count { it.getString("id") !in before }
        val modified = items.count { it.getString("id") in before && before[it.getString("id")] != it.toString() }
        images.forEach { session.images[hash(it)] = it }
        val saveId = UUID.randomUUID().toString()
        session.pending = JSONObject().put("saveId", saveId).put("schemaVersion", 2).put("baseRevision", session.baseRevision)
            .put("expiresUnixMilliseconds", session.expires).put("products", products)
            .put("summary", JSONObject().put("added", added).put("modified", modified))
        saveId
    }

    fun hash(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun handle(request: Request): Response = synchronized(sessions) {
        if (request.method == "POST" && request.path == BASE) return create(JSONObject(request.text))
        val parts = request.path.removePrefix("$BASE/").split('/')
        if (!request.path.startsWith("$BASE/")) return Response.json("""{"message":"Not found"}""", 404)
        val session = sessions.firstOrNull { it.id == parts[0] } ?: return Response.json("""{"message":"Unknown session"}""", 410)
        if (request.header("Authorization") != "Bearer ${session.token}") return Response.json("""{"message":"Unauthorized"}""", 401)
        if (session.ended != null || System.currentTimeMillis() >= session.expires) return Response.json("""{"message":"Session ended"}""", 410)
        val body = if (request.body.isEmpty()) JSONObject() else JSONObject(request.text)
        when ("${request.method} ${parts.drop(1).joinToString("/")}") {
            "POST ready" -> { session.ready = true; Response(204) }
            "GET " -> Response.json(JSONObject().put("state", session.state).put("challenge", session.challenge ?: JSONObject.NULL)
                .put("pending", session.pending ?: JSONObject.NULL).toString())
            "POST approval" -> {
                if (session.state != "challenge" || body.getString("challenge") != session.challenge) return Response.json("""{"message":"No such challenge"}""", 409)
                session.challenge = null
                if (body.getBoolean("allow")) session.state = "connected" else { session.state = "refused"; session.ended = "refused" }
                Response(204)
            }
            "POST ack" -> {
                val pending = session.pending
                if (pending == null || body.getString("saveId") != pending.getString("saveId")) return Response.json("""{"message":"No such save"}""", 409)
                session.acks += body; session.pending = null
                if (body.getBoolean("applied")) { session.baseRevision = body.getString("baseRevision"); session.catalog = body.getJSONObject("catalog") }
                Response(204)
            }
            "DELETE " -> { session.ended = "deleted"; Response(204) }
            else -> if (request.method == "GET" && parts.size == 3 && parts[1] == "images")
                session.images[parts[2]]?.let { Response(200, it, mapOf("Content-Type" to "application/octet-stream")) }
                    ?: Response.json("""{"message":"No such image"}""", 404)
            else Response.json("""{"message":"Not found"}""", 404)
        }
    }

    private fun create(body: JSONObject): Response {
        val catalog = body.getJSONObject("catalog")
        val code = (1..6).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random() }.joinToString("")
        val session = Session(UUID.randomUUID().toString(), UUID.randomUUID().toString(), code,
            System.currentTimeMillis() + lifetime, body.getString("baseRevision"), catalog)
        sessions += session
        return Response.json(JSONObject().put("schemaVersion", catalog.optInt("schemaVersion", 1))
            .put("localImageReferences", body.optBoolean("localImagesOnly")).put("sessionId", session.id)
            .put("deviceToken", session.token).put("code", code).put("pairingUrl", "https://$HOST/pair?code=$code")
            .put("expiresUnixMilliseconds", session.expires).toString(), 201)
    }
}
