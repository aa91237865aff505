/*
 * Wraps a WordIssueDraft as a string callback, passing each value to editMessage.
 */
package app.elmenix.android

internal class EditMessageFunction(private val draft: WordIssueDraft): (String) -> Unit {
    override fun invoke(message: String) { draft.editMessage(message) }
}
