package ir.talrifen.divan.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ir.talrifen.divan.data.CategoryPage
import ir.talrifen.divan.data.DivanApi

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
    var pageNo by remember(catId) { mutableIntStateOf(1) }
    // Not keyed on catId, so the previous category's page stays on screen until the new one
    // arrives.
    var data by remember { mutableStateOf<CategoryPage?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(true) }
    val scope = rememberCoroutineScope()

    // Results return through state; loading ends in finally, so it is cleared on failure too.
    fun load(n: Int) {
        loading = true
        err = null
        scope.launch {
            try {
                data = withContext(Dispatchers.IO) { fetchCategoryPage(api, catId, n) }
                // Set only after a successful fetch, so a retry repeats the last page that loaded,
                // or page 1.
                pageNo = n
            } catch (e: Exception) {
                err = e.message ?: "بارگذاری ناموفق"
            } finally {
                loading = false
            }
        }
    }

    LaunchedEffect(catId) { load(1) }

    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text(data?.catChunk?.name ?: "…") },
            navigationIcon = { IconButton(onClick = onBack) { ArrowIcon() } },
        )
        when {
            // Once a page is shown, loading and errors no longer replace the list.
            loading && data == null -> LoadingBox()
            err != null && data == null -> ErrorBox(err!!) { load(pageNo) }
            data != null -> {
                // Delegated state cannot be smart-cast, hence the non-null assertions.
                val d = data!!
                LazyColumn(
                    Modifier.padding(horizontal = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    item { CategoryHeader(d) }
                    if (d.children.isNotEmpty()) {
                        item { Text("زیر شاخه‌ها", style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.primary) }
                        // The "ch" prefix keeps category keys distinct from the poem id keys in
                        // the same list.
                        items(d.children, key = { "ch${it.id}" }) { CategoryRow(it, onOpenCat) }
                        item { Spacer(Modifier.height(4.dp)) }
                    }
                    items(d.items, key = { it.id }) { PoemRow(it, onOpenPoem) }
                    item {
                        // The footer reports back through this callback, which writes all three
                        // states at once.
                        CategoryFooter(d, scope, api, catId, pageNo, loading, err) { l, e, dd ->
                            loading = l; err = e; data = dd
                        }
                    }
                }
            }
        }
    }
}
