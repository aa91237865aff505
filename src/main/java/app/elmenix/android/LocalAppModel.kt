package app.elmenix.android

import androidx.compose.runtime.staticCompositionLocalOf

/**
 * The activity's AppModel (MainActivity provides it), for shared widgets whose callers pass no
 * model but whose labels go through its text: CloseButton, ErrorNotice. Null outside the activity.
 */
val LocalAppModel = staticCompositionLocalOf<AppModel?> { null }
