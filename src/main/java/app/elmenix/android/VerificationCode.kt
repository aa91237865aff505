package app.elmenix.android

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection

/**
 * The sign-in screen's six-digit code: CodeFieldContent over the caller's plain value. A fresh
 * state per value means a code cleared by the caller (after a failed verification) empties the
 * cells too. The sixth digit calls [onComplete] once.
 */
@Composable
fun VerificationCode(value: String, onCodeChange: (String) -> Unit, onComplete: (String) -> Unit) {
    val code = remember(value) { mutableStateOf(value) }
    val error = remember { mutableStateOf<String?>(null) }
    // The code digits are always laid out left to right.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        CodeFieldContent(code, error) {
            onCodeChange(it)
            if (it.length == 6 && it != value) onComplete(it)
        }
    }
}
