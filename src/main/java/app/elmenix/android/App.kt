/*
 * Shows the startup loading screen, the email-code login, or the signed-in shell, depending on
 * model.restoring and model.user. The shell keeps its navigation state (tab, view, selected unit
 * and lesson, lesson module, theme, assessment flag) in remembered state objects and hands those
 * objects to the bottom bar and AppPageContent, so the pages change navigation by writing the same
 * values that App reads. App also logs a screen name on every navigation change, runs timed
 * overview reloads only while the screen is at least STARTED, and maps system back to views. It
 * records the page content into a graphics layer for the floating bar's backdrop. Login runs in
 * two steps: a send-code request returns a challenge id and a resend delay, then the entered code
 * goes to model.verifyEmail.
 */
package app.elmenix.android

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Content description for PageHeader's back icon; it is a fixed string and is not passed through
 * model.text.
 */
private const val BackDescription = "Back"

@Composable
fun App(model: AppModel) {
  // Created before the early returns, but only the signed-in shell uses it, passing it on to
  // AppPageContent.
  val scope = rememberCoroutineScope()

  // restoring is checked before the user, so the login screen is not composed while restoring is
  // true.
  if (model.restoring) {
    StartupLoading()
    return
  }
  if (model.user == null) {
    // Keyed on Unit, so "login" is logged once each time the Login branch enters composition, not
    // on every recomposition.
    LaunchedEffect(Unit) { AppAnalytics.screen("login") }
    Login(model)
    return
  }
  // The state objects are handed to the pages (AppPageContent, and the tab, bar and lesson content
  // it draws); the delegates below read and write the same values here.
  val tabState = remember { mutableIntStateOf(0) }
  var tab by tabState
  // The destination: "" for the tabs, or "unit", "lesson", "profileLesson", "themes",
  // "collections" or "progress".
  val viewState = remember { mutableStateOf("") }
  var view by viewState
  // selectedUnit, siblings and selectedLesson are never read in App; they exist here only so that
  // they outlive page switches and can be passed to AppPageContent.
  val selectedUnit = remember { mutableStateOf<JSONObject?>(null) }
  val siblings = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
  val selectedLesson = remember { mutableStateOf<JSONObject?>(null) }
  // App reads the module only to build the analytics name, as in "lesson_vocabulary".
  val lessonModuleState = remember { mutableStateOf("vocabulary") }
  val lessonModule by lessonModuleState
  // The theme the theme picker opens on.
  val theme = remember { mutableStateOf<JSONObject?>(null) }
  val showAssessmentState = remember { mutableStateOf(false) }
  var showAssessment by showAssessmentState

  // Reruns when tab, view or module changes. For example, view "" with tab 2 logs "extensions",
  // view "themes" logs "themes", and view "lesson" with module "vocabulary" logs
  // "lesson_vocabulary".
  LaunchedEffect(tab, view, lessonModule) {
    AppAnalytics.screen(
      when {
        view == "lesson" -> "lesson_${lessonModule}"
        view.isNotEmpty() -> view
        else -> listOf("home", "courses", "extensions", "profile")[tab]
      },
    )
  }
  val lifecycleOwner = LocalLifecycleOwner.current
  // Keyed on tab, so switching tabs restarts the 30-second wait. repeatOnLifecycle cancels the
  // loop below STARTED and starts it fresh on return. view is read through its state on each pass,
  // so the checks see current values. A break ends the loop until the tab, the user or the
  // lifecycle restarts it. For example, tab 3 with view "" keeps waiting without reloading, while
  // view "themes" on tab 0 still reloads.
  LaunchedEffect(tab, model.user) {
    lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
      while (isActive) {
        delay(30_000)
        if (model.user == null) break
        if (view == "lesson") break
        if (view == "unit" || tab == 0 || tab == 1) model.loadOverview()
      }
    }
  }
  // The home tab's own five-second reload, also paused while the screen is below STARTED.
  LaunchedEffect(model.user) {
    // The state objects are passed instead of their values so that the loop reads the current tab
    // and view on each pass.
    lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
      MainActivityPollLoop(model, tabState, viewState)
    }
  }

  // "lesson" returns to its unit page; every other view returns to the tabs. This handler is
  // disabled while view is "", so back then goes to the activity's default unless the assessment
  // is open.
  val handleBack: () -> Unit = {
    when (view) {
      "lesson" -> view = "unit"
      else -> view = ""
    }
  }
  // Disabled for "lesson" and "profileLesson", so in those views this handler never consumes back.
  BackHandler(enabled = view.isNotEmpty() && view != "lesson" && view != "profileLesson", onBack = handleBack)

  val backdropLayer = rememberGraphicsLayer()
  // Keyed on the layer, so the same TabBackdrop, and its origin, is kept across recompositions.
  val tabBackdrop = remember(backdropLayer) { TabBackdrop(backdropLayer) }
  // While on the tabs, pages reserve 84dp plus the navigation bar inset for the floating bar; for
  // example, a 24dp inset gives 108dp. Sub views, which hide the bar, get 0dp.
  CompositionLocalProvider(
    LocalTabBackdrop provides tabBackdrop,
    LocalFloatingTabInset provides
      if (view.isEmpty()) 84.dp + WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
      else 0.dp,
  ) {
    // The bottom bar receives the view and tab state objects, so tab taps and bar visibility work
    // on the same state as the pages.
    Scaffold(
      bottomBar = {
        MainActivityBottomBarContent(model, viewState, tabState)
      },
      containerColor = Colors.bg,
    ) { padding ->
      // The pages run under the floating bar (the tabs pad themselves by LocalFloatingTabInset), so
      // the bottom inset applies only while a sub view hides the bar. The content is recorded into
      // the backdrop layer that the bar blurs.
      Box(
        Modifier
          .fillMaxSize()
          .padding(top = padding.calculateTopPadding(), bottom = if (view.isEmpty()) 0.dp else padding.calculateBottomPadding())
          .onGloballyPositioned { tabBackdrop.origin = it.positionInRoot() }
          .drawWithContent {
            // The content is drawn only into the layer, and drawLayer then puts that recording on
            // screen. Without the second step the pages would be invisible, and the bar blurs the
            // same pixels that are shown. The origin set just above lets the bar line up its
            // position with this recording.
            backdropLayer.record { this@drawWithContent.drawContent() }
            drawLayer(backdropLayer)
          },
      ) {
        // The lesson slides over its unit page and the profile lesson over the profile, so both
        // share their parent's page.
        AnimatedContent(
          when (view) {
            "lesson" -> "unit"
            "profileLesson" -> ""
            else -> view
          },
          Modifier.fillMaxSize(),
          label = "page transition",
        ) { page ->
          AppPageContent(model, theme, viewState, tabState, selectedUnit, siblings, selectedLesson, lessonModuleState, scope, showAssessmentState, page)
        }
      }
    }
  }
  // System back closes the assessment before any page handler.
  BackHandler(enabled = showAssessment) { showAssessment = false }
  // Composed after the Scaffold so that it draws above the pages and the bar; its callback clears
  // the same flag that the back handler above clears.
  if (showAssessment) {
    Assessment(model) { showAssessment = false }
  }
}

