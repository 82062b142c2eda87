/*
 * Shows one poem by id. An effect fetches the poem through loadPoem, and the screen then draws its
 * header, its couplets at an adjustable text scale, an optional recitation bar and easy-read
 * overlay, and links to its category and to the poems on either side. All screen state lives in
 * remembered MutableStates, read and written only through the small private helpers, so a write
 * from the fetch coroutine or from a button recomposes the view. The size buttons in the top bar
 * save each new scale to prefs, and the playing flag is kept beside the player rather than read
 * from it.
 */
package ir.talrifen.divan.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ir.talrifen.divan.data.DivanApi
import ir.talrifen.divan.data.Poem
import ir.talrifen.divan.data.Prefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The remembered states have no key. When the route moves to another poemId at the same call site
 * they carry over, and the previous poem stays on screen until the new fetch replaces it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PoemScreen(
    poemId: Int,
    api: DivanApi,
    prefs: Prefs,
    onBack: () -> Unit,
    onOpenPoem: (Int) -> Unit,
    onOpenCat: (Int) -> Unit
) {
    // Null until the first successful fetch; only loadPoem writes it.
    val poem = remember { mutableStateOf<Poem?>(null) }
    // Holds the message of the last failure and is cleared at the start of each load.
    val error = remember { mutableStateOf<String?>(null) }
    // Starts true, so the first frame shows the spinner before the effect has run.
    val loading = remember { mutableStateOf(true) }
    // The starting scale is read from prefs only when this state is first remembered.
    val scale = remember { mutableStateOf(prefs.fontScale) }
    // Set by the easy-read button and cleared by the overlay's close callback.
    val easyRead = remember { mutableStateOf(false) }
    // Tracks what this screen last asked the player to do; it is synced again from
    // player.isPlaying when the overlay closes, because the overlay is handed the same player.
    val playing = remember { mutableStateOf(false) }
    // Used by the retry button, whose load is not tied to the poemId effect.
    val scope = rememberCoroutineScope()
    // Needed by the share button, which starts the chooser from this context.
    val context = LocalContext.current
    // The URL is null until a poem with audio has loaded.
    val player = rememberRecitation(getPoem(poem)?.audio?.url)
    // The fetch runs in this effect's coroutine, so a change of poemId cancels a load still running.
    LaunchedEffect(poemId) {
        // Passes the effect's own scope, so the isActive checks inside loadPoem follow this
        // effect's cancellation.
        loadPoem(this, loading, error, prefs, api, poem, poemId)
    }
    Column(Modifier.fillMaxSize()) {
        // The two size buttons step the scale by 0.1 within 0.85 to 1.6 and save it at once; from
        // 0.9 a step down gives 0.8, which is raised to 0.85, and from 1.5 a step up stops at the
        // 1.6 cap.
        TopAppBar(
            title = {
                Text(
                    getPoem(poem)?.title ?: "شعر", maxLines = 1
                )
            },
            navigationIcon = {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowForward, contentDescription = "بازگشت")
                }
            },
            actions = {
                IconButton(onClick = {
                    setScale(scale, (getScale(scale) - 0.1f).coerceAtLeast(0.85f))
                    prefs.fontScale = getScale(scale)
                }) {
                    Icon(Icons.Filled.Remove, contentDescription = "کوچک‌تر")
                }
                IconButton(onClick = {
                    setScale(scale, (getScale(scale) + 0.1f).coerceAtMost(1.6f))
                    prefs.fontScale = getScale(scale)
                }) {
                    Icon(Icons.Filled.Add, contentDescription = "بزرگ‌تر")
                }
                IconButton(onClick = {
                    val p = getPoem(poem)
                    if (p != null) {
                        // Sharing acts only once a poem is held; before that, a tap does nothing.
                        sharePlain(
                            context, p.title, shareText(p)
                        )
                    }
                }) {
                    Icon(
                        Icons.Filled.Share, contentDescription = "اشتراک‌گذاری",
                    )
                }
            })

        // The spinner and error box show only while no poem is held. A failed reload after a poem
        // has loaded keeps the old poem on screen.
        if (isLoading(loading) && getPoem(poem) == null) {
            LoadingBox()
        } else if (getError(error) != null && getPoem(poem) == null) {
            // The retry runs through the screen's scope rather than the effect, with the same id.
            ErrorBox(message = getError(error)!!, onRetry = {
                loadPoem(
                    scope,
                    loading,
                    error,
                    prefs,
                    api,
                    poem,
                    poemId
                )
            })
        } else {
            // This branch can be reached with no poem, when loading is false and there is no
            // error. Returning then skips the body for this composition.
            val p = getPoem(poem) ?: return
            // The whole body scrolls as one, so a long poem and the buttons below it share a
            // single scroll.
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)
            ) {
                Text(
                    text = p.poetNickname, color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = p.title, style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold
                )
                // A category id of 0 or less means there is nothing to open, and the tap is
                // ignored.
                TextButton(onClick = {
                    if (p.categoryId > 0) onOpenCat(p.categoryId)
                }) { Text(text = p.categoryTitle) }
                Spacer(Modifier.height(8.dp))

                // Each couplet is a list of lines drawn by CoupletBlock at the current scale, so a
                // change of scale redraws every couplet.
                for (couplet in p.couplets()) {
                    CoupletBlock(
                        couplet = couplet,
                        scale = getScale(scale)
                    )
                }

                Spacer(Modifier.height(16.dp))
                // The bar shows only when both checks pass.
                if (canRecite(p) && p.audio != null) {
                    RecitationBar(
                        source = p.audio,
                        playing = isPlaying(playing),
                        onToggle = {
                            if (isPlaying(playing)) {
                                // The flag is kept in step with each play or pause issued from
                                // this bar.
                                player.pause()
                                setPlaying(playing, false)
                            } else {
                                // Before the media is prepared, play only records the wish to
                                // start; the flag still turns true, so the button label changes at
                                // once.
                                player.play()
                                setPlaying(playing, true)
                            }
                        }
                    )
                    Spacer(Modifier.height(8.dp))
                }
                // This button only opens the overlay; closing it is left to the overlay through
                // onClose.
                if (p.canEasyRead()) {
                    OutlinedButton(onClick = { setEasyRead(easyRead, true) }, modifier = Modifier.fillMaxWidth()) {
                        Text("خوانش آسان")
                    }
                    Spacer(Modifier.height(8.dp))
                }
                Row(
                    Modifier.fillMaxWidth(),
                    Arrangement.SpaceBetween,
                    Alignment.Top
                ) {
                    // An id of 0 or less means there is no neighbouring poem, and the button is
                    // disabled.
                    TextButton(
                        onClick = {
                            if (p.prevId > 0) onOpenPoem(p.prevId)
                        },
                        enabled = p.prevId > 0
                    ) {
                        Text("قبلی")
                    }
                    TextButton(
                        onClick = {
                            if (p.nextId > 0) onOpenPoem(p.nextId)
                        },
                        enabled = p.nextId > 0
                    ) {
                        Text("بعدی")
                    }
                }
                Spacer(Modifier.height(32.dp))
            }
            // The overlay receives the same player instance, so audio started here keeps its state
            // inside the overlay.
            if (isEasyRead(easyRead)) {
                EasyReadOverlay(
                    poem = p,
                    player = player,
                    onClose = {
                        setEasyRead(easyRead, false)
                        setPlaying(playing, player.isPlaying)
                    }
                )
            }
        }
    }
}

