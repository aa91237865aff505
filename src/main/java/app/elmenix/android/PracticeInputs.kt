/*
 * Builds the answer box for practice exercises in Jetpack Compose, in one of two modes. In letter
 * mode, an invisible text field takes keystrokes and keeps only letters and digits, up to the
 * expected count. practiceLetterAnswer then places them into the expected answer's template, so
 * spaces and punctuation stay fixed, and an animated frame follows the caret from cell to cell. In
 * tile mode, practiceChunks cuts the expected answer into tiles that are shuffled once per answer,
 * and the picked tile indices live in state that updatePicked changes before reporting the answer
 * they spell. PracticeInputCell draws a single cell or tile with its pool shadow, placeholder look
 * or feedback colouring.
 */
package app.elmenix.android

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.SharedTransitionLayout
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.ceil

/** Splits an answer into tiles: by words, by single characters when short, otherwise by syllables. */
fun practiceChunks(answer: String): List<String> {
    val trimmed = answer.trim()
    // Any run of whitespace separates words, so "a  b" gives two tiles and not an empty one
    // between them.
    val wordChunks = trimmed.split(Regex("\\s+"))
    if (wordChunks.size > 1) return wordChunks
    // Splits a short single word into one tile per character; an empty or blank answer reaches
    // this line and yields an empty list.
    if (trimmed.length <= 6) return trimmed.map(Char::toString)
    // Each match is a run of consonants (or any non-vowel character) ending in a vowel run, and
    // the second alternative picks up trailing non-vowels at the end; for "computer" the matches
    // are "co", "mpu", "te", "r".
    val syllableMatcher = Regex("[^aeiouy]*[aeiouy]+|[^aeiouy]+$", RegexOption.IGNORE_CASE)
    val syllables = syllableMatcher.findAll(trimmed).map { it.value }.toMutableList()
    if (syllables.isEmpty()) return listOf(trimmed)
    // A trailing match with no vowel is merged into the syllable before it, so "te" and "r" become
    // "ter" and "computer" ends as "co", "mpu", "ter".
    if (syllables.size > 1 && !syllables.last().contains(Regex("[aeiouy]", RegexOption.IGNORE_CASE))) {
        val tail = syllables.removeAt(syllables.lastIndex)
        syllables[syllables.lastIndex] += tail
    }
    return syllables.flatMap { syllable ->
        if (syllable.length <= 6) {
            listOf(syllable)
        } else {
            // Syllables longer than six characters are cut into nearly equal pieces of at most
            // four: length 7 gives 2 parts of size 4 ("4+3"), and length 9 gives 3 parts of size
            // 3.
            val parts = ceil(syllable.length / 4.0)
            val size = ceil(syllable.length / parts).toInt()
            syllable.chunked(size)
        }
    }
}

/** Other template characters are static; each letter or digit cell consumes one typed letter, blank when none is left. */
fun practiceLetterAnswer(template: String, letters: String): String {
    // Indexes into letters and advances only when a letter or digit cell is filled, so template
    // "a-b" with letters "x" gives "x- ".
    var nextLetter = 0
    return template.map { character ->
        if (character.isLetterOrDigit()) letters.getOrNull(nextLetter++) ?: ' ' else character
    }.joinToString("")
}

/**
 * An answer box for a practice exercise: letter cells fed by a hidden text field,
 * or tappable reorder tiles when [tiles] is set.
 */
