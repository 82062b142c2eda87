/*
 * Renders the entry at a lazy-list index as a CoupletBlock, sized by the font scale read from
 * prefs.
 */
package ir.talrifen.divan.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ir.talrifen.divan.data.Prefs

class FalItemContent(
    private val items: List<List<String>>,
    private val prefs: Prefs,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws IndexOutOfBoundsException.
        CoupletBlock(items[index], prefs.fontScale)
    }
}
