/*
 * Runs a Hafez fortune draw: a background fetch returns a chosen poem plus a list of candidate
 * entries, the screen flips through those entries as a slowing spin, and then it shows the poem.
 * Three flags select the view: spinning shows the spin, a non-null error shows a retry box, and
 * otherwise the poem is shown with its actions. load() serves the first show, the retry and the
 * "another" button, and it resets the overlay and playback before each draw. The recitation player
 * is keyed to the current poem's audio URL and shared with the easy-read overlay.
 */
package ir.talrifen.divan.ui

import android.content.Intent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ir.talrifen.divan.data.DivanApi
import ir.talrifen.divan.data.Poem
import ir.talrifen.divan.data.Prefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun FalScreen(api: DivanApi, prefs: Prefs) {
    // The previous poem stays set during a new draw and is replaced only after the spin finishes.
    var poem by remember { mutableStateOf<Poem?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Starts true, so the first frame shows the spin view before LaunchedEffect calls load().
    var spinning by remember { mutableStateOf(true) }
    var spinLine by remember { mutableStateOf("در دیوان می‌گردم…") }
    var easyOpen by remember { mutableStateOf(false) }
    // Mirrors what the UI believes the player is doing; it is flipped by the handlers here and
    // re-read from the player only when the overlay closes.
    var playing by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Built from the current poem's audio URL, so it changes with the poem; the URL is null when
    // there is no poem or no audio.
    val player = rememberRecitation(poem?.audio?.url)

    fun load() {
        // Pausing before launching means a redraw never leaves audio running or the overlay open
        // over the next poem.
        spinning = true; error = null; easyOpen = false; playing = false
        player.pause()
        scope.launch {
            try {
                // The fetch runs on IO, and any exception it throws lands in the catch below.
                val draw = withContext(Dispatchers.IO) { FalDrawFetcher(api).draw() }
                // Flip through the candidate lines, slowing down a little each step.
                draw.spin.forEachIndexed { i, entry ->
                    spinLine = entry.firstLine
                    // The delay grows 16 ms per step, so entry 0 waits 80 ms, entry 1 waits 96 ms
                    // and entry 5 waits 160 ms.
                    delay((80 + i * 16).toLong())
                }
                // Falls back to the title when the first line is blank.
                spinLine = draw.poem.firstLine.ifBlank { draw.poem.title }
                delay(240)
                poem = draw.poem
                // Saved only after a successful draw.
                prefs.lastPoemId = draw.poem.id
            } catch (e: Exception) {
                error = e.message ?: "فال آماده نشد"
            } finally {
                // Runs on both success and failure, so a set error then selects the error branch.
                spinning = false
            }
        }
    }

    // The Unit key runs the first draw once when the screen enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { load() }

    when {
        spinning -> Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("در دیوان می‌گردم…", color = MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(Modifier.height(12.dp))
                Text(spinLine, textAlign = TextAlign.Center, style = MaterialTheme.typography.titleLarge)
            }
        }
        error != null -> ErrorBox(error!!) { load() }
        else -> {
            // With no error and no poem, the composable returns and draws nothing.
            val p = poem ?: return
            val couplets = p.couplets()
            val context = LocalContext.current

            Column(Modifier.fillMaxSize()) {
                Column(Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
                    Text("فال حافظ", style = MaterialTheme.typography.headlineSmall)
                    Text(
                        "نیت کنید. همین متن، غزل کامل است.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
                ) {

            item {
                PoemHeader(p)
            }

            itemsIndexed(
                items = couplets,
            ) { _, lines ->
                if (lines.size >= 2) {
                    // Only the first two lines are used, as the right and left halves of the
                    // couplet.
                    RevealCardTwo(
                        right = lines[0],
                        left = lines[1],
                        scale = prefs.fontScaleOrDefault(),
                    )
                } else {
                    RevealCardSingle(
                        line = lines[0],
                        scale = prefs.fontScaleOrDefault(),
                    )
                }
            }

            // Shown only when no couplets were parsed but plain text exists.
            if (couplets.isEmpty() && p.plainText.isNotBlank()) {
                item { PlainTextFallback(p) }
            }

            item {
                ActionButtons(
                    poem = p,
                    player = player,
                    playing = playing,
                    onTogglePlay = { if (playing) { player.pause(); playing = false } else { player.play(); playing = true } },
                    onEasyRead = { if (easyOpen) easyOpen = false else { player.pause(); playing = false; easyOpen = true } },
                    onAnother = { load() },
                    onShare = {
                        val text = "«${p.firstLine}»\n${p.sourceLabel()} فال حافظ — تفال را در divan.example تازه کن."
                        val intent = Intent(Intent.ACTION_SEND).apply {
                            type = "text/plain"
                            putExtra(Intent.EXTRA_TEXT, text)
                        }
                        context.startActivity(Intent.createChooser(intent, "اشتراک‌گذاری فال"))
                    },
                )
            }
                }
            }

            if (easyOpen) {
                // On close, the playing flag is re-read because the overlay shares this player and
                // may have started or stopped it.
                EasyReadOverlay(p, player) {
                    easyOpen = false
                    playing = player.isPlaying
                }
            }
        }
    }
}