@OptIn(ExperimentalSharedTransitionApi::class)
@Composable fun PracticeInput(expected: String, answer: String, onChange: (String) -> Unit, locked: Boolean, wrong: Boolean, correct: Boolean, tiles: Boolean, tone: Int = 0) {
    val tileShape = RoundedCornerShape(10.dp)
    // 2 means correct and 1 means wrong; correct wins when both flags are set, and 0 means no
    // feedback.
    val feedbackTone = if (correct) 2 else if (wrong) 1 else 0
    val feedbackTime = rememberPracticeFeedbackTime(feedbackTone, tone)
    Box(Modifier.practiceSuccessBurst(feedbackTone, feedbackTime.value)) {
        if (tiles) {
            // Keyed on expected, so the shuffle happens once per answer and survives
            // recomposition, but a new answer reshuffles.
            val answerParts = remember(expected) {
                val chunks = practiceChunks(expected)
                chunks.shuffled().toMutableList().also { shuffled ->
                    // Avoid offering the tiles already in answer order.
                    if (shuffled == chunks) {
                        // Swaps the first tile with the first tile that differs from it; when
                        // every tile is identical, indexOfFirst gives -1 and the order is left as
                        // it is.
                        val other = shuffled.indexOfFirst { it != shuffled.first() }
                        if (other > 0) {
                            val first = shuffled[0]
                            shuffled[0] = shuffled[other]
                            shuffled[other] = first
                        }
                    }
                }
            }
            // Holds indices into answerParts in pick order, so duplicate tile texts stay distinct;
            // it is reset when expected changes.
            val picked = remember(expected) { mutableStateOf(listOf<Int>()) }
            // Multi-word answers are reported with tiles joined by single spaces, and other
            // answers are joined with nothing between tiles.
            val multiWord = expected.trim().split(Regex("\\s+")).size > 1
            // Uses the same 340 ms curve as the SizeTransform below.
            val motion = tween<Rect>(340, easing = CubicBezierEasing(0.22f, 0.75f, 0.25f, 1f))
            Column(verticalArrangement = Arrangement.spacedBy(18.dp), horizontalAlignment = Alignment.Start) {
                Text("按顺序点击拼块，点击答案中的拼块可移回。", color = Colors.muted, fontSize = 12.sp)
                SharedTransitionLayout {
                    AnimatedContent(
                        targetState = picked.value,
                        transitionSpec = {
                            val easing = CubicBezierEasing(0.22f, 0.75f, 0.25f, 1f)
                            fadeIn(tween(100)) togetherWith fadeOut(tween(100)) using
                                SizeTransform(clip = false) { _, _ -> tween(340, easing = easing) }
                        },
                        label = "tile layout",
                    ) { assembled ->
                        // Slots in pick order above the pool; a tapped tile moves between the two.
                        PracticeInputChosenContent(this@AnimatedContent, assembled, answerParts, motion, picked, onChange, multiWord, expected, feedbackTone, tileShape, locked, tiles, feedbackTime)
                    }
                }
            }
        } else {
            // Counts the cells that take typed input; this also caps how many characters the
            // hidden field keeps.
            val letters = expected.count(Char::isLetterOrDigit)
            val value = remember(expected) { mutableStateOf(TextFieldValue("")) }
            val focus = remember { FocusRequester() }
            val cellPositions = remember { mutableStateMapOf<Int, Offset>() }
            // Clamps the caret to the last cell, so with 5 letters a caret at position 5 still
            // frames cell 4; with no letters it stays at 0.
            val selectedCell = minOf(value.value.selection.start, maxOf(letters - 1, 0))
            // Until a cell's position is recorded, the frame animates from the origin.
            val fallbackSelection = cellPositions[selectedCell] ?: Offset.Zero
            val selectionLeft by animateFloatAsState(fallbackSelection.x, tween(180), label = "selection x")
            val selectionTop by animateFloatAsState(fallbackSelection.y, tween(180), label = "selection y")
            // Requests focus each time expected changes, so the hidden field receives keystrokes
            // for the new exercise.
            LaunchedEffect(expected) { focus.requestFocus() }
            Box(contentAlignment = Alignment.TopStart) {
                // The field is 1 dp, fully transparent and draws transparent text, so only the
                // cells show. Each edit is filtered to letters and digits, cut to the cell count,
                // and the caret is clamped to the kept text before the filled template is
                // reported.
                BasicTextField(
                    value = value.value,
                    onValueChange = { edited ->
                        val typed = edited.text.filter { it.isLetterOrDigit() }.take(letters)
                        value.value = TextFieldValue(typed, TextRange(edited.selection.start.coerceAtMost(typed.length)))
                        onChange(practiceLetterAnswer(expected, typed))
                    },
                    modifier = Modifier.size(1.dp).alpha(0f).focusRequester(focus),
                    enabled = !locked,
                    keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Ascii),
                    textStyle = TextStyle(color = Color.Transparent),
                    singleLine = true,
                )
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    PracticeInputCellsContent(expected, value, cellPositions, focus, feedbackTone, tileShape, locked, tiles, feedbackTime)
                }
                // The frame is 34 by 46 dp to match a cell's minimum size, and it is drawn only
                // while the input is unlocked and the selected cell's position is known.
                if (!locked && cellPositions.containsKey(selectedCell)) Box(Modifier.offset { IntOffset(selectionLeft.toInt(), selectionTop.toInt()) }.width(34.dp).height(46.dp).border(2.dp, Colors.blue, tileShape))
            }
        }
    }
}

