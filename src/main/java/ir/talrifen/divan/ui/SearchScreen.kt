/*
 * Shows a search form and its results, and runs each search in a coroutine tied to this screen.
 * Four remembered states (query, page, loading, error) are shared between the composable and the
 * private search helper. The keyboard Search action, the button and the error box's retry all call
 * that helper. It sets loading and clears error, launches the request, then stores the page or a
 * message and clears loading. The when block redraws from these states, and a tapped row passes
 * its id to onOpenCat or onOpenPoem.
 */
package ir.talrifen.divan.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import ir.talrifen.divan.data.DivanApi
import ir.talrifen.divan.data.Prefs
import ir.talrifen.divan.data.SearchPage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun SearchScreen(api: DivanApi, prefs: Prefs, onOpenPoem: (Int) -> Unit, onOpenCat: (Int) -> Unit) {
    // These states live through recomposition but start over when the screen leaves the
    // composition.
    val query = remember { mutableStateOf("") }
    val page = remember { mutableStateOf<SearchPage?>(null) }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // This scope is cancelled when SearchScreen leaves the composition, which also cancels a
    // search still running.
    val scope = rememberCoroutineScope()

    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text("جستجو در دیوان شاعران", style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(
            value = query.value,
            onValueChange = { query.value = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("عبارت جستجو") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { search(scope, query, loading, error, api, page) }),
        )
        Spacer(Modifier.height(8.dp))
        // The button is off for a query of only spaces, such as "  ", and while a search is
        // running.
        Button(
            onClick = { search(scope, query, loading, error, api, page) },
            modifier = Modifier.fillMaxWidth(),
            enabled = query.value.isNotBlank() && !loading.value,
        ) { Text("جستجو") }

        Spacer(Modifier.height(12.dp))
        // Loading is checked first, so the old page or message is hidden while a new search runs.
        // A failed search leaves the old page in place, but the error branch hides it.
        when {
            loading.value -> LoadingBox()
            // Retry reruns search with the current text, which may have been edited since the
            // failure.
            error.value != null -> ErrorBox(error.value!!) { search(scope, query, loading, error, api, page) }
            else -> {
                val p = page.value
                if (p == null) {
                    EmptyHint("عبارت را بنویسید و جستجو کنید.")
                } else if (p.items.isEmpty() && p.categories.isEmpty()) {
                    EmptyHint("موردی یافت نشد.")
                } else {
                    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The "c" prefix keeps category keys apart from poem keys: category 5 gets
                        // "c5" and poem 5 gets 5.
                        items(p.categories.size, key = { "c" + p.categories[it].id }) { idx ->
                            val item = p.categories[idx]
                            RowItem(title = item.title, subtitle = null) { onOpenCat(item.id) }
                        }
                        items(p.items.size, key = { p.items[it].id }) { idx ->
                            val item = p.items[idx]
                            // The excerpt is cut to 60 characters.
                            RowItem(title = item.title, subtitle = item.excerpt.take(60)) { onOpenPoem(item.id) }
                        }
                        // Adds room below the last row.
                        item { Spacer(Modifier.height(24.dp)) }
                    }
                }
            }
        }
    }
}

private fun search(
    scope: CoroutineScope,
    query: MutableState<String>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    api: DivanApi,
    page: MutableState<SearchPage?>,
) {
    val term = query.value.trim()
    // The keyboard Search action bypasses the button's enabled check, so a blank query, or one
    // made while a search is loading, is rejected here too.
    if (term.isEmpty() || loading.value) return
    // Setting loading before the launch makes a second call in the same frame stop at the guard
    // above.
    loading.value = true
    error.value = null
    scope.launch {
        try {
            // Only the first page is fetched, across all poets (poet id 0). The request runs off
            // the main thread.
            page.value = withContext(Dispatchers.IO) { api.search(term, 0) }
        } catch (e: Exception) {
            // An exception with no message falls back to the fixed text.
            error.value = e.message ?: "جستجو ناموفق"
        } finally {
            // Runs after success and failure alike, so the button is enabled again and the when
            // block leaves the loading branch.
            loading.value = false
        }
    }
}
