/*
 * Shared app palette: fixed Compose colors held once in a singleton object.
 */
package app.elmenix.android

import androidx.compose.ui.graphics.Color

object Colors {
    val ink = Color(0xFF173652)
    val muted = Color(0xFF66829C)
    val blue = Color(0xFF089CF2)
    val sky = Color(0xFFE6F5FF)
    val line = Color(0xFFD6E8F5)
    val bg = Color(0xFFF5FAFF)
    val gold = Color(0xFFF2B033)
}