/**
 * Updates the state before reporting, and each index must be valid in parts. For parts
 * ["co","mpu","ter"] and indices [0,1,2], it reports "computer".
 */
private fun updatePicked(
    picked: MutableState<List<Int>>,
    onChange: (String) -> Unit,
    parts: List<String>,
    nextPicked: List<Int>,
    multiWord: Boolean,
) {
    picked.value = nextPicked
    onChange(nextPicked.joinToString(if (multiWord) " " else "") { parts[it] })
}

/** Sets the picked tile indices to [next] and reports the answer they spell. */
internal fun MutableState<List<Int>>.update(tokens: List<String>, onChange: (String) -> Unit, phrase: Boolean, next: List<Int>) =
    updatePicked(this, onChange, tokens, next, phrase)

/**
 * Draws one cell as a Text whose modifier chain supplies shadow, size, background, click handling
 * and inner padding, in that order.
 */
@Composable
internal fun PracticeInputCell(
    feedback: Int,
    shape: RoundedCornerShape,
    locked: Boolean,
    tiles: Boolean,
    expected: String,
    elapsed: State<Float>,
    text: String,
    modifier: Modifier = Modifier,
    placeholder: Boolean = false,
    inPool: Boolean = false,
    onClick: () -> Unit,
) {
    // Placeholder and pool cells never show feedback colouring.
    val cellTone = if (placeholder || inPool) 0 else feedback
    // The pool shadow is drawn 3 px below the cell inside 3 dp of bottom padding, so it shows
    // under the cell's lower edge.
    val base = modifier
        .then(if (inPool && !placeholder) Modifier.padding(bottom = 3.dp).drawBehind {
            val shadow = 3.dp.toPx()
            drawRoundRect(Color(0xFFB9D0DF), Offset(0f, shadow), size, CornerRadius(10.dp.toPx()))
        } else Modifier)
        .heightIn(min = 46.dp)
        .widthIn(min = 34.dp)
        .then(if (placeholder) {
            // Placeholders get a plain background and border and are not clickable.
            Modifier.background(Colors.bg, shape).border(1.dp, Colors.line, shape)
        } else {
            Modifier.practiceCellFeedback(cellTone, elapsed.value)
        })
        .clickable(enabled = !locked && !placeholder, onClick = onClick)
        .padding(horizontal = if (tiles && (Regex("\\s").containsMatchIn(expected.trim()) || expected.length > 6)) 12.dp else 6.dp, vertical = 8.dp)
    // Horizontal padding widens to 12 dp in tile mode when the answer has whitespace or more than
    // six characters, which is when tiles can hold several characters.
    Text(
        text = text,
        modifier = base,
        color = when (cellTone) {
            // Text colour follows the tone, with a soft white text shadow for tones 1 and 2 only.
            1 -> Color(0xFF28516B)
            2 -> Color(0xFF125344)
            else -> Colors.ink
        },
        fontSize = if (tiles) 21.sp else 22.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = Nunito,
        textAlign = TextAlign.Center,
        lineHeight = 30.sp,
        style = TextStyle(shadow = if (cellTone == 0) null else Shadow(Color.White.copy(alpha = 0.85f), Offset(0f, 0.5f), 0f)),
    )
}
