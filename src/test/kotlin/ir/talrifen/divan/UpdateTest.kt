/*
 * Tests the update flow: the banner shown at launch for a newer build, the APK downloaded into the
 * cache and handed to the installer through a FileProvider URI, the manual check on the about
 * screen, the download button's off state and error text, and UpdateChecker.fetch's rules called
 * directly. Most tests point divan.update at a per-test MockWebServer whose queued answers are
 * served in request order, so the queue must follow the app's requests.
 */
package ir.talrifen.divan

import android.content.Intent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import ir.talrifen.divan.update.UpdateChecker
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val server = MockWebServer()
    /**
     * A getter, so each use fetches the current application.
     */
    private val app get() = ApplicationProvider.getApplicationContext<DivanApp>()

    /**
     * Queues one version answer with the given build code and APK URL; the name is always 1.2.0.
     */
    private fun version(code: Int, apk: String) =
        server.enqueue(MockResponse().setBody("""{"version_code":$code,"version_name":"1.2.0","notes":"","apk_url":"$apk"}"""))

    @After
    fun stop() = server.shutdown()

    @Test
    fun newerVersionDownloadsAndGoesToTheInstaller() {
        // This version.json offers a newer build, so the banner appears at launch without asking.
        launchApp(update = StubServer.base + "/app/version.json")
        rule.waitForText("نسخهٔ جدید آماده است")
        rule.onNodeWithText("فهرست شاعران تازه", substring = true).assertExists()
        rule.onNodeWithText("دانلود و به‌روزرسانی").performClick()
        // The download runs in the background, so this waits until a started activity is recorded
        // before taking it.
        rule.waitUntil(15_000) { shadowOf(app).peekNextStartedActivity() != null }
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The APK is saved under cacheDir/updates and exposed through the app's FileProvider with
        // read permission; the saved file must be exactly 48000 bytes.
        assertEquals("content://ir.talrifen.divan.fileprovider/updates/talrifen-divan.apk", install.dataString)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals(48000L, File(app.cacheDir, "updates/talrifen-divan.apk").length())
        rule.onNodeWithText("نصب نسخهٔ جدید").assertExists()
        // Later dismisses the banner.
        rule.onNodeWithText("بعداً").performClick()
        assertTrue(rule.onAllNodesWithText("نسخهٔ جدید آماده است").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun manualCheckSaysUpToDateOrThatItFailed() {
        // Code 4 matches the running build on the about screen, so it is not newer: one answer
        // serves the launch check and one the manual check, which reports up to date.
        version(4, server.url("/a.apk").toString())
        version(4, server.url("/a.apk").toString())
        // The 500 answers the second manual check.
        server.enqueue(MockResponse().setResponseCode(500))
        launchApp(update = server.url("/version.json").toString())
        rule.onNodeWithText("درباره").performClick()
        rule.onNodeWithText("بررسی به‌روزرسانی").performClick()
        rule.waitForText("اپ به‌روز است")
        // Exactly two requests prove each check made one.
        assertEquals(2, server.requestCount)
        rule.onNodeWithText("باشه").performClick()
        rule.onNodeWithText("بررسی به‌روزرسانی").performClick()
        rule.waitForText("بررسی به‌روزرسانی ناموفق")
        // The failure message replaces the up-to-date one rather than joining it.
        assertTrue(rule.onAllNodesWithText("اپ به‌روز است").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun downloadButtonIsOffWhileItRunsAndAFailureShowsItsError() {
        // Build 5 is newer, so the banner appears; the APK request answers 404 after a two-second
        // header delay, long enough to see the button off.
        version(5, server.url("/a.apk").toString())
        server.enqueue(MockResponse().setResponseCode(404).setHeadersDelay(2, TimeUnit.SECONDS))
        launchApp(update = server.url("/version.json").toString())
        rule.waitForText("دانلود و به‌روزرسانی")
        // Checked straight after the click, while the download is still pending.
        rule.onNodeWithText("دانلود و به‌روزرسانی").performClick().assertIsNotEnabled()
        rule.waitForText("دانلود ناموفق (404)")
        rule.onNodeWithText("دانلود و به‌روزرسانی").assertIsEnabled()
    }

    @Test
    fun checkerOffersOnlyANewerBuildWithAnApk() {
        // Set directly because fetch runs here without launching the app.
        System.setProperty("divan.update", server.url("/version.json").toString())
        version(5, "http://x/a.apk")
        // fetch returns the offer for a newer build with an APK and null when the APK URL is
        // empty; malformed JSON throws JSONException and an HTTP 500 throws IOException, so
        // callers must catch both.
        assertEquals("1.2.0", UpdateChecker.fetch()!!.versionName)
        version(5, "")
        assertNull(UpdateChecker.fetch())
        server.enqueue(MockResponse().setBody("not json"))
        assertThrows(JSONException::class.java) { UpdateChecker.fetch() }
        server.enqueue(MockResponse().setResponseCode(500))
        assertThrows(IOException::class.java) { UpdateChecker.fetch() }
    }
}
