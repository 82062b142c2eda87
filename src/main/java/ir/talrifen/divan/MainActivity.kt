/*
 * Hosts the Compose UI and turns incoming intents into a starting route string for the app root.
 * The launch intent is parsed inside the content lambda, and onNewIntent swaps in the new intent
 * and bumps a counter that the lambda reads. That makes the lambda recompose, so the later link is
 * parsed again.
 */
package ir.talrifen.divan

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.mutableIntStateOf
import ir.talrifen.divan.ui.AppRoot
import ir.talrifen.divan.ui.theme.DivanTheme

class MainActivity : ComponentActivity() {
    /** Counts the intents delivered to [onNewIntent], so the app root opens each new link. */
    private val newIntents = mutableIntStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContent {
            DivanTheme { AppRoot(parseDeepLink(intent), newIntents.intValue) }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The intent is replaced first, because the recomposition that the counter triggers reads
        // intent again.
        setIntent(intent)
        newIntents.intValue++
    }

    companion object {
        /** Maps /divan/... deep links to an initial route. */
        fun parseDeepLink(intent: Intent?): String? {
            val data = intent?.data ?: return null
            if (data.host != "divan.example") return null
            val seg = (data.path ?: "").trim('/').split('/').filter { it.isNotEmpty() }
            if (seg.isEmpty() || seg[0] != "divan") return "home"
            // Example: /divan/poet/12 gives poet/12, and a missing or non-numeric poem id returns
            // null rather than home.
            return when (seg.getOrNull(1)) {
                null, "" -> "home"
                "poet" -> seg.getOrNull(2)?.toIntOrNull()?.let { "poet/$it" } ?: "home"
                "poem" -> seg.getOrNull(2)?.toIntOrNull()?.let { "poem/$it" }
                "search" -> "search"
                else -> "home"
            }
        }
    }
}
