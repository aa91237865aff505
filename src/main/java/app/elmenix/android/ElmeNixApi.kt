/*
 * Sends JSON calls to the app API over OkHttp and keeps the sign-in session that authenticates
 * them. request checks the account, refreshes the bearer token when needed, sends through send and
 * retries once after a forced refresh on a 401. send stores any new refresh cookie in
 * SecureSession and unwraps the response's data field. refresh, verify and logout take one mutex
 * around the shared token, session, expiry and cookie state, and logout bumps generation so calls
 * started before it fail.
 */
package app.elmenix.android

import android.content.Context
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class ElmeNixApi(context: Context) {
  private val client =
    OkHttpClient.Builder().followRedirects(false).callTimeout(30, TimeUnit.SECONDS).build()
  private val mutex = Mutex()
  private val vault = SecureSession(context)
  private var refreshCookie: String? = vault.read()
  private var token: String? = null
  private var session: JSONObject? = null
  private var expires = 0L
  @Volatile private var identity: String? = null
  @Volatile private var generation = 0L

  suspend fun request(
    path: String,
    method: String = "GET",
    body: JSONObject? = null,
    auth: Boolean = true,
    expectedUser: String? = null,
    idempotencyKey: String? = null,
  ): JSONObject {
    // The generation is captured here so that a logout during this call, which increments it,
    // makes every later checkIdentity throw.
    val startedGeneration = generation
    // Rejects the call if the account changed or differs from the expected user.
    fun checkIdentity() {
      if (startedGeneration != generation || expectedUser != null && expectedUser != identity)
        throw ApiFailure(401, "Please sign in.")
    }
    checkIdentity()
    // The token is refreshed when it is missing or expires within 60 seconds; for example, an
    // expiry at now plus 30,000 ms triggers a refresh.
    if (auth && (token == null || expires < System.currentTimeMillis() + 60_000)) refresh()
    try {
      checkIdentity()
      val result = send(path, method, body, auth, idempotencyKey)
      checkIdentity()
      return result
    } catch (failure: ApiFailure) {
      // Only a 401 on an authenticated call reaches the single forced refresh and retry below;
      // every other failure propagates.
      if (failure.status != 401 || !auth) throw failure
    }
    refresh(force = true)
    checkIdentity()
    val result = send(path, method, body, true, idempotencyKey)
    checkIdentity()
    return result
  }

  private suspend fun send(
    path: String,
    method: String,
    body: JSONObject?,
    auth: Boolean,
    idempotencyKey: String? = null,
  ): JSONObject =
    withContext(Dispatchers.IO) {
      val startedGeneration = generation
      // Paths outside the app API prefix fail with IllegalArgumentException before any request is
      // built.
      require(path.startsWith("/api/app/v1/"))
      val url = "$ORIGIN$path".toHttpUrl().newBuilder().setQueryParameter("client", "android").build()
      val request =
        Request.Builder()
          .url(url)
          .header("Origin", ORIGIN)
          .header("Accept", "application/json")
      if (auth) token?.let { request.header("Authorization", "Bearer $it") }
      // Lets the server drop a repeated submission of the same report.
      idempotencyKey?.let { request.header("Idempotency-Key", it) }
      val isAuthPath = path.startsWith("/api/app/v1/auth/")
      // The refresh cookie goes only to auth endpoints, never to other API paths.
      if (isAuthPath) refreshCookie?.let { request.header("Cookie", "elmenix_email_refresh=$it") }
      val requestBody =
        if (method == "GET") null
        else (body ?: obj()).toString().toRequestBody("application/json".toMediaType())
      request.method(method, requestBody)
      client.newCall(request.build()).execute().use { response ->
        val parsedBody = runCatching {
          // An empty body parses as an empty object, but unparsable text becomes an ApiFailure
          // carrying the HTTP status.
          JSONObject(response.body?.string().orEmpty().ifEmpty { "{}" })
        }.getOrNull() ?: throw ApiFailure(response.code, "Unable to connect. Please retry.")
        // This check runs before the cookie is stored, so a response that arrives after logout
        // cannot restore a cleared cookie.
        if (startedGeneration != generation) throw CancellationException("Account changed")
        if (isAuthPath) {
          val cookie =
            Cookie.parseAll(url, response.headers)
              .find { it.name == "elmenix_email_refresh" }
          if (cookie != null) {
            refreshCookie =
              cookie.value.takeIf { it.isNotEmpty() && cookie.expiresAt > System.currentTimeMillis() }
            vault.write(refreshCookie)
          }
        }
        if (!response.isSuccessful) throw ApiFailure(response.code, parsedBody.optJSONObject("error")?.str("message") ?: "Request failed. Please retry.")
        // A data array is wrapped under items, and missing or scalar data yields an empty object.
        when (val data = parsedBody.opt("data")) {
          is JSONObject -> data
          is JSONArray -> obj("items" to data)
          else -> obj()
        }
      }
    }

  suspend fun refresh(force: Boolean = false): JSONObject =
    mutex.withLock {
      // The cached session is reused only while the token is valid for more than a minute; force
      // skips this.
      if (!force && expires > System.currentTimeMillis() + 60_000 && token != null) {
        session?.let { return@withLock it }
      }
      // Without a refresh cookie, this fails as 401 without a network call.
      if (refreshCookie == null) throw ApiFailure(401, "Please sign in.")
      try {
        send("/api/app/v1/auth/refresh", "POST", obj(), auth = false).also { accept(it) }
      } catch (failure: ApiFailure) {
        // A rejected refresh discards the cookie and token, including the persisted copy, so the
        // user must sign in again.
        if (failure.status == 401) {
          refreshCookie = null
          token = null
          vault.write(null)
        }
        throw failure
      }
    }

  private fun accept(value: JSONObject) {
    session = value
    identity = value.optJSONObject("user")?.str("id")
    token = value.str("access_token")
    // expires_in is in seconds, so 900 gives 15 minutes, and a missing value gives an expiry of
    // now, which forces the next refresh.
    expires = System.currentTimeMillis() + value.optLong("expires_in") * 1_000
  }

  suspend fun verify(challenge: String, code: String): JSONObject =
    mutex.withLock {
      // Because auth is false, request never calls refresh here, so holding the mutex cannot lead
      // to re-locking it.
      val result =
        request(
          "/api/app/v1/auth/email/verify-code",
          "POST",
          obj("challenge_id" to challenge, "code" to code),
          auth = false,
        )
      accept(result)
      result.getJSONObject("user")
    }

  /** The language options (no auth), as the JSON text of the response's data. */
  suspend fun languageOptions(path: String): String = request(path, auth = false).toString()

  /** Draws from a theme; the data holds item_id, is_new and the drawn item. */
  suspend fun drawReward(themeId: String): JSONObject =
    request("/api/app/v1/me/rewards/draw", "POST", obj("id" to UUID.randomUUID().toString(), "theme" to themeId, "quantity" to 1))

  suspend fun logout() {
    // The counter is incremented before the lock is awaited so that in-flight calls fail their
    // checks at once.
    generation++
    mutex.withLock {
      identity = null
      try {
        send("/api/app/v1/auth/logout", "POST", obj(), auth = false)
      } finally {
        refreshCookie = null
        token = null
        session = null
        expires = 0
        vault.write(null)
      }
    }
  }

  companion object {
    // The system property elmenix.origin points the client at another server.
    val ORIGIN: String = System.getProperty("elmenix.origin") ?: "https://portal.example"
  }
}
