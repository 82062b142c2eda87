/*
 * Pieces of the poet screen: a title with a placeholder while no poet is held, a header with the
 * description, counts in Persian digits and a Fal button when isHafez is set, and a footer spacer.
 */
package ir.talrifen.divan.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ir.talrifen.divan.data.Poet

@Composable
fun poetTitle(poet: Poet?) {
    // A null poet shows an ellipsis.
    Text(poet?.nickname ?: "…", maxLines = 1)
}

@Composable
fun poetHeader(p: Poet, isHafez: Boolean, onOpenFal: () -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        Text(p.name, style = MaterialTheme.typography.headlineSmall)
        if (p.description.isNotBlank()) Text(p.description, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text("${faNum(p.poemCount)} شعر · ${faNum(p.categoryCount)} دفتر", style = MaterialTheme.typography.bodySmall)
        // The caller decides isHafez; the header only adds the button that calls onOpenFal.
        if (isHafez) {
            Spacer(Modifier.height(8.dp))
            Button(onClick = onOpenFal, modifier = Modifier.fillMaxWidth()) { FalButtonLabel() }
        }
    }
}

@Composable
fun footer() {
    HomeScreenFooter()
}