/**
 * Each of these helpers only reads or writes one state, and a write triggers recomposition.
 */
private fun getPoem(state: MutableState<Poem?>): Poem? {
    return state.value
}

private fun setPoem(state: MutableState<Poem?>, value: Poem?) {
    state.value = value
}

private fun getError(state: MutableState<String?>): String? {
    return state.value
}

private fun setError(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun isLoading(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getScale(state: MutableState<Float>): Float {
    return state.value
}

private fun setScale(state: MutableState<Float>, value: Float) {
    state.value = value
}

private fun isEasyRead(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setEasyRead(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isPlaying(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setPlaying(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Fetches the poem off the main thread and records it as the last one read.
private fun loadPoem(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    prefs: Prefs,
    api: DivanApi,
    poem: MutableState<Poem?>,
    id: Int
) {
    // A non-positive id returns before any state changes. On first load, loading then stays at its
    // initial true and the spinner remains.
    if (id <= 0) return
    // Set to true on every call; the spinner still shows only while no poem is held, because of
    // the branch order above.
    setLoading(loading, true)
    // A stale error is cleared so the error box does not show while the retry runs.
    setError(error, null)
    // The launched coroutine outlives this call, and the caller's scope decides when it is
    // cancelled.
    scope.launch {
        try {
            // api.poem blocks, so it runs on the IO dispatcher; the result is written back on the
            // launching scope's dispatcher.
            val p = withContext(Dispatchers.IO) { api.poem(id) }
            setPoem(poem, p)
            // The id saved is the one in the response, not the requested one.
            prefs.lastPoemId = p.id
        } catch (e: Exception) {
            // This is used when the exception carries no message. A load cancelled by a newer one
            // leaves the error and loading state to that one.
            if (isActive) setError(error, e.message ?: "بارگذاری شعر ناموفق")
        } finally {
            // Loading is cleared on both success and failure, so the retry button becomes
            // reachable again.
            if (isActive) setLoading(loading, false)
        }
    }
}
