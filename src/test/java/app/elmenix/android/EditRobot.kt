package app.elmenix.android

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextReplacement

/** Replaces the text of the [index]-th editable field on screen, as select-all and typing would. */
fun replace(rule: AppRule, text: String, index: Int = 0) {
    until(rule, "text field $index") { count(rule, hasSetTextAction()) > index }
    rule.onAllNodes(hasSetTextAction())[index].performTextReplacement(text)
    settle(rule, 300)
}
