package ir.talrifen.divan.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ir.talrifen.divan.data.Category
import ir.talrifen.divan.data.DivanApi
import ir.talrifen.divan.data.Poet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PoetScreen(
    poetId: Int,
    api: DivanApi,
    onBack: () -> Unit,
    onOpenCat: (Int) -> Unit,
    onOpenFal: () -> Unit,
) {
    var poet by remember(poetId) { mutableStateOf<Poet?>(null) }
    var cats by remember(poetId) { mutableStateOf<List<Category>>(emptyList()) }
    var error by remember(poetId) { mutableStateOf<String?>(null) }
    var loading by remember(poetId) { mutableStateOf(true) }
    val scope = rememberCoroutineScope()

    fun load() {
        loading = true
        error = null
        scope.launch {
            try {
                val p = withContext(Dispatchers.IO) { api.poet(poetId) }
                // Categories are requested for the loaded poet, so this call has to wait for
                // poet to finish.
                val c = withContext(Dispatchers.IO) { api.categories(p.id) }
                // State is set only after both calls succeed, so a failed reload keeps the
                // previous poet and categories.
                poet = p
                cats = c
            } catch (e: Exception) {
                error = e.message ?: "بارگذاری ناموفق"
            } finally {
                loading = false
            }
        }
    }
    // Reruns when poetId changes. The state above is keyed on poetId, so a new poet starts from the
    // spinner, and a load for an earlier id writes only to that id's discarded state.
    LaunchedEffect(poetId) { load() }

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        TopAppBar(
            title = { poetTitle(poet) },
            navigationIcon = { IconButton(onClick = onBack) { backIcon() } },
        )
        when {
            // The spinner and error box show only before this poet is loaded; later reloads keep
            // the current list on screen.
            loading && poet == null -> LoadingBox()
            error != null && poet == null -> ErrorBox(error!!) { load() }
            else -> {
                val p = poet ?: return
                val isHafez = p.nickname.contains("حافظ") || p.name.contains("حافظ")
                LazyColumn(
                    Modifier.fillMaxSize().padding(horizontal = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    item { poetHeader(p, isHafez, onOpenFal) }
                    // Category ids must be unique, since LazyColumn rejects duplicate keys.
                    items(cats.size, CategoryListKeyAt({ it.id }, cats), CategoryListContentTypeAt(CategoryListDefaultContentType, cats)) {
                        CategoryListItem(cats) { cat -> onOpenCat(cat.id) }(this, it)
                    }
                    item { footer() }
                }
            }
        }
    }
}
