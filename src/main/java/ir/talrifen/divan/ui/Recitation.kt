/*
 * Wraps a MediaPlayer for one recitation URL and ties its lifetime to composition, and draws the
 * play or stop button with the reciter and licence line. The screen calls play and pause from its
 * own toggle, and rememberRecitation releases the player when the URL changes or the caller leaves
 * composition.
 */
package ir.talrifen.divan.ui

import android.media.MediaPlayer
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import ir.talrifen.divan.data.AudioClip
import ir.talrifen.divan.data.Poem

/** Recitation is offered on Hafez's ghazals. */
fun canRecite(poem: Poem): Boolean = poem.poetNickname.contains("حافظ") && poem.formLabel.contains("غزل")

/** Plays one recitation url; the media is prepared asynchronously on the first play. */
class RecitationPlayer(private val url: String?) {
    // Created on the first play and cleared by release.
    private var media: MediaPlayer? = null
    private var prepared = false
    // Records whether playback is wanted, so a pause before preparation finishes cancels the
    // pending start.
    private var wanted = false

    // Until the media is prepared, this reports the wish rather than the media state, so a player
    // that was just started reads as playing.
    val isPlaying: Boolean get() = if (prepared) media?.isPlaying == true else wanted

    fun play() {
        // With no URL, the call does nothing.
        val source = url ?: return
        wanted = true
        val m = media
        if (m == null) {
            media = MediaPlayer().apply {
                setDataSource(source)
                setOnPreparedListener { prepared = true; if (wanted) it.start() }
                prepareAsync()
            }
        } else if (prepared) m.start()
    }

    fun pause() {
        wanted = false
        media?.takeIf { prepared && it.isPlaying }?.pause()
    }

    fun release() {
        media?.release()
        // Resetting the flags means a later play builds a fresh MediaPlayer.
        media = null; prepared = false; wanted = false
    }
}

/** One player for [url], released when it leaves composition. */
@Composable
fun rememberRecitation(url: String?): RecitationPlayer {
    val player = remember(url) { RecitationPlayer(url) }
    DisposableEffect(player) { onDispose { player.release() } }
    return player
}

@Composable
fun RecitationBar(source: AudioClip, playing: Boolean, onToggle: () -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        OutlinedButton(onClick = onToggle, modifier = Modifier.fillMaxWidth()) {
            Text(if (playing) "توقف دکلمه" else "پخش دکلمه")
        }
        Text("${source.reciter} · ${source.license}", color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall)
    }
}
