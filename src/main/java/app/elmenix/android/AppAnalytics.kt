package app.elmenix.android

import android.content.Context
import android.util.Log

/**
 * Stand-in for analytics: the analytics service behind these calls is not rebuilt, so this only
 * logs each screen and event.
 */
object AppAnalytics {
    private const val TAG = "AppAnalytics"

    fun configure(context: Context) {
        Log.d(TAG, "configure ${context.packageName}")
    }

    fun screen(name: String) {
        Log.d(TAG, "screen $name")
    }

    fun event(name: String, params: Map<String, Any?> = emptyMap()) {
        Log.d(TAG, "event $name $params")
    }
}
