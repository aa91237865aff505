/*
 * Runs PracticeOutbox against the stub server through a RuleTap that records every call. It uses a
 * real ElmeNixApi and an IO scope of its own. A test signs a fresh account in, activates the
 * outbox for that account's id, enqueues answers and flushes. It then reads the practice PUTs back
 * from the tap. The scope is cancelled and the tap closed after each test.
 */
package app.elmenix.android

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The practice queue: what it keeps, for whom, and what a failed upload leaves for later.
@RunWith(RobolectricTestRunner::class)
class PracticeOutboxTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Created before api, so that the API's clients are routed through its proxy.
     */
    private val tap = RuleTap()
    private val api = ElmeNixApi(context)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val outbox = PracticeOutbox(context, api, scope)

    @After fun close() {
        scope.cancel()
        tap.close()
    }

    private fun signIn(): String = runBlocking { freshUser(api) }.str("id").also(outbox::activate)

    /** Starts an upload now and waits for it (and any tick's) to end. */
    private fun flush() {
        outbox.flush()
        // Joins the grandchildren of the scope's job, the coroutines the outbox's workers started,
        // so that every PUT is recorded before the test asserts.
        runBlocking { scope.coroutineContext.job.children.forEach { worker -> worker.children.forEach { it.join() } } }
    }

    /** course/question/answer/version of each PUT so far. */
    private fun sent() = tap.of("/practice", "PUT").map {
        "${it.path.split("/")[6]}/${it.body.optInt("id")}/${it.body.str("answer")}/${it.body.str("version")}"
    }

    @Test
    fun oneEntryPerCourseQuestionAndVersionWithTheNewestAnswer() {
        val user = signIn()
        outbox.enqueue(user, 51, 1, "a", "v1")
        outbox.enqueue(user, 51, 1, "b", "v1")
        outbox.enqueue(user, 51, 1, "c", "v2")
        outbox.enqueue(user, 52, 1, "d", "v1")
        flush()
        // For the same course, question and version, only the newest answer is kept: "b" replaces
        // "a". "c" stays because its version differs, and "d" because its course does.
        assertEquals(listOf("51/1/b/v1", "51/1/c/v2", "52/1/d/v1"), sent())
    }

    @Test
    fun entriesStayWithTheIdentityThatQueuedThem() {
        val first = signIn()
        outbox.enqueue(first, 51, 1, "a", "v")
        // A second fresh sign-in activates the outbox for the new id.
        val second = signIn() // the same client now holds another account
        outbox.enqueue(first, 51, 2, "b", "v")
        outbox.enqueue(second, 51, 3, "c", "v")
        flush()
        // Only the entry queued under the active identity is sent; the first account's two entries
        // are not.
        assertEquals(listOf("51/3/c/v"), sent())
    }

    @Test
    fun aFailedUploadKeepsTheQueueInOrderForTheNextPass() {
        val user = signIn()
        outbox.enqueue(user, 51, 1, "a", "v")
        outbox.enqueue(user, 51, 2, "b", "v")
        // Every practice call is now answered with 503 without reaching the server; other calls
        // are still forwarded.
        tap.answer = { if (it.path.endsWith("/practice")) 503 to "{}" else null }
        flush()
        // The pass stops at the first failure, so "b" is not tried.
        assertEquals(listOf("51/1/a/v"), sent())
        tap.answer = { null }
        flush()
        // The failed "a" is sent again, and before "b".
        assertEquals(listOf("51/1/a/v", "51/1/a/v", "51/2/b/v"), sent())
    }
}
