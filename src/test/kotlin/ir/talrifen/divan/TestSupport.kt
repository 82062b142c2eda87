/*
 * Gives the tests their shared setup. StubServer starts the Python server once per JVM; launchApp
 * points the app at it, or at another server, through system properties and starts MainActivity;
 * SlowStub relays requests to it through a MockWebServer while delaying chosen paths and recording
 * each one. The two wait helpers block the test until text appears, or until a late answer has had
 * time to arrive.
 */
package ir.talrifen.divan

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/** The stand-in server of stubs/, started once per test run on a free loopback port. */
object StubServer {
    /**
     * Lazy, so the process starts on first use; given port 0, the script must print its bound port
     * as its first output line, which becomes the base URL. The script path is relative, so tests
     * run from the project root.
     */
    val base: String by lazy {
        val process = ProcessBuilder("python3", "stubs/divan_server.py", "0").start()
        // Destroys the child process when the JVM exits.
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        "http://127.0.0.1:" + process.inputStream.bufferedReader().readLine().trim()
    }
}

/** Answers as the stub server does, two seconds late for each path that [slow] picks; [paths] lists what was asked. */
class SlowStub(private val slow: (String) -> Boolean) : Dispatcher() {
    val server = MockWebServer().also { it.dispatcher = this }
    /**
     * Copy-on-write because dispatch adds paths on the server's thread while the test reads them.
     */
    val paths = CopyOnWriteArrayList<String>()
    val api get() = server.url("/divan/api").toString()

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.path!!
        paths += path
        // The 2000 ms delay is what waitPastSlowAnswers' 2500 ms sleep outlasts.
        if (slow(path)) Thread.sleep(2000)
        // Relays the same path to StubServer and returns its status code and body.
        return OkHttpClient().newCall(Request.Builder().url(StubServer.base + path).build()).execute()
            .use { MockResponse().setResponseCode(it.code).setBody(it.body!!.string()) }
    }
}

/** Lets the screen take what was done, then lets a late answer of [SlowStub] reach it. */
fun ComposeTestRule.waitPastSlowAnswers() {
    // The first idle lets the screen act on the user's step; 2500 ms outlasts SlowStub's 2000 ms;
    // the second idle lets the late answer settle before assertions.
    waitForIdle()
    Thread.sleep(2500)
    waitForIdle()
}

/** Points the app's settings at [api] and [update], then starts MainActivity from the launcher or a [link]. */
fun launchApp(
    link: String? = null,
    api: String = StubServer.base + "/divan/api",
    update: String = StubServer.base + "/app/none.json",
): ActivityScenario<MainActivity> {
    // Set before launch, so the new activity reads them.
    System.setProperty("divan.api", api)
    System.setProperty("divan.update", update)
    val intent = if (link == null) Intent(Intent.ACTION_MAIN) else Intent(Intent.ACTION_VIEW, Uri.parse(link))
    return ActivityScenario.launch(intent.setClass(ApplicationProvider.getApplicationContext(), MainActivity::class.java))
}

fun ComposeTestRule.waitForText(text: String) =
    waitUntil(15_000) { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
