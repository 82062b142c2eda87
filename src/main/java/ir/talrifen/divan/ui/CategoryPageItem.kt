/*
 * Draws the pager footer under a category's entries, using the total count in categoryPage. The
 * buttons change no state themselves: each calls load on scope with the shared loading, error,
 * data and pageNo holders plus a target page, and what load writes into those states drives the
 * next recomposition.
 */
package ir.talrifen.divan.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ir.talrifen.divan.data.CategoryPage
import ir.talrifen.divan.data.DivanApi
import kotlinx.coroutines.CoroutineScope

/**
 * When the category spans more than one page of 24 entries, shows prev/next page
 * controls with the current page number, followed by a bottom spacer.
 */
class CategoryPageItem(
    private val categoryPage: CategoryPage,
    private val scope: CoroutineScope,
    private val api: DivanApi,
    private val catId: Int,
    private val pageNo: MutableIntState,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val data: MutableState<CategoryPage?>,
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope) {
        with(lazyItemScope) {
            // Ceiling division at 24 per page: total 49 gives (49 + 23) / 24 = 3 pages, while
            // total 0 gives 0, which is raised to 1.
            val pageCount = ((categoryPage.total + 23) / 24).coerceAtLeast(1)
            // With a single page the whole row is skipped.
            if (pageCount > 1) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Asks load for pageNo - 1, and is disabled on page 1, so a request below 1
                    // never comes from here.
                    TextButton(
                        { scope.load(loading, error, api, catId, data, pageNo, pageNo.intValue - 1) },
                        enabled = pageNo.intValue > 1,
                    ) { Icon(Icons.AutoMirrored.Filled.ArrowForward, contentDescription = null) }
                    // Shows the current page over pageCount, both passed through faNum.
                    Text(
                        "${faNum(pageNo.intValue)} / ${faNum(pageCount)}",
                    )
                    // Asks load for pageNo + 1, and is disabled once pageNo reaches pageCount, so
                    // with 3 pages the highest request is page 3.
                    TextButton(
                        { scope.load(loading, error, api, catId, data, pageNo, pageNo.intValue + 1) },
                        enabled = pageNo.intValue < pageCount,
                    ) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) }
                }
            }
            // Emitted whether or not the pager row is shown.
            Spacer(Modifier.height(24.dp))
        }
    }
}
