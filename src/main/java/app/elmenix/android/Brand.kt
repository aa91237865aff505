package app.elmenix.android

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The app's name as a wordmark; a name, so it is not translated. */
@Composable
fun BrandWordmark(size: Int = 26) = Text(
    buildAnnotatedString {
        append("Elme")
        withStyle(SpanStyle(color = Colors.blue)) { append("Nix") }
    },
    color = Colors.ink,
    fontSize = size.sp,
    fontFamily = Nunito,
    fontWeight = FontWeight.Black,
    letterSpacing = (-0.5).sp,
)

/** The sign-in screen's logo: the brand bird beside the wordmark. */
@Composable
fun Brand() = Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
    Image(painterResource(R.drawable.app_brand), null, Modifier.size(34.dp))
    BrandWordmark(22)
}

/** The sign-in panel's picture. A still image stands in for a video. */
@Composable
fun LoginVideo() = Image(painterResource(R.drawable.brand), null, Modifier.size(120.dp))

/** The small brand line at the end of the sign-in screen and of scrolling pages. */
@Composable
fun Footer(model: AppModel) = Column(
    Modifier.fillMaxWidth().padding(vertical = 18.dp),
    horizontalAlignment = Alignment.CenterHorizontally,
    verticalArrangement = Arrangement.spacedBy(4.dp),
) {
    BrandWordmark(14)
    Text(model.text("One account. Your learning journey, everywhere."), color = Colors.muted, fontSize = 11.sp, lineHeight = 15.sp, textAlign = TextAlign.Center)
}
