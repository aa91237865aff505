package app.elmenix.android

import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.foundation.layout.fillMaxWidth

@Composable
fun CodeFieldContent(code: MutableState<String>, error: MutableState<String?>, onChange: (String) -> Unit = {}) {
    // Input keeps only ASCII digits, capped at six, so pasting "12-34 567" stores "123456"; any
    // edit clears the error and is passed to onChange. Text and cursor are transparent because the
    // decorator draws the digits.
    BasicTextField(
        value = code.value,
        onValueChange = {
            code.value = it.filter { c -> c in '0'..'9' }.take(6)
            error.value = null
            onChange(code.value)
        },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
        textStyle = TextStyle(color = Color.Transparent),
        cursorBrush = SolidColor(Color.Transparent),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        decorationBox = { CodeFieldDecorator(code, it) },
    )
}
