/*
 * Wraps a WordIssueDraft as a string callback, passing each value to editEmail.
 */
package app.elmenix.android

internal class EditEmailFunction(private val draft: WordIssueDraft): (String) -> Unit {
    override fun invoke(email: String) { draft.editEmail(email) }
}
