/*
 * Shows the home list by fetching all poets once when the screen first appears. Until the fetch
 * ends it shows a loading view, then either an error view with a retry button or a scrolling list
 * with a header, one row per poet and a footer. The three state values change only through load,
 * which clears loading and error at once and then fetches on the IO dispatcher inside the screen's
 * coroutine scope.
 */
package ir.talrifen.divan.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ir.talrifen.divan.data.DivanApi
import ir.talrifen.divan.data.Poet
import ir.talrifen.divan.data.Prefs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun HomeScreen(
    api: DivanApi,
    prefs: Prefs,
    onOpenPoet: (Int) -> Unit,
    onOpenPoem: (Int) -> Unit,
    onOpenFal: () -> Unit,
) {
    // Starts empty and stays as it was when a load fails, since only success calls setPoets.
    var poets by remember { mutableStateOf<List<Poet>>(emptyList()) }
    var err by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(true) }
    val scope = rememberCoroutineScope()

    // The Unit key runs the first load once when the screen enters composition, not again on each
    // recomposition.
    LaunchedEffect(Unit) {
        load(scope, { loading = it }, { err = it }, api) { poets = it }
    }

    when {
        // Loading is checked before err, so an old error never shows while a retry is running.
        loading -> LoadingBox()
        // Retry reuses load, which clears err before fetching, so the screen switches to
        // LoadingBox right away.
        err != null -> ErrorBox(err!!) {
            load(scope, { loading = it }, { err = it }, api) { poets = it }
        }
        else -> LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item {
                HomeScreenHeader(
                    onOpenFal = onOpenFal,
                    prefs = prefs,
                    onOpenPoem = onOpenPoem,
                )
            }

            // Keys come from poet ids, so each row keeps its state when the list changes, and two
            // poets with the same id make LazyColumn throw.
            items(poets, key = { it.id }) { poet ->
                PoetItem(poet,onOpenPoet)
            }

            item {
                HomeScreenFooter()
            }
        }
    }
}

// لودر
private fun load(
    scope: CoroutineScope,
    setLoading: (Boolean) -> Unit,
    setErr: (String?) -> Unit,
    api: DivanApi,
    setPoets: (List<Poet>) -> Unit,
) {
    setLoading(true)
    setErr(null)

    // The remembered scope cancels this fetch when HomeScreen leaves composition.
    scope.launch {
        try {
            val list = withContext(Dispatchers.IO) { api.poets() }
            setPoets(list)
        } catch (e: Exception) {
            // A null exception message falls back to the fixed text, so err is never set to null
            // on failure.
            setErr(e.message ?: "بارگذاری ناموفق")
        } finally {
            // The finally block clears loading after both success and failure, so the screen moves
            // to the list or to ErrorBox.
            setLoading(false)
        }
    }
}
