package app.elmenix.android

import androidx.compose.ui.graphics.Color

/**
 * Each argument is a packed 0xAARRGGBB value passed as a Long.
 */
object Colors {
    val ink = Color(4279711314)
    val muted = Color(4284908188)
    val blue = Color(4278754546)
    val sky = Color(4293326335)
    val line = Color(4292274421)
    val bg = Color(4294310655)
    val gold = Color(4294094899)
}

// Capitalised spellings used by some screens, and white. As extensions their getters live outside
// the object, clear of the members' getBlue and the like.
val Colors.Blue: Color get() = blue
val Colors.Muted: Color get() = muted
val Colors.Bg: Color get() = bg
val Colors.Line: Color get() = line
val Colors.white: Color get() = Color.White
