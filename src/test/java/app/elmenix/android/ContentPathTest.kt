/*
 * Checks that contentPath form-encodes query values in insertion order, keeps empty ones, and ends
 * with a bare ? when there is no query.
 */
package app.elmenix.android

import org.junit.Assert.assertEquals
import org.junit.Test

// contentPath form-encodes its query in the order given.
class ContentPathTest {
    @Test
    fun queryIsFormEncodedInOrderKeepingEmptyValues() {
        assertEquals(
            "/api/app/v1/content/en/units?tag=&q=a+b%26c%3D%C3%A9&page=2",
            contentPath("units", linkedMapOf("tag" to "", "q" to "a b&c=é", "page" to "2")),
        )
        assertEquals("/api/app/v1/content/en/courses/5?", contentPath("courses/5"))
    }
}
