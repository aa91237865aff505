/*
 * Checks LessonMetadata.track against course 51's content pack, which a fresh account fetches from
 * the stub server. Each of four modules yields a track whose url is mediaURL of that module's
 * audio path. An audio path from another module, or an edited dialogue row, yields null.
 */
package app.elmenix.android

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// LessonMetadata.track uses a manifest only when it was built from the lesson's own rows.
@RunWith(RobolectricTestRunner::class)
class LessonMetadataTest {
    @Test
    fun aManifestIsUsedOnlyWhenItsRowsAndAudioMatch() = runBlocking {
        TestServer.server
        val api = ElmeNixApi(ApplicationProvider.getApplicationContext())
        freshUser(api)
        val pack = api.request(contentPath("courses/51"))
        for (module in listOf("dialogue", "explanation", "grammar", "extension")) {
            val audio = "/audio/modules/51/$module.wav"
            assertEquals(mediaURL(audio), LessonMetadata.track(51, module, pack, audio)?.str("url"))
        }
        // The dialogue rows paired with the grammar audio must not match.
        assertNull(LessonMetadata.track(51, "dialogue", pack, "/audio/modules/51/grammar.wav"))
        // Editing one row's English in the fetched pack makes the dialogue rows differ from those
        // the manifest was built from.
        pack.getJSONArray("dialogue").getJSONObject(0).put("en", "Changed.")
        assertNull(LessonMetadata.track(51, "dialogue", pack, "/audio/modules/51/dialogue.wav"))
    }
}
