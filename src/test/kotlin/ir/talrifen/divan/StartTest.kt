/*
 * Covers start-up and navigation: a launcher start onto home, bottom-bar switches that back
 * unwinds, deep links at launch and while running, MainActivity.parseDeepLink's mapping of URLs to
 * routes, and a check that the ids in R agree with aapt's target/R.txt. The running-link test uses
 * SlowStub to hold back one poet, so a late answer arrives after another poet's screen has opened
 * on top.
 */
package ir.talrifen.divan

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun startsIntoHomeAndBottomBarSwitchesScreensWithBack() {
        val scenario = launchApp()
        rule.waitForText("سعدی")
        rule.onNodeWithText("حافظ").assertExists()
        rule.onNodeWithText("درباره").performClick()
        rule.onNodeWithText("نسخهٔ 1.1.0 (4)").assertExists()
        rule.onNodeWithText("فال").performClick()
        rule.waitForText("نیت کنید")
        // Back from Fal returns to about, then to home, so bottom-bar switches stack rather than
        // replace.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("نسخهٔ 1.1.0 (4)").assertExists()
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.waitForText("مولانا")
    }

    @Test
    fun deepLinkOpensItsRoute() {
        launchApp("https://divan.example/divan/poem/103")
        rule.waitForText("اگر آن ترک شیرازی")
        // The manifest must route a poet link to MainActivity; single() fails unless exactly one
        // activity matches.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://divan.example/divan/poet/2"))
        val found = ApplicationProvider.getApplicationContext<DivanApp>().packageManager.queryIntentActivities(link, 0)
        assertEquals(MainActivity::class.java.name, found.single().activityInfo.name)
    }

    @Test
    fun linksWhileRunningOpenOnTopAndALatePoetAnswerIsDropped() {
        // Only poet 1's answer is held back.
        val stub = SlowStub { it.endsWith("/poets/1") }
        val scenario = launchApp("https://divan.example/divan/poet/1", api = stub.api)
        // Delivers the link as a new intent to the running activity.
        fun link(route: String) = scenario.onActivity {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://divan.example/divan/$route"))
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, intent)
        }
        // Waits until poet 1's request is pending before the next link arrives.
        rule.waitUntil(15_000) { "/divan/api/poets/1" in stub.paths }
        link("poet/2")
        rule.waitForText("غزلیات سعدی")
        // Once poet 1's late answer has had time to land, the screen must still show poet 2's
        // categories and none of poet 1's.
        rule.waitPastSlowAnswers()
        rule.onNodeWithText("غزلیات سعدی").assertExists()
        assertTrue(rule.onAllNodesWithText("غزلیات حافظ").fetchSemanticsNodes().isEmpty())
        // An unknown poet id ends on the error box, and back returns to poet 2, showing each link
        // opened on top.
        link("poet/99")
        rule.waitForText("تلاش دوباره")
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.waitForText("غزلیات سعدی")
        stub.server.shutdown()
    }

    @Test
    fun parseDeepLinkRules() {
        fun route(url: String) = MainActivity.parseDeepLink(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        // A trailing slash is dropped; a non-numeric poet id and unknown paths on the host fall
        // back to home, while a non-numeric poem id, another host and a non-VIEW intent give null.
        assertEquals("poet/7", route("https://divan.example/divan/poet/7"))
        assertEquals("poem/12", route("https://divan.example/divan/poem/12/"))
        assertEquals("search", route("https://divan.example/divan/search"))
        assertEquals("home", route("https://divan.example/divan/poet/x"))
        assertEquals("home", route("https://divan.example/divan/about"))
        assertEquals("home", route("https://divan.example/other"))
        assertNull(route("https://divan.example/divan/poem/x"))
        assertNull(route("https://elsewhere.example/divan/poem/1"))
        assertNull(MainActivity.parseDeepLink(Intent(Intent.ACTION_MAIN)))
    }

    /** Every id in the checked-in R.java equals the id aapt gave it (target/R.txt). */
    @Test
    fun checkedInRMatchesAapt() {
        // Keeps the R.txt lines that start with int, read as type, name and value, keyed
        // type/name; Integer.decode reads the 0x-prefixed value.
        val aapt = File("target/R.txt").readLines().map { it.split(' ') }
            .filter { it[0] == "int" }.associate { "${it[1]}/${it[2]}" to Integer.decode(it[3]) }
        var checked = 0
        for (type in R::class.java.declaredClasses) {
            for (f in type.declaredFields) {
                // Each nested R class is reflected and every static field compared; a name aapt
                // lacks gives null and fails.
                assertEquals("${type.simpleName}/${f.name}", aapt["${type.simpleName}/${f.name}"], f.getInt(null))
                checked++
            }
        }
        // Stops the loops passing with too few fields checked.
        assertTrue(checked >= 19)
    }
}
