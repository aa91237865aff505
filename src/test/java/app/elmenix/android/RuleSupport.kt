package app.elmenix.android

import android.os.Looper
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/**
 * An HTTP proxy between the app's OkHttp clients and the stub server, installed as the default
 * ProxySelector (so create it before the ElmeNixApi under test). It records every call and lets a
 * test answer a call itself ([answer] returns status and body, or null to forward).
 */
class RuleTap : ProxySelector(), AutoCloseable {
    class Call(val method: String, val path: String, val auth: String?, val body: JSONObject)

    val calls = CopyOnWriteArrayList<Call>()
    @Volatile var answer: (Call) -> Pair<Int, String>? = { null }
    @Volatile private var open = true
    private val previous = getDefault()
    private val stub = URI(TestServer.server.origin)
    private val direct = OkHttpClient.Builder().proxy(Proxy.NO_PROXY).build()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        executor = Executors.newCachedThreadPool()
        createContext("/") { ex -> try { relay(ex) } finally { ex.close() } }
        start()
    }

    init { setDefault(this) }

    override fun select(uri: URI): List<Proxy> =
        if (open && uri.host == stub.host && uri.port == stub.port) listOf(Proxy(Proxy.Type.HTTP, server.address))
        else listOf(Proxy.NO_PROXY)

    override fun connectFailed(uri: URI?, sa: SocketAddress?, e: java.io.IOException?) {}

    override fun close() {
        open = false
        setDefault(previous)
        server.stop(0)
    }

    /** The recorded calls whose path ends with [suffix] (query left off). */
    fun of(suffix: String, method: String? = null) =
        calls.filter { it.path.endsWith(suffix) && (method == null || it.method == method) }

    private fun relay(ex: HttpExchange) {
        val text = ex.requestBody.readBytes().decodeToString()
        val call = Call(ex.requestMethod, ex.requestURI.path, ex.requestHeaders.getFirst("Authorization"),
            if (text.isBlank()) JSONObject() else JSONObject(text))
        calls += call
        val (status, body) = answer(call) ?: run {
            val request = Request.Builder().url(TestServer.server.origin + ex.requestURI.rawPath + "?" + ex.requestURI.rawQuery.orEmpty())
            listOf("Authorization", "Cookie", "Origin", "Accept", "Idempotency-Key").forEach { name ->
                ex.requestHeaders[name]?.forEach { request.addHeader(name, it) }
            }
            request.method(ex.requestMethod, if (ex.requestMethod == "GET") null else text.toRequestBody("application/json".toMediaType()))
            direct.newCall(request.build()).execute().use { response ->
                response.headers("Set-Cookie").forEach { ex.responseHeaders.add("Set-Cookie", it) }
                response.code to response.body!!.string()
            }
        }
        val bytes = body.toByteArray()
        ex.responseHeaders.set("Content-Type", "application/json")
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.write(bytes)
    }
}

/** Signs a fresh account in through send-code and verify-code, with the code the server mailed. */
suspend fun freshChallenge(api: ElmeNixApi): Pair<String, String> {
    val email = "rules-${UUID.randomUUID()}@example.com"
    val challenge = api.request("/api/app/v1/auth/email/send-code", "POST", obj("email" to email), auth = false).str("challenge_id")
    return challenge to TestServer.server.codeFor(email)!!
}

suspend fun freshUser(api: ElmeNixApi): JSONObject = freshChallenge(api).let { (challenge, code) -> api.verify(challenge, code) }

/** Runs [block] on the main thread's dispatcher, idling Robolectric's main looper until it ends. */
fun <T> onMain(block: suspend CoroutineScope.() -> T): T {
    val result = CoroutineScope(Dispatchers.Main.immediate).async(block = block)
    spinUntil { result.isCompleted }
    return runBlocking { result.await() }
}

/** Advances the main looper (and its clock, 100 ms a turn) until [done] holds. */
fun spinUntil(timeoutMs: Long = 20_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        if (System.currentTimeMillis() > end) fail("timed out")
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS)
        Thread.sleep(5)
    }
}
