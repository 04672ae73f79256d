/*
 * Stand-in for the app's own backend: every placeholder host in stubs/hosts (www.service.example,
 * api.example, www.app.example, logs.example, …), and the outside services the app calls, answered by one
 * HTTPS server on <stub.ip>:443 with the self-signed certificate in stub.p12. The JVM's hosts file points
 * those hosts here (pom.xml), so no URL in the app changes. State is kept in memory, seeded from seed.json;
 * tests and the start example call start() and reset(). Each area of the API is one install* function in
 * its own file, listed in `areas`.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

object StubBackend {

    class Call(
        val method: String,
        val host: String,
        val path: String,
        val query: Map<String, String>,
        val body: String,
        val userId: String?,
    ) {
        fun json(): JSONObject = if (body.isBlank()) JSONObject() else JSONObject(body)
        /** The body as a submitted form's fields. */
        fun form(): Map<String, String> = fields(body)
        /** The signed-in user's record in the state. */
        fun user(): JSONObject = StubBackend.user(userId!!)!!
        /** The bookmark [id] when it is the signed-in user's (or has no owner). */
        fun bookmark(id: String): JSONObject? = list("bookmarks").objects().firstOrNull {
            it.optString("id") == id && it.optString("user_id", userId!!) == userId
        }
    }

    /** Audio and image bodies given as text carry one byte a char (ISO-8859-1); the rest is UTF-8 text. */
    class Reply(val code: Int, val body: String, val type: String = "application/json", val headers: Map<String, String> = emptyMap(),
                val bytes: ByteArray = body.toByteArray(if (type.startsWith("audio/") || type.startsWith("image/")) Charsets.ISO_8859_1 else Charsets.UTF_8))

    /** The fields of a query string or form body (name=value pairs joined by &, URL-encoded). */
    fun fields(encoded: String): Map<String, String> = encoded.split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }

    fun ok(json: Any): Reply = Reply(200, json.toString())
    fun error(code: Int, message: String): Reply = Reply(code, JSONObject().put("error", message).toString())

    private class Route(val method: String, val pattern: Regex, val host: String?, val auth: Boolean, val handler: (Call, MatchResult) -> Reply)

    private val routes = mutableListOf<Route>()

    /** A route: [pattern] matches the whole path; [auth] routes need a valid access token; [host] limits it to one host. */
    fun route(method: String, pattern: String, host: String? = null, auth: Boolean = true, handler: (Call, MatchResult) -> Reply) {
        routes += Route(method, Regex(pattern), host, auth, handler)
    }

    private val areas: List<(StubBackend) -> Unit> = listOf(
        ::installAuth,
        ::installSettings,
        ::installMusic,
        ::installCoins,
        ::installBookmarks,
        ::installReminders,
        ::installDetail,
        ::installReader,
        ::installNotes,
        ::installAdding,
        ::installExplore,
    )

    /** Wrappers around every authenticated route's handler, each given the call and the step it wraps (e.g. the coin rules). */
    val around = mutableListOf<(Call, () -> Reply) -> Reply>()

    val dir = File(System.getProperty("stub.dir", "stubs"))

    /** The whole state: the seed's collections, changed by the calls. */
    lateinit var db: JSONObject
        private set

    private var server: HttpsServer? = null

    /** Paths a test makes fail with the given status, until reset(). */
    val failures = mutableMapOf<String, Int>()

    @Synchronized
    fun reset() {
        db = JSONObject(File(dir, "seed.json").readText())
        failures.clear()
    }

    @Synchronized
    fun start() {
        if (server != null) return
        reset()
        areas.forEach { it(this) }
        val keys = KeyStore.getInstance("PKCS12")
        FileInputStream(File(dir, "stub.p12")).use { keys.load(it, PASSWORD) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASSWORD) }
        val ssl = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        val ip = System.getProperty("stub.ip", "127.0.0.1")
        server = HttpsServer.create(InetSocketAddress(ip, 443), 50).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-backend").apply { isDaemon = true } }
            createContext("/") { handle(it) }
            start()
        }
    }

    private fun handle(ex: HttpExchange) {
        val reply = try {
            answer(ex)
        } catch (e: Exception) {
            error(500, e.toString())
        }
        val bytes = reply.bytes
        ex.responseHeaders.add("Content-Type", reply.type)
        reply.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
        ex.sendResponseHeaders(reply.code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
        ex.close()
    }

    private fun answer(ex: HttpExchange): Reply {
        val host = (ex.requestHeaders.getFirst("Host") ?: "").substringBefore(':')
        val path = ex.requestURI.rawPath
        val query = fields(ex.requestURI.rawQuery ?: "")
        val body = ex.requestBody.use { String(it.readBytes()) }
        failures[path]?.let { return error(it, "failed on purpose") }
        // A route made for the call's host comes before one for any host.
        val candidates = routes.filter { (it.host == null || it.host == host) && it.pattern.matches(path) }.sortedBy { it.host == null }
        if (candidates.isEmpty()) return error(404, "no such path: $path")
        val route = candidates.firstOrNull { it.method == ex.requestMethod } ?: return error(405, "method not allowed")
        val userId = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { verify(it) }
        if (route.auth && userId == null) return error(401, "invalid or expired token")
        val call = Call(ex.requestMethod, host, path, query, body, userId)
        var run = { route.handler(call, route.pattern.matchEntire(path)!!) }
        if (route.auth) around.forEach { wrap -> val inner = run; run = { wrap(call, inner) } }
        return synchronized(this) { run() }
    }

    // ── State helpers ────────────────────────────────────────────────────────

    fun list(name: String): JSONArray = db.optJSONArray(name) ?: JSONArray().also { db.put(name, it) }

    fun user(id: String): JSONObject? = list("users").objects().firstOrNull { it.optString("id") == id }

    fun newId(): String = UUID.randomUUID().toString()

    // ── Tokens: HS256 JWTs whose payload carries sub (the user id) and exp ───

    private val PASSWORD = "stubpass".toCharArray()
    private val secret = SecretKeySpec("stub-backend-signing-key".toByteArray(), "HmacSHA256")
    private val b64 = Base64.getUrlEncoder().withoutPadding()

    private fun sign(data: String): String =
        b64.encodeToString(Mac.getInstance("HmacSHA256").apply { init(secret) }.doFinal(data.toByteArray()))

    fun issueAccessToken(userId: String, ttlSeconds: Long = 3600): String {
        val header = b64.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val payload = b64.encodeToString(JSONObject().put("sub", userId)
            .put("exp", System.currentTimeMillis() / 1000 + ttlSeconds).toString().toByteArray())
        return "$header.$payload.${sign("$header.$payload")}"
    }

    /** The user id of a well-signed, unexpired token, else null. */
    fun verify(token: String): String? {
        val parts = token.split('.')
        if (parts.size != 3 || sign("${parts[0]}.${parts[1]}") != parts[2]) return null
        val payload = JSONObject(String(Base64.getUrlDecoder().decode(parts[1])))
        if (payload.optLong("exp") < System.currentTimeMillis() / 1000) return null
        return payload.optString("sub").takeIf { user(it) != null }
    }

    fun issueRefreshToken(userId: String): String {
        val token = newId()
        db.optJSONObject("refresh_tokens") ?: db.put("refresh_tokens", JSONObject())
        db.getJSONObject("refresh_tokens").put(token, userId)
        return token
    }
}

fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }
