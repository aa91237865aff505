package app.elmenix.android

import android.content.Context

/** Keeps the refresh cookie in the app's private storage; null removes it. */
class SecureSession(context: Context) {
    private val prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE)

    fun read(): String? = prefs.getString("refresh", null)

    fun write(value: String?) {
        prefs.edit().apply { if (value == null) remove("refresh") else putString("refresh", value) }.apply()
    }
}