@Composable
fun Login(model: AppModel) {
  val focusManager = LocalFocusManager.current
  // Only this flag is saveable. Email, challenge and code use remember, so they reset if the
  // activity is recreated.
  var showPrivacy by rememberSaveable { mutableStateOf(false) }
  var error by remember { mutableStateOf<String?>(null) }

  var email by remember { mutableStateOf("") }
  var challengeId by remember { mutableStateOf("") }
  var emailBusy by remember { mutableStateOf(false) }
  var code by remember { mutableStateOf("") }
  var resendSeconds by remember { mutableIntStateOf(0) }
  val scope = rememberCoroutineScope()
  // Each decrement changes the key and relaunches the effect, which gives a one-second tick. For
  // example, retry_after 30 reaches 0 after 30 relaunches and then stops.
  LaunchedEffect(resendSeconds) {
    if (resendSeconds > 0) {
      delay(1000)
      resendSeconds -= 1
    }
  }
  // Skipped while a request is in flight. On success, the challenge id switches the panel to the
  // code step, optInt makes a missing retry_after count as 0, and the code is cleared.
  // Cancellation is rethrown so that leaving the screen shows no error, and finally always clears
  // the busy flag.
  fun send() {
    if (emailBusy) return
    scope.launch {
      emailBusy = true
      error = null
      try {
        val response = model.api.request("/api/app/v1/auth/email/send-code", "POST", obj("email" to email.trim()), false)
        challengeId = response.str("challenge_id")
        resendSeconds = response.optInt("retry_after")
        code = ""
      } catch (err: Exception) {
        if (err is CancellationException) throw err
        error = err.message
      } finally {
        emailBusy = false
      }
    }
  }
  Column(
    Modifier
      .fillMaxSize()
      .background(Colors.bg)
      .statusBarsPadding()
      .navigationBarsPadding()
      .imePadding()
      .verticalScroll(rememberScrollState())
      .padding(horizontal = 22.dp, vertical = 22.dp),
    verticalArrangement = Arrangement.spacedBy(25.dp),
  ) {
    Row(
      Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.SpaceBetween,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Brand()
      LanguageMenu(model)
    }

    Column(
      Modifier.fillMaxWidth(),
      horizontalAlignment = Alignment.CenterHorizontally,
      verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
      Text("●  ${model.text("LITTLE WORDS. BIG POSSIBILITIES.")}", color = Colors.muted, fontSize = (12).sp, letterSpacing = (1.5).sp)
      Text(
        buildAnnotatedString {
          append("${model.text("Your voice.")}\n${model.text("A world of")} ")
          withStyle(SpanStyle(color = Colors.blue)) { append(model.text("possibilities.")) }
        },
        color = Colors.ink,
        fontSize = (32).sp,
        fontFamily = Nunito,
        fontWeight = FontWeight.Black,
        letterSpacing = (-1).sp,
        textAlign = TextAlign.Center,
        lineHeight = (39).sp,
      )
    }

    Panel(Modifier, 25) {
      // A non-empty challenge id selects the code step; clearing it returns to the email form with
      // the email kept.
      if (challengeId.isNotEmpty()) {
        MethodTitle(model.text("CHECK YOUR EMAIL"))
        Text(
          "${model.text("Enter the 6-digit code sent to")} ${email.trim()}",
          color = Colors.muted,
          fontSize = (14).sp,
          lineHeight = (21).sp,
        )
        // On failure the code is emptied so that the user can type it again, and the error message
        // is shown below.
        VerificationCode(
          value = code,
          onCodeChange = { code = it },
          onComplete = {
            focusManager.clearFocus(true)
            scope.launch {
              emailBusy = true
              error = null
              try { model.verifyEmail(email.trim(), challengeId, it) } catch (err: Exception) {
                if (err is CancellationException) throw err
                error = err.message
                code = ""
              }
              emailBusy = false
            }
          },
        )
        StatusMessage(error)
        // Drops the challenge and the code, which returns to the email step without a new request.
        PrimaryButton(model.text("Back"), emailBusy, outline = true) {
          challengeId = ""; code = ""; error = null
        }
        SecondaryAction(
          if (resendSeconds > 0) "${model.text("RESEND CODE IN")} ${resendSeconds}s"
          else model.text("RESEND CODE"),
        ) {
          // Taps are ignored while the countdown runs. A resend stores the new challenge id that
          // send receives and restarts the countdown.
          if (resendSeconds == 0) {
            send()
          }
        }
      } else {
        EmailInput(
          value = email,
          placeholder = model.text("Email address"),
          onValueChange = { email = it },
          onDone = { focusManager.clearFocus(); send() },
        )
        StatusMessage(error)
        PrimaryButton(
          model.text("Send verification code"),
          emailBusy,
          icon = Icons.AutoMirrored.Filled.ArrowForward,
        ) { send() }
        // The privacy sheet is composed after the Column, so it draws above the whole login
        // screen.
        TermsText(model) { showPrivacy = true }
      }
    }

    Footer(model)
  }
  // Closing the sheet clears the saveable flag, so the sheet also stays open or closed across
  // recreation.
  if (showPrivacy) PrivacyPolicySheet(model) { showPrivacy = false }
}

@Composable
fun PageHeader(title: String, back: () -> Unit) {
  // The caller decides what back does; this header only draws the arrow button and the title.
  Row(
    Modifier.fillMaxWidth().padding(bottom = 12.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    IconButton(onClick = back) {
      Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = BackDescription)
    }
    Text(title, fontSize = (23).sp, fontFamily = Nunito, fontWeight = FontWeight.Bold)
  }
}
