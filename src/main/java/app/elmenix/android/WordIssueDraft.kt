package app.elmenix.android

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.UUID
import org.json.JSONObject

/**
 * A word issue report being written in WordIssueSheet. Kind, email and message are Compose state,
 * so the sheet redraws as they are edited. [requestId] stays the same for the draft's lifetime, so
 * a retried submit of the same draft is recognised by the server.
 */
class WordIssueDraft(
    val wordId: Int,
    val language: String,
    email: String,
) {
    /** One of translation, pronunciation, example, word, other. */
    var kind by mutableStateOf("translation")
    var email by mutableStateOf(email)
    var message by mutableStateOf("")
    val requestId: String = UUID.randomUUID().toString()

    fun editKind(value: String) { kind = value }
    fun editEmail(value: String) { email = value }
    fun editMessage(value: String) { message = value }

    /** The body of POST /me/feedback. */
    fun payload(): JSONObject = obj(
        "word_id" to wordId,
        "language" to language,
        "kind" to kind,
        "email" to email,
        "message" to message,
    )
}
