/*
 * Each test queues answers on a MockWebServer in request order, with null becoming an HTTP 500, so
 * the first request a screen makes fails and the request its retry button sends succeeds. The JSON
 * bodies are kept minimal.
 */
package ir.talrifen.divan

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasSetTextAction
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A failing server shows each screen's error box, and its retry loads again. */
@RunWith(RobolectricTestRunner::class)
class RetryTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val server = MockWebServer()
    private val poets = """{"items":[{"id":1,"name":"حافظ","nickname":"حافظ"}]}"""

    /** Starts the app against answers given in turn; null is a server error. */
    private fun launch(link: String?, vararg answers: String?) {
        // Queued answers are served in order whatever the path, so the answers must follow the
        // order of the app's requests.
        answers.forEach { server.enqueue(if (it == null) MockResponse().setResponseCode(500) else MockResponse().setBody(it)) }
        launchApp(link, api = server.url("/api").toString())
    }

    private fun retryAfterError(until: String) {
        // The error box carries the HTTP code, here the queued 500.
        rule.waitForText("خطای شبکه (500)")
        rule.onNodeWithText("تلاش دوباره").performClick()
        rule.waitForText(until)
    }

    /**
     * Runs after each test, so every test gets a fresh queue.
     */
    @After
    fun stop() = server.shutdown()

    @Test
    fun home() {
        // No link starts on home; its first poets request fails and the retry gets the list.
        launch(null, null, poets)
        retryAfterError("حافظ")
    }

    @Test
    fun fal() {
        // Home loads the poets first; the fal request then fails, and the retry gets a one-couplet
        // poem with an empty spin list.
        launch(null, poets, null, """{"item":{"id":5,"title":"غزل ۵","verses":[{"couplet_index":1,"text":"یک"}]},"spin":[]}""")
        rule.waitForText("حافظ")
        rule.onNodeWithText("فال").performClick()
        retryAfterError("فالی دیگر")
    }

    @Test
    fun search() {
        // The search link opens the search screen directly, so the failing answer meets the first
        // search.
        launch("https://divan.example/divan/search", null, """{"items":[{"id":3,"title":"غزل سه","excerpt":"یک"}]}""")
        rule.onNode(hasSetTextAction()).performTextInput("یک")
        rule.onNode(hasSetTextAction()).performImeAction()
        retryAfterError("غزل سه")
    }
}
