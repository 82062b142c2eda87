/*
 * Draws one poem row of a lazy list. The instance holds the poem references and the open callback,
 * and invoke picks the poem by index and wraps poemCardContent in a full-width clickable card.
 */
package ir.talrifen.divan.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ir.talrifen.divan.data.PoemRef

/** Renders one full-width poem card and opens it on click. */
class PoemListItem(
    private val items: List<PoemRef>,
    private val onOpenPoem: (PoemRef) -> Unit,
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        with(lazyItemScope) {
            // Indexing throws when index is outside items, so this list must match the lazy list's
            // item count.
            val p = items[index]
            Card(
                Modifier.fillMaxWidth().clickable { onOpenPoem(p) },
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
            ) {
                poemCardContent(p)
            }
        }
    }
}
