package ir.talrifen.divan

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider

/** The stand-in server of stubs/, started once per test run on a free loopback port. */
object StubServer {
    val base: String by lazy {
        val process = ProcessBuilder("python3", "stubs/divan_server.py", "0").start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        "http://127.0.0.1:" + process.inputStream.bufferedReader().readLine().trim()
    }
}

/** Points the app's settings at [api] and [update], then starts MainActivity from the launcher or a [link]. */
fun launchApp(
    link: String? = null,
    api: String = StubServer.base + "/divan/api",
    update: String = StubServer.base + "/app/none.json",
): ActivityScenario<MainActivity> {
    System.setProperty("divan.api", api)
    System.setProperty("divan.update", update)
    val intent = if (link == null) Intent(Intent.ACTION_MAIN) else Intent(Intent.ACTION_VIEW, Uri.parse(link))
    return ActivityScenario.launch(intent.setClass(ApplicationProvider.getApplicationContext(), MainActivity::class.java))
}

fun ComposeTestRule.waitForText(text: String) =
    waitUntil(15_000) { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
