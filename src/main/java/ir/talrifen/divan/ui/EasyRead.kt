/*
 * Shows a poem one couplet at a time as large centered text in a full-screen black dialog, with an
 * optional play/pause control for its recitation. EasyReadOverlay keeps the couplet index and a
 * playing flag in remembered state. Vertical swipes and the previous/next buttons both move that
 * index one step, and every read of it goes through a clamped copy. Each close path pauses the
 * player before calling onClose, so audio stops when the overlay goes away.
 */
package ir.talrifen.divan.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import ir.talrifen.divan.data.Poem
import ir.talrifen.divan.ui.theme.iranSans

/**
 * Focused verse-by-verse reader with large centered text on a black
 * background.
 */

fun Poem.canEasyRead(): Boolean = couplets().size > 5

@Composable
fun EasyReadOverlay(
    poem: Poem,
    player: RecitationPlayer?,
    onClose: () -> Unit,
) {
    // The couplet list is recomputed on every recomposition, and total and the bounds checks below
    // are all taken from it.
    val couplets = poem.couplets()
    // Raw position chosen by swipes and buttons. Rendering never uses it directly, only its
    // clamped form.
    var index by remember { mutableIntStateOf(0) }
    // Tracks only what the last toggle did, not the player's real state. The close buttons set it
    // back to false after pausing.
    var playing by remember { mutableStateOf(false) }
    val total = couplets.size
    // Clamps the index into 0..total-1. For example, index 5 with total 3 gives 2. With no
    // couplets the upper bound is raised to 0, so safe is 0 and getOrNull below finds nothing to
    // draw.
    val safe = index.coerceIn(0, (total - 1).coerceAtLeast(0))
    // The recitation control appears only when canRecite accepts the poem and a player was passed
    // in.
    val audioRef = if (canRecite(poem)) poem.audio else null

    // A back press or a tap outside pauses playback before closing, just like the close buttons.
    // Turning off the platform default width and window fitting lets the black box cover the whole
    // screen.
    Dialog(
        onDismissRequest = {
            player?.pause()
            onClose()
        },
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        // The three Columns are placed at the top, centre and bottom of this Box, so they overlap
        // rather than stack.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
                .pointerInput(safe, total) {
                    // Swipe up for the next couplet, down for the previous one
                    var drag = 0f
                    // The pointerInput keys safe and total restart this block when they change, so
                    // the handlers always see the current position. The drag sum is negative for
                    // upward motion, and a gesture must travel more than 40 px to count. For
                    // example, a drag of -60 at safe 2 with total 8 sets index to 3. Resetting
                    // drag at the end means each gesture starts from zero.
                    detectVerticalDragGestures(
                        onDragEnd = {
                            if (drag < -40f && safe < total - 1) index = safe + 1
                            else if (drag > 40f && safe > 0) index = safe - 1
                            drag = 0f
                        },
                        onVerticalDrag = { _, d -> drag += d },
                    )
                }
                .padding(20.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // Top bar (floating): close + counter
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.TopCenter)
                    .padding(top = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    Button(
                        onClick = {
                            player?.pause()
                            playing = false
                            onClose()
                        },
                        shape = RoundedCornerShape(999.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color.White,
                            contentColor = Color.Black,
                        ),
                    ) {
                        Icon(
                            Icons.Outlined.Close,
                            contentDescription = "بستن",
                            modifier = Modifier.size(18.dp),
                        )
                    }
                    // Shows a one-based position, so safe 0 of 12 reads as 1 / 12 in the digits
                    // faNum produces.
                    Text(
                        "${faNum(safe + 1)} / ${faNum(total)}",
                        color = Color.White.copy(alpha = 0.6f),
                    )
                }
            }

            // Large centered verse
            Column(
                modifier = Modifier
                    .align(Alignment.Center)
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Each element of the couplet is drawn as its own centered line, usually the two
                // halves of a verse.
                couplets.getOrNull(safe)?.forEach { line ->
                    Text(
                        line,
                        modifier = Modifier.fillMaxWidth(),
                        color = Color.White,
                        fontSize = 22.sp,
                        lineHeight = 40.sp,
                        fontWeight = FontWeight.Normal,
                        fontFamily = iranSans,
                        textAlign = TextAlign.Center,
                    )
                }
            }

            // Nav + optional recitation
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .padding(bottom = 16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Both the enabled flag and the guard inside onClick stop the index from going
                    // below zero.
                    TextButton(
                        onClick = { if (safe > 0) index = safe - 1 },
                        enabled = safe > 0,
                    ) {
                        // The previous button has a right-pointing chevron and the next button a
                        // left-pointing one, which matches a right-to-left page order.
                        Icon(
                            Icons.Outlined.ChevronRight,
                            contentDescription = null,
                            tint = Color.White,
                        )
                        Spacer(Modifier.width(4.dp))
                        Text("قبلی", color = Color.White)
                    }
                    // A second close action in the bottom bar, doing the same steps as the top
                    // one: pause, clear the flag, close.
                    Button(
                        onClick = {
                            player?.pause()
                            playing = false
                            onClose()
                        },
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color.White,
                            contentColor = Color.Black,
                        ),
                    ) {
                        Text("بستن")
                        Spacer(Modifier.width(6.dp))
                        Icon(Icons.Outlined.Close, contentDescription = "بستن")
                    }
                    // Mirrors the previous button. It is disabled on the last couplet, and also
                    // when there are no couplets, because then 0 < -1 is false.
                    TextButton(
                        onClick = { if (safe < total - 1) index = safe + 1 },
                        enabled = safe < total - 1,
                    ) {
                        Text("بعدی", color = Color.White)
                        Spacer(Modifier.width(4.dp))
                        Icon(
                            Icons.Outlined.ChevronLeft,
                            contentDescription = null,
                            tint = Color.White,
                        )
                    }
                }
                // Both values must be non-null. The check on player also lets the lambda below
                // call it without a safe-call.
                if (audioRef != null && player != null) {
                    Spacer(Modifier.height(8.dp))
                    OutlinedEasyPlay(
                        playing = playing,
                        onClick = {
                            if (playing) {
                                // Pausing and clearing the flag together keeps the button label in
                                // step with the last action.
                                player.pause()
                                playing = false
                            } else {
                                // Calls play without passing a couplet, so playback is not tied to
                                // the index shown.
                                player.play()
                                playing = true
                            }
                        },
                    )
                }
            }
        }
    }
}

/**
 * A text-only button whose label switches between a stop wording and a play wording, depending on
 * playing.
 */
@Composable
private fun OutlinedEasyPlay(playing: Boolean, onClick: () -> Unit) {
    TextButton(onClick = onClick) {
        Text(
            if (playing) "توقف دکلمه گرمارودی"
            else "پخش دکلمه گرمارودی",
            color = Color.White,
        )
    }
}
