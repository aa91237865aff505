package app.elmenix.android

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

/** DM Sans, weights 400 to 900. */
val Sans = FontFamily(
    Font(R.font.sayyadmsans_400, FontWeight.Normal),
    Font(R.font.sayyadmsans_500, FontWeight.Medium),
    Font(R.font.sayyadmsans_600, FontWeight.SemiBold),
    Font(R.font.sayyadmsans_700, FontWeight.Bold),
    Font(R.font.sayyadmsans_800, FontWeight.ExtraBold),
    Font(R.font.sayyadmsans_900, FontWeight.Black),
)

/** Nunito, weights 400 to 900. */
val Nunito = FontFamily(
    Font(R.font.sayyanunito_400, FontWeight.Normal),
    Font(R.font.sayyanunito_500, FontWeight.Medium),
    Font(R.font.sayyanunito_600, FontWeight.SemiBold),
    Font(R.font.sayyanunito_700, FontWeight.Bold),
    Font(R.font.sayyanunito_800, FontWeight.ExtraBold),
    Font(R.font.sayyanunito_900, FontWeight.Black),
)

