/*
 * Robolectric tests of AudioProgressReporter with a signed-in AppModel and a RuleTap that records
 * each request and can answer in the server's place. The reporter is built for course 51's
 * dialogue module from the audio entry of that course's content, takes heard ranges through add
 * and sends them once started. The PUT bodies sent to the audio progress path are read back to
 * check merging, sequence numbers and what happens when a report fails.
 */
package app.elmenix.android

import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Heard audio ranges reach the server under the lease, in sequence, through the reporter's loop.
@RunWith(RobolectricTestRunner::class)
class AudioProgressReporterTest {
    private val tap = RuleTap()
    private val model = AppModel(ApplicationProvider.getApplicationContext())

    /**
     * Closes the tap after each test.
     */
    @After fun close() = tap.close()

    /**
     * Signs the model in, then fetches course 51's content to get the dialogue audio object.
     */
    private fun reporter(): AudioProgressReporter {
        onMain { freshChallenge(model.api).let { (challenge, code) -> model.verifyEmail("", challenge, code) } }
        val pack = onMain { model.api.request(contentPath("courses/51")) }
        return AudioProgressReporter(model, 51, "dialogue", pack.getJSONObject("audio").getJSONObject("dialogue"))
    }

    /**
     * Only the PUT reports; the lease POST is counted separately.
     */
    private fun reports() = tap.of("/me/audio-progress", "PUT").map { it.body }

    private fun ranges(report: JSONObject) = report.getJSONArray("ranges").let { a ->
        (0 until a.length()).map { a.getJSONObject(it).getDouble("start") to a.getJSONObject(it).getDouble("end") }
    }

    @Test
    fun rangesAreMergedAndReportedUnderTheLeaseInSequence() {
        val r = reporter()
        r.add(0.0, 2.0)
        // A gap this small is merged, so the first report holds the single range 0 to 3.
        r.add(2.0005, 3.0)
        r.start()
        spinUntil { reports().size == 1 }
        r.add(4.0, 5.0)
        r.add(3.0, 4.0) // heard after seeking back: kept apart, not folded into 4-5
        r.finish()
        spinUntil { reports().size == 2 }
        // One lease POST covers both reports.
        assertEquals(1, tap.of("/me/audio-progress", "POST").size)
        assertEquals(listOf(1, 2), reports().map { it.optInt("sequence") })
        assertEquals(listOf(listOf(0.0 to 3.0), listOf(4.0 to 5.0, 3.0 to 4.0)), reports().map(::ranges))
        // The server took both reports under its lease: 3 s + 2 s heard.
        val progress = onMain { model.api.request("/api/app/v1/me/courses/51/progress") }
        assertEquals(5, progress.objects("modules").first { it.str("name") == "dialogue" }.optInt("listened_seconds"))
    }

    @Test
    fun aFailedReportIsResentUnchangedWhileNewerRangesWait() {
        val r = reporter()
        // Answers 500 while the tap holds one report, so only the first PUT fails; every other
        // request reaches the server.
        tap.answer = { if (it.method == "PUT" && reports().size == 1) 500 to "{}" else null }
        r.add(0.0, 2.0)
        r.start()
        spinUntil { reports().size == 1 }
        r.add(5.0, 6.0)
        // The failed report, its unchanged resend, then a report with sequence 2 holding only 5 to
        // 6.
        spinUntil { reports().size == 3 }
        assertEquals(reports()[0].toString(), reports()[1].toString())
        assertEquals(listOf(1, 1, 2), reports().map { it.optInt("sequence") })
        assertEquals(listOf(5.0 to 6.0), ranges(reports()[2]))
    }
}
