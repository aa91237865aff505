package app.elmenix.android

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject

/** Topic keys as stored in the preferences and in model.catalogTopic; labels go through model.text. */
private val ProfileTopics = listOf(
    "" to "All",
    "Travel" to "Travel",
    "Kids" to "Kids",
    "Everyday" to "Daily",
    "Workplace" to "Business",
)

/**
 * The profile tab: the card (avatar, nickname, email), my level, preferences (with the way to the
 * progress page), and account security (delete account, sign out). onSignOut signs out; the caller
 * runs it in a scope that outlives this screen, which leaves composition once the user is null.
 * onProgress opens the "progress" page.
 */
@Composable
fun Profile(
    model: AppModel,
    onAssessment: () -> Unit,
    onSignOut: () -> Unit,
    onStartLesson: (JSONObject) -> Unit,
    assessmentVisible: Boolean,
    onProgress: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val uid = model.user?.str("id")
    // Re-keyed on the user, so another account starts from its own nickname and preferences.
    val name = remember(uid) { mutableStateOf(model.user?.str("nickname").orEmpty()) }
    val choosingAvatar = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    val mutex = remember { Mutex() }
    val menu = remember { mutableStateOf<String?>(null) }
    val loaded = remember(uid) { mutableStateOf(false) }
    val pending = remember(uid) { mutableStateOf<JSONObject?>(null) }
    val syncing = remember { mutableStateOf(false) }
    val preferenceError = remember { mutableStateOf<String?>(null) }
    val retry = remember { mutableIntStateOf(0) }
    val deleting = remember { mutableStateOf(false) }
    // The selects stay disabled until the account's preferences have loaded; retry reloads them.
    LaunchedEffect(uid, retry.intValue) { ProfileLoadEffect(model, loaded, preferenceError) }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(bottom = LocalFloatingTabInset.current)
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        ProfileCard {
            ProfileCardContent(model, scope, name, choosingAvatar, busy, message)
            // "Saved" or the error of the last nickname save.
            message.value?.let { Text(it, fontSize = 14.sp, color = Colors.muted, lineHeight = 18.sp) }
        }
        ProfileLevel(model, onAssessment, onStartLesson, assessmentVisible)
        ProfileCard {
            ProfileHeading(model.text("Preferences"), R.drawable.profile_preferences)
            ProfileSpeedSelect(model, mutex, menu, loaded, pending, syncing, preferenceError)
            ProfileTopicSelect(model, ProfileTopics, mutex, menu, loaded, pending, syncing, preferenceError)
            ProfileLanguageSelect(model, mutex, menu, loaded, pending, syncing, preferenceError)
            if (syncing.value) Text(model.tr("保存中…", "Saving…"), fontSize = 13.sp, color = Colors.muted, lineHeight = 17.sp)
            ErrorNotice(preferenceError.value) { retry.intValue++ }
            ProfileDivider()
            ProfileButton(
                model.text("Learning progress"),
                Icons.Outlined.BarChart,
                onProgress,
                Modifier.fillMaxWidth(),
            )
        }
        ProfileCard {
            ProfileHeading(model.text("Account security"), R.drawable.profile_security)
            ProfileButton(model.text("Delete account"), Icons.Outlined.Delete, { deleting.value = true }, Modifier.fillMaxWidth())
            ProfileDivider()
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onSignOut)
                    .padding(vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(painterResource(R.drawable.profile_sign_out), null, Modifier.size(22.dp), tint = Color(0xFFBB3A45))
                Text(model.text("Sign out"), color = Color(0xFFBB3A45), fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp)
            }
        }
        Footer(model)
    }
    if (choosingAvatar.value) ProfileAvatarSheet(model) { choosingAvatar.value = false }
    if (deleting.value) ProfileDeleteAccountSheet(model) { deleting.value = false }
}

/** A white rounded section of the profile. */
@Composable
fun ProfileCard(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(Color.White, RoundedCornerShape(24.dp))
            .border(1.dp, Colors.line, RoundedCornerShape(24.dp))
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        content = content,
    )
}

/** A section title with its drawable. */
@Composable
fun ProfileHeading(title: String, icon: Int) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(36.dp).background(Colors.sky, RoundedCornerShape(12.dp)), contentAlignment = Alignment.Center) {
            Icon(painterResource(icon), null, Modifier.size(20.dp), tint = Colors.blue)
        }
        Text(title, color = Colors.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = Nunito, lineHeight = 23.sp)
    }
}

@Composable
fun ProfileDivider() {
    Box(Modifier.fillMaxWidth().height(1.dp).background(Colors.line))
}

/** The selectable line under the nickname: the account email. */
@Composable
fun NicknameSelectionContent(m: AppModel) {
    ProfileEmailText(m).Content()
}

/** Rows of the assessment history: the level and the day the attempt finished. */
@Composable
fun profileHistoryContent(history: List<JSONObject>) {
    Column(Modifier.fillMaxWidth().padding(top = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        history.forEach { item ->
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(item.str("level").ifEmpty { "—" }, color = Colors.blue, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, lineHeight = 18.sp)
                Spacer(Modifier.weight(1f))
                // ISO 8601 time; the first 10 characters are the date.
                Text(item.str("finished_at").take(10), color = Colors.muted, fontSize = 13.sp, lineHeight = 17.sp)
            }
        }
    }
}

/** The lesson overlay over the profile ("profileLesson"); back returns to the profile. */
@Composable
fun AnimatedVisibilityScope.profileVisibilityContent(
    model: AppModel,
    selectedLesson: MutableState<JSONObject?>,
    destination: MutableState<String>,
) {
    MainActivityVocabularyContent(this, model, selectedLesson, destination)
}

/** The profile's sign-out. */
suspend fun profileSignOut(model: AppModel) {
    MainActivitySignOutAction(model)
}
