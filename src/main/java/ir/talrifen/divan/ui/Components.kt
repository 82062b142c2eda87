/*
 * Shared building blocks for the screens: number formatting, loading, error and empty states, list
 * cards, couplet drawing and plain-text sharing. They build on one another; for instance, RowItem
 * wraps CardText, and sharePlain sends the text that shareText builds from a Poem.
 */
package ir.talrifen.divan.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.talrifen.divan.data.Poem

/** Persian digits for a number, e.g. 12 gives ۱۲. */
fun faNum(n: Int): String = n.toString().map { if (it in '0'..'9') '۰' + (it - '0') else it }.joinToString("")

@Composable
fun LoadingBox() {
    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
}

@Composable
fun ErrorBox(message: String, onRetry: () -> Unit) {
    // Centres the message over a retry button; the box keeps no state, so onRetry must itself
    // restart the load.
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(message, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center)
        Spacer(Modifier.height(12.dp))
        Button(onClick = onRetry) { Text("تلاش دوباره") }
    }
}

@Composable
fun EmptyHint(text: String) {
    Text(text, Modifier.fillMaxWidth().padding(24.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
}

@Composable
fun RowItem(title: String, subtitle: String?, onClick: () -> Unit) {
    // The whole card is the tap target, and a null or blank subtitle leaves only the title.
    Card(
        Modifier.fillMaxWidth().clickable(onClick = onClick),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
    ) { CardText(title, subtitle) }
}

/** A list card's title, over its subtitle when there is one. */
@Composable
fun CardText(title: String, subtitle: String?, subtitleLines: Int = Int.MAX_VALUE) {
    Column(Modifier.padding(12.dp)) {
        Text(title, style = MaterialTheme.typography.titleMedium)
        // Blank subtitles are skipped as well as null ones; the default of Int.MAX_VALUE puts no
        // cap on the line count.
        if (!subtitle.isNullOrBlank()) Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = subtitleLines)
    }
}

@Composable
fun SheetCard(content: @Composable ColumnScope.() -> Unit) {
    // The content runs in a ColumnScope, so callers stack their children vertically inside 20dp
    // padding.
    Card(shape = RoundedCornerShape(16.dp)) { Column(Modifier.padding(20.dp), content = content) }
}

@Composable
fun backIcon() {
    Icon(Icons.AutoMirrored.Filled.ArrowForward, contentDescription = "بازگشت")
}

/** One couplet, its lines centred, at the reader's text scale. */
@Composable
fun CoupletBlock(couplet: List<String>, scale: Float) {
    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        couplet.forEach {
            // Size and line height scale together; at scale 1.2 a line is 21.6sp on a 38.4sp line
            // height.
            Text(it, Modifier.fillMaxWidth(), fontSize = 18.sp * scale, lineHeight = 32.sp * scale, textAlign = TextAlign.Center)
        }
    }
}

/**
 * Builds the title, a blank line, each couplet's lines joined by newlines with blank lines between
 * couplets, then a dash and the nickname; title T with couplets [a, b] and [c, d] by N gives
 * "T\n\na\nb\n\nc\nd\n\n— N".
 */
fun shareText(poem: Poem): String =
    poem.title + "\n\n" + poem.couplets().joinToString("\n\n") { it.joinToString("\n") } + "\n\n— " + poem.poetNickname

fun sharePlain(ctx: Context, title: String, text: String) {
    // A single text/plain send intent; the title serves both as the subject and as the chooser's
    // heading.
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_SUBJECT, title)
        putExtra(Intent.EXTRA_TEXT, text)
    }
    ctx.startActivity(Intent.createChooser(send, title))
}
