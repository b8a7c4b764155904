// Stand-in for the internet as the app sees it: one HTTPS server on 127.0.0.1:443 that hands each
// request to the stand-in registered for its Host name (the names stubs/hosts points here).
package ro.dorsaren.micropos.stubs

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.Provider
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/** A request as a stand-in sees it: [path] is decoded, [query] holds the decoded parameters. */
class Request(
    val method: String,
    val path: String,
    val query: Map<String, String>,
    val headers: Headers,
    val body: ByteArray,
) {
    fun header(name: String): String? = headers.getFirst(name)
    val text: String get() = body.toString(Charsets.UTF_8)
}

/** A stand-in's answer; an empty [body] is sent without one (as 204 needs). */
class Response(
    val status: Int,
    val body: ByteArray = ByteArray(0),
    val headers: Map<String, String> = emptyMap(),
) {
    companion object {
        fun json(text: String, status: Int = 200) =
            Response(status, text.toByteArray(), mapOf("Content-Type" to "application/json; charset=utf-8"))
        fun text(text: String, status: Int = 200) =
            Response(status, text.toByteArray(), mapOf("Content-Type" to "text/plain; charset=utf-8"))
    }
}

/**
 * The single HTTPS listener (loopback only) with the key from -Dstubs.keystore / -Dstubs.password
 * (PKCS12, alias "host"). Stand-ins call [route] for their host name; an unknown host gets 404.
 */
object HttpsHost {
    const val PORT = 443
    /** Each Robolectric sandbox loads its own copy of this object; the live server is kept JVM-wide here. */
    private const val GLOBAL = "stubs.https.server"
    private val routes = ConcurrentHashMap<String, (Request) -> Response>()
    private var server: HttpsServer? = null
    private var executor: ExecutorService? = null

    fun route(host: String, handler: (Request) -> Response) {
        routes[host.lowercase()] = handler
    }

    @Synchronized
    fun start() {
        if (server != null && System.getProperties()[GLOBAL] === server) return
        // A server left by another sandbox's copy holds the port: it is replaced by this one (and
        // that copy starts its own again when it is next asked to).
        (System.getProperties()[GLOBAL] as? HttpsServer)?.stop(0)
        executor?.shutdownNow()
        val threads = Executors.newCachedThreadPool { Thread(it, "stub-https").apply { isDaemon = true } }
        val created = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 64)
        created.httpsConfigurator = HttpsConfigurator(context())
        created.executor = threads
        created.createContext("/") { exchange -> try { dispatch(exchange) } finally { exchange.close() } }
        created.start()
        System.getProperties()[GLOBAL] = created
        server = created
        executor = threads
    }

    @Synchronized
    fun stop() {
        val current = server ?: return
        current.stop(0)
        System.getProperties().remove(GLOBAL, current)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    private fun context(): SSLContext {
        val password = System.getProperty("stubs.password", "stand-in").toCharArray()
        val store = KeyStore.getInstance("PKCS12")
        File(System.getProperty("stubs.keystore", "target/stubs/host.p12")).inputStream().use { store.load(it, password) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, password) }
        // Robolectric makes Conscrypt the first security provider, after which the JDK's own TLS
        // (SunJSSE) fails to initialise, so Conscrypt serves whenever it is on the class path.
        val conscrypt = runCatching {
            Class.forName("org.conscrypt.Conscrypt").getMethod("newProvider").invoke(null) as Provider
        }.getOrNull()
        return (if (conscrypt != null) SSLContext.getInstance("TLS", conscrypt) else SSLContext.getInstance("TLS"))
            .apply { init(keys.keyManagers, null, null) }
    }

    private fun dispatch(exchange: HttpExchange) {
        val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':').lowercase()
        val response = try {
            val handler = routes[host] ?: return send(exchange, Response.text("No stand-in for host '$host'.", 404))
            handler(Request(
                exchange.requestMethod,
                exchange.requestURI.path.orEmpty(),
                parameters(exchange.requestURI.rawQuery),
                exchange.requestHeaders,
                exchange.requestBody.readBytes(),
            ))
        } catch (error: Exception) {
            error.printStackTrace()
            Response.text("Stand-in error: $error", 500)
        }
        send(exchange, response)
    }

    private fun send(exchange: HttpExchange, response: Response) {
        response.headers.forEach { (name, value) -> exchange.responseHeaders.set(name, value) }
        val empty = response.body.isEmpty() || exchange.requestMethod == "HEAD"
        exchange.sendResponseHeaders(response.status, if (empty) -1 else response.body.size.toLong())
        if (!empty) exchange.responseBody.write(response.body)
    }

    fun parameters(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter(String::isNotEmpty).associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
}
