/*
 * Draws one category row of a lazy list. The instance holds the category list and the open
 * callback, and invoke picks the category by index and wraps categoryCardContent in a full-width
 * clickable card.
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
import ir.talrifen.divan.data.Category

/** Renders one full-width category card and opens the category on click. */
class CategoryListItem(
    private val items: List<Category>,
    private val onOpenCat: (Category) -> Unit,
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        with(lazyItemScope) {
            // Indexing throws when index is outside items, so this list must be the one the lazy
            // list's item count came from.
            val c = items[index]
            Card(
                Modifier.fillMaxWidth().clickable { onOpenCat(c) },
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
            ) {
                categoryCardContent(c)
            }
        }
    }
}
