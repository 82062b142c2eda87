/*
 * Pieces for showing a drawn poem: a source label, a header, couplet cards that fade in, a
 * plain-text fallback, and the column of buttons for recitation, easy reading, another draw and
 * sharing. The font scale is read from prefs with a fallback value.
 */
package ir.talrifen.divan.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.fadeIn
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ir.talrifen.divan.data.Poem
import ir.talrifen.divan.data.Prefs

/**
 * Joins the nickname and the title with a Persian comma, so nickname N and title T give "N، T".
 */
fun Poem.sourceLabel(): String = "$poetNickname، $title"

/**
 * Any exception while reading fontScale yields the default of 1f.
 */
fun Prefs.fontScaleOrDefault(): Float = runCatching { fontScale }.getOrDefault(1f)

@Composable
fun PoemHeader(p: Poem) {
    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Text(p.poetNickname, color = MaterialTheme.colorScheme.primary)
        Text(p.title, style = MaterialTheme.typography.titleLarge)
        // A blank form label adds no line.
        if (p.formLabel.isNotBlank()) Text(p.formLabel, style = MaterialTheme.typography.bodySmall)
    }
}

/** A couplet card that fades in, at the reader's text [scale]. */
@Composable
fun RevealCardTwo(right: String, left: String, scale: Float) {
    RevealCard(listOf(right, left), scale)
}

@Composable
fun RevealCardSingle(line: String, scale: Float) {
    RevealCard(listOf(line), scale)
}

@Composable
private fun RevealCard(lines: List<String>, scale: Float) {
    // The state starts hidden and targets shown, so the card fades in once when first composed;
    // because it is remembered, the fade does not replay on recomposition.
    val shown = remember { MutableTransitionState(false).apply { targetState = true } }
    AnimatedVisibility(shown, enter = fadeIn()) {
        Card(Modifier.fillMaxWidth().padding(vertical = 4.dp)) { CoupletBlock(lines, scale) }
    }
}

@Composable
fun PlainTextFallback(p: Poem) {
    Text(p.plainText, Modifier.padding(vertical = 8.dp))
}

@Composable
fun ActionButtons(
    poem: Poem,
    player: RecitationPlayer,
    playing: Boolean,
    onTogglePlay: () -> Unit,
    onEasyRead: () -> Unit,
    onAnother: () -> Unit,
    onShare: () -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(vertical = 12.dp)) {
        // Both the poet-and-form check and a non-null audio are required; if either fails, the bar
        // is hidden.
        if (canRecite(poem) && poem.audio != null) RecitationBar(poem.audio, playing, onTogglePlay)
        if (poem.canEasyRead()) {
            OutlinedButton(onClick = onEasyRead, modifier = Modifier.fillMaxWidth()) { Text("خوانش آسان") }
        }
        Button(onClick = onAnother, modifier = Modifier.fillMaxWidth()) { Text("فالی دیگر") }
        OutlinedButton(onClick = onShare, modifier = Modifier.fillMaxWidth()) { Text("اشتراک‌گذاری") }
    }
}
