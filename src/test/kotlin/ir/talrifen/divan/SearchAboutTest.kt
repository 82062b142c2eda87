/*
 * Exercises search through the real activity: the button stays off for blank input, the empty and
 * no-result messages, opening poem and category hits, and that a query submitted while one is
 * still loading sends no second request. It also checks that the about screen's privacy link
 * starts a browser view intent.
 */
package ir.talrifen.divan

import android.content.Intent
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SearchAboutTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun searchFindsAcrossPoetsAndOpensResults() {
        launchApp()
        rule.waitForText("سعدی")
        rule.onNodeWithText("جستجو").performClick()
        // The bottom bar item and the search button share one label, so the button is picked out
        // by its Button role.
        val button = rule.onNode(hasText("جستجو") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button))
        val field = rule.onNode(hasSetTextAction())
        button.assertIsNotEnabled()
        // Whitespace counts as blank: the button stays off, and the IME action shows the prompt
        // instead of searching.
        field.performTextInput("  ")
        button.assertIsNotEnabled()
        field.performImeAction()
        rule.onNodeWithText("عبارت را بنویسید و جستجو کنید.").assertExists()
        // Replacing the text, not appending, gives a query with no hits, ending on the not-found
        // message.
        field.performTextReplacement("زززز")
        field.performImeAction()
        rule.waitForText("موردی یافت نشد.")
        field.performTextReplacement("آرام")
        button.assertIsEnabled().performClick()
        rule.waitForText("غزل ساربان")
        // One query returns poems from more than one poet.
        rule.onNodeWithText("غزل شمارهٔ ۲۲").assertExists()
        rule.onNodeWithText("غزل ساربان").performClick()
        rule.waitForText("ای ساربان آهسته رو")
        rule.onNodeWithText("جستجو").performClick()
        field.performTextInput("غزلیات")
        field.performImeAction()
        // The same search also returns categories; opening one shows its one poem and no
        // subcategories.
        rule.waitForText("غزلیات سعدی")
        rule.onNodeWithText("غزلیات حافظ").assertExists()
        rule.onNodeWithText("غزلیات سعدی").performClick()
        rule.waitForText("۱ شعر · ۰ زیرشاخه")
    }

    @Test
    fun aSearchAskedWhileOneLoadsWaitsForIt() {
        // Only search requests are held back two seconds.
        val stub = SlowStub { "/search" in it }
        launchApp(api = stub.api)
        rule.onNodeWithText("جستجو").performClick()
        val field = rule.onNode(hasSetTextAction())
        field.performTextInput("آرام")
        field.performImeAction()
        // The second query is submitted while the first is still held back.
        field.performTextReplacement("غزلیات")
        field.performImeAction()
        // Only one search request reaches the server, and the hits shown are those of the first
        // query.
        rule.waitForText("غزل ساربان")
        assertEquals(1, stub.paths.count { "/search" in it })
        stub.server.shutdown()
    }

    @Test
    fun aboutLinksOpenTheBrowser() {
        launchApp()
        rule.onNodeWithText("درباره").performClick()
        // The privacy link must leave the app as ACTION_VIEW with its page address as the data.
        rule.onNodeWithText("سیاست حریم خصوصی").performClick()
        val view = shadowOf(ApplicationProvider.getApplicationContext<DivanApp>()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://poetry-app.example/app/privacy.html", view.dataString)
    }
}
