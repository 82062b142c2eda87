/*
 * Drives navigation as a list of route strings whose last entry is the screen shown. The bottom
 * bar and each screen's callbacks push routes, and back pops them. The part before the slash picks
 * the screen, and the number after it becomes that screen's id. Deep links that arrive later are
 * pushed by an effect keyed on a counter, and the About screen's callback bumps a token that is
 * handed to UpdateGate.
 */
package ir.talrifen.divan.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import ir.talrifen.divan.DivanApp
import ir.talrifen.divan.R
import ir.talrifen.divan.data.Prefs

/**
 * Each tab is a route, a label resource and an icon; an item shows as selected when its route
 * equals the top of the stack.
 */
private val tabs = listOf(
    Triple("home", R.string.home, Icons.Filled.Home),
    Triple("search", R.string.search, Icons.Filled.Search),
    Triple("fal", R.string.fal, Icons.Filled.Star),
    Triple("about", R.string.about, Icons.Filled.Info),
)

/**
 * The app's screens on a plain back stack of routes: "home", "poet/N", "cat/N", "poem/N", "search",
 * "fal" and "about". [start] is the first route, as MainActivity.parseDeepLink gives it; each later
 * [newIntents] count opens the route that [start] then gives on top of the stack.
 */
@Composable
fun AppRoot(start: String?, newIntents: Int) {
    val app = DivanApp.instance
    val api = app.api
    val prefs = remember { Prefs(app) }
    // Remembered once, so a later change of start does not rebuild the stack; a new start matters
    // only through the effect below.
    val stack = remember { mutableStateListOf(start ?: "home") }
    var checkToken by remember { mutableIntStateOf(0) }
    val route = stack.last()
    val open: (String) -> Unit = { stack.add(it) }
    // The first entry is never popped, so there is always a screen to show.
    val back: () -> Unit = { if (stack.size > 1) stack.removeAt(stack.lastIndex) }
    // On first composition newIntents is 0 and nothing is pushed, because start is already the
    // stack's base; each later count pushes whatever start is at that moment.
    LaunchedEffect(newIntents) { if (newIntents > 0) start?.let(open) }

    BackHandler(enabled = stack.size > 1, onBack = back)
    Scaffold(bottomBar = {
        NavigationBar {
            tabs.forEach { (tab, label, icon) ->
                NavigationBarItem(
                    selected = route == tab,
                    onClick = { if (route != tab) open(tab) },
                    icon = { Icon(icon, contentDescription = null) },
                    label = { Text(stringResource(label)) },
                )
            }
        }
    }) { padding ->
        Box(Modifier.padding(padding)) {
            // A route with no slash, such as "home", yields the whole string, which is not a
            // number, so id falls to 0; "poem/42" gives 42.
            val id = route.substringAfter('/').toIntOrNull() ?: 0
            when (route.substringBefore('/')) {
                "poet" -> PoetScreen(id, api, back, { open("cat/$it") }, { open("fal") })
                "cat" -> CategoryScreen(id, api, back, { open("cat/$it") }, { open("poem/$it") })
                "poem" -> PoemScreen(id, api, prefs, back, { open("poem/$it") }, { open("cat/$it") })
                "search" -> SearchScreen(api, prefs, { open("poem/$it") }, { open("cat/$it") })
                "fal" -> FalScreen(api, prefs)
                "about" -> AboutScreen(prefs) { checkToken++ }
                else -> HomeScreen(api, prefs, { open("poet/$it") }, { open("poem/$it") }, { open("fal") })
            }
        }
    }
    UpdateGate(checkToken)
}
