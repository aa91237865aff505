/*
 * Entry activity: it configures analytics and, on Android 12 and later, drops the system splash
 * screen as soon as it exits. It then goes edge-to-edge and hosts the Compose UI with a shared
 * AppModel.
 */
package app.elmenix.android

import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.CompositionLocalProvider
import androidx.lifecycle.viewmodel.compose.viewModel

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Analytics is configured with the application context before any UI is set.
        AppAnalytics.configure(applicationContext)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // `splashScreen` exists only from API 31; removing the view at once skips any exit
            // animation.
            splashScreen.setOnExitAnimationListener { it.remove() }
        }
        enableEdgeToEdge()
        setContent {
            // One AppModel per activity, kept across recreation; shared widgets read it from
            // LocalAppModel for their labels.
            val model: AppModel = viewModel()
            CompositionLocalProvider(LocalAppModel provides model) { App(model) }
        }
    }
}
