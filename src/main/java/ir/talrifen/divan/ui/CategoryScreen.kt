/*
 * Shows one category fetched from DivanApi as a header, a list of sub-categories, a list of poems
 * and a paging footer. Each category's state lives in remember slots keyed on catId. One load
 * function writes into those slots: it marks loading, clears the error, fetches the page on the IO
 * dispatcher and stores either the page with its number or an error message. The UI chooses a
 * spinner, an error box or the list from that state, and row taps go up through onOpenCat and
 * onOpenPoem.
 */
package ir.talrifen.divan.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ir.talrifen.divan.data.CategoryPage
import ir.talrifen.divan.data.DivanApi

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CategoryScreen(
    catId: Int,
    api: DivanApi,
    onBack: () -> Unit,
    onOpenCat: (Int) -> Unit,
    onOpenPoem: (Int) -> Unit,
) {
    // The page number starts over whenever another category is shown.
    val pageState = remember(catId) { mutableIntStateOf(1) }
    val pageNo by pageState
    // Keyed on catId too, so another category starts from the spinner, and a load for an earlier
    // id writes only to that id's discarded state.
    val dataState = remember(catId) { mutableStateOf<CategoryPage?>(null) }
    val data by dataState
    val errState = remember(catId) { mutableStateOf<String?>(null) }
    val err by errState
    val loadingState = remember(catId) { mutableStateOf(true) }
    val loading by loadingState
    val scope = rememberCoroutineScope()

    // Binds the scope and state holders once, so the first load and retry pass only a page number.
    fun load(n: Int) = scope.load(loadingState, errState, api, catId, dataState, pageState, n)

    // Runs on first composition and again whenever catId changes, always starting at page 1.
    LaunchedEffect(catId) { load(1) }

    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text(data?.title ?: "…") },
            navigationIcon = { IconButton(onClick = onBack) { backIcon() } },
        )
        when {
            // The spinner shows only while nothing is loaded yet, so later page loads keep the
            // current list on screen.
            loading && data == null -> LoadingBox()
            // A failure before any page arrives fills the screen, and retry reloads pageNo, which
            // only advances after a successful load.
            err != null && data == null -> ErrorBox(err!!) { load(pageNo) }
            data != null -> {
                val d = data!!
                LazyColumn(
                    Modifier.padding(horizontal = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    item { CategoryHeader(d) }
                    if (d.children.isNotEmpty()) {
                        item { Text("زیر شاخه‌ها", style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.primary) }
                        // Child keys are strings with a ch prefix while poem keys are the raw ids,
                        // so the two lists never share a key.
                        items(d.children.size, CategoryListKeyAt({ "ch${it.id}" }, d.children), CategoryListContentTypeAt(CategoryListDefaultContentType, d.children)) {
                            CategoryListItem(d.children) { c -> onOpenCat(c.id) }(this, it)
                        }
                        item { Spacer(Modifier.height(4.dp)) }
                    }
                    items(d.items.size, PoemListKeyAt({ it.id }, d.items), PoemListContentTypeAt(PoemListDefaultContentType, d.items)) {
                        PoemListItem(d.items) { p -> onOpenPoem(p.id) }(this, it)
                    }
                    // The footer loads through the same load as this screen, so the page number
                    // follows the page shown.
                    item { CategoryPageItem(d, scope, api, catId, pageState, loadingState, errState, dataState)(this) }
                }
            }
        }
    }
}

/**
 * State changes in two steps: loading and error are set at once on the caller's thread, and the
 * rest is set when the launched coroutine ends.
 */
fun CoroutineScope.load(
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    api: DivanApi,
    catId: Int,
    data: MutableState<CategoryPage?>,
    pageNo: MutableIntState,
    n: Int,
) {
    loading.value = true
    error.value = null
    launch {
        try {
            // Only the fetch runs on the IO dispatcher, and the assignment happens back on the
            // scope's dispatcher.
            data.value = withContext(Dispatchers.IO) { CategoryPageLoader(api, catId, n).load() }
            // This is set only after the page is stored, so a failed request keeps the previous
            // page number.
            pageNo.intValue = n
        } catch (e: Exception) {
            error.value = e.message ?: "بارگذاری ناموفق"
        } finally {
            // Cleared on success and on failure, so the spinner does not stay after an error.
            loading.value = false
        }
    }
}
