/*
 * Robolectric tests of ElmeNixApi's session handling against the stub server, with RuleTap
 * recording requests and overriding replies by path. Each test signs a fresh user in, then checks
 * the retry on 401, empty replies, the refresh cookie that SecureSession keeps across instances,
 * when that cookie is cleared, and what logout does to a call in flight. The failure helper runs a
 * block and returns what it threw, failing the test when it throws nothing.
 */
package app.elmenix.android

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import java.util.concurrent.CancellationException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Sessions of ElmeNixApi against the stub server, through RuleTap where the stub can't fail on cue.
@RunWith(RobolectricTestRunner::class)
class ElmeNixApiTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val tap = RuleTap()
    private val api = ElmeNixApi(context)

    @After fun close() = tap.close()

    private suspend fun failure(block: suspend () -> Unit): Throwable =
        runCatching { block() }.exceptionOrNull() ?: throw AssertionError("no failure")

    @Test
    fun unauthorizedCallIsRetriedOnceAfterAForcedRefresh() = runBlocking {
        freshUser(api)
        // A null answer lets the request through to the stub server.
        tap.answer = { if (it.path.endsWith("/me/rewards")) 401 to """{"error":{"message":"Please sign in."}}""" else null }
        assertEquals(401, (failure { api.request("/api/app/v1/me/rewards") } as ApiFailure).status)
        val tries = tap.of("/me/rewards")
        // The first try, a forced refresh, then one more try, which carries a different auth
        // header.
        assertEquals(2, tries.size)
        assertEquals(1, tap.of("/auth/refresh").size)
        assertNotEquals(tries[0].auth, tries[1].auth)
        // A call without auth is not retried.
        failure { api.request("/api/app/v1/me/rewards", auth = false) }
        // A third rewards request with no further refresh.
        assertEquals(3, tap.of("/me/rewards").size)
        assertEquals(1, tap.of("/auth/refresh").size)
    }

    @Test
    fun anEmptySuccessfulReplyReadsAsAnEmptyObject() = runBlocking {
        freshUser(api)
        tap.answer = { if (it.path.endsWith("/me/rewards")) 204 to "" else null }
        // A 204 reply with an empty body reads as an empty object.
        assertEquals("{}", api.request("/api/app/v1/me/rewards").toString())
    }

    @Test
    fun refreshCookieOutlivesTheInstanceUntilLogout() = runBlocking {
        val user = freshUser(api)
        // A new instance on the same context refreshes from the stored cookie into the same user.
        val again = ElmeNixApi(context)
        assertEquals(user.str("id"), again.refresh().getJSONObject("user").str("id"))
        // Cleared even when the server does not answer the logout.
        tap.answer = { if (it.path.endsWith("/auth/logout")) 503 to "{}" else null }
        runCatching { again.logout() }
        assertNull(SecureSession(context).read())
        val refreshes = tap.of("/auth/refresh").size
        // With the cookie gone, refresh fails with 401 without sending a request.
        assertEquals(401, (failure { ElmeNixApi(context).refresh() } as ApiFailure).status)
        assertEquals(refreshes, tap.of("/auth/refresh").size)
    }

    @Test
    fun onlyA401RefreshClearsTheCookie() = runBlocking {
        freshUser(api)
        tap.answer = { if (it.path.endsWith("/auth/refresh")) 503 to "{}" else null }
        // A 503 refresh keeps the stored session; a 401 refresh clears it.
        assertEquals(503, (failure { api.refresh(force = true) } as ApiFailure).status)
        assertNotNull(SecureSession(context).read())
        tap.answer = { if (it.path.endsWith("/auth/refresh")) 401 to "{}" else null }
        assertEquals(401, (failure { api.refresh(force = true) } as ApiFailure).status)
        assertNull(SecureSession(context).read())
    }

    @Test
    fun logoutRejectsTheResultOfACallInFlight() = runBlocking {
        freshUser(api)
        // arrived signals that the request reached the tap; release holds its reply until logout
        // has finished.
        val arrived = CountDownLatch(1)
        val release = CountDownLatch(1)
        tap.answer = {
            if (it.path.endsWith("/me/rewards")) {
                arrived.countDown()
                release.await(10, TimeUnit.SECONDS)
                200 to """{"data":{"tickets":7}}""" // as the server would have answered before the logout
            } else null
        }
        // The call runs on IO so the tap can block it while this coroutine goes on to log out.
        val call = async(Dispatchers.IO) { runCatching { api.request("/api/app/v1/me/rewards") } }
        assertTrue(arrived.await(10, TimeUnit.SECONDS))
        api.logout()
        release.countDown()
        val error = call.await().exceptionOrNull()
        // The held reply with tickets 7 must not come through as a result: the call ends cancelled
        // or with a 401.
        assertTrue("$error", error is CancellationException || error is ApiFailure && error.status == 401)
    }
}
