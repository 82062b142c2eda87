/*
 * Reading flows through the real activity: browsing a poet, a category and its pages; reading a
 * poem with font size, share, next and previous; and two races where SlowStub holds back an answer
 * until the user has moved elsewhere, and that late answer must not overwrite the screen or the
 * stored last poem. pager finds the footer arrows by their page label, and waitPastSlowAnswers
 * gives a late answer time to land before the assertions.
 */
package ir.talrifen.divan

import android.content.Intent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import ir.talrifen.divan.data.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReadingTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /** The page footer's two arrow buttons, found beside its "n / m" label. */
    private fun pager(label: String) = rule.onNode(hasScrollAction()).performScrollToNode(hasText(label))
        .let { rule.onAllNodes(hasClickAction() and hasAnySibling(hasText(label)) and !hasText("", substring = true)) }

    @Test
    fun homeOpensPoetAndItsCategoryPagesForwardAndBack() {
        launchApp()
        rule.waitForText("سعدی")
        // A fresh start has stored no last poem, so the continue entry must be absent.
        assertTrue(rule.onAllNodesWithText("ادامهٔ آخرین شعر").fetchSemanticsNodes().isEmpty())
        rule.onNodeWithText("حافظ").performClick()
        rule.waitForText("غزلیات حافظ")
        rule.onNodeWithText("فال حافظ").assertExists()
        rule.onNodeWithText("غزلیات حافظ").performClick()
        rule.waitForText("ملحقات غزلیات")
        // Twenty-six poems at 24 per page, the limit seen in the slow-page test, make two pages.
        rule.onNodeWithText("۲۶ شعر · ۱ زیرشاخه").assertExists()
        // On page 1, previous (index 0) is off; next (index 1) moves to page 2.
        pager("۱ / ۲").let { it[0].assertIsNotEnabled(); it[1].performClick() }
        // Page 2 opens with poem 25, the first after 24.
        rule.waitForText("غزل شمارهٔ ۲۵")
        pager("۲ / ۲").let { it[1].assertIsNotEnabled(); it[0].performClick() }
        rule.waitForText("غزل شمارهٔ ۱")
        pager("۱ / ۲")[1].assertIsEnabled()
        // The subcategory entry comes after the poems, so it is scrolled into view first.
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("ملحقات غزلیات"))
        rule.onNodeWithText("ملحقات غزلیات").performClick()
        rule.waitForText("ملحقات ۱")
        rule.onNodeWithContentDescription("بازگشت").performClick()
        rule.waitForText("۲۶ شعر")
    }

    @Test
    fun poemReadsSharesResizesAndMovesOn() {
        launchApp("https://divan.example/divan/poem/101")
        rule.waitForText("الا یا ایها الساقی")
        // The assertion expects a scale of 1.1 after one step, matching the 110٪ the about screen
        // shows later.
        rule.onNodeWithContentDescription("بزرگ‌تر").performClick()
        val prefs = Prefs(ApplicationProvider.getApplicationContext())
        assertEquals(1.1f, prefs.fontScale, 0.001f)
        // Opening a poem stores it as the last poem.
        assertEquals(101, prefs.lastPoemId)
        rule.onNodeWithContentDescription("اشتراک‌گذاری").performClick()
        val chooser = shadowOf(ApplicationProvider.getApplicationContext<DivanApp>()).nextStartedActivity
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("که عشق آسان نمود اول"))
        // Next loads poem 102, whose text is awaited below.
        rule.onNodeWithText("بعدی").performScrollTo().performClick()
        rule.waitForText("صلاح کار کجا")
        rule.onNodeWithText("قبلی").assertIsEnabled()
        rule.onNodeWithText("غزلیات حافظ").performScrollTo().performClick()
        rule.waitForText("ملحقات غزلیات")
        rule.onNodeWithText("درباره").performClick()
        rule.onNodeWithText("اندازهٔ متن خواندن: 110٪").assertExists()
        rule.onNodeWithText("خانه").performClick()
        rule.waitForText("ادامهٔ آخرین شعر")
        // Continue reopens the poem reached by next, not 101, since the stored last poem moved
        // with it.
        rule.onNodeWithText("ادامهٔ آخرین شعر").performClick()
        rule.waitForText("صلاح کار کجا")
    }

    @Test
    fun aLatePoemAnswerDoesNotReplaceTheOneGoneBackTo() {
        // Only poem 102 is held back two seconds.
        val stub = SlowStub { it.endsWith("/poems/102") }
        val scenario = launchApp("https://divan.example/divan/poem/101", api = stub.api)
        rule.waitForText("الا یا ایها الساقی")
        rule.onNodeWithText("بعدی").performScrollTo().performClick()
        // Going back only after the request for 102 is recorded makes sure its answer is still
        // pending when the user leaves.
        rule.waitUntil(15_000) { "/divan/api/poems/102" in stub.paths }
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.waitPastSlowAnswers()
        // The late answer must neither show its text nor move lastPoemId off 101.
        assertTrue(rule.onAllNodesWithText("صلاح کار کجا", substring = true).fetchSemanticsNodes().isEmpty())
        assertEquals(101, Prefs(ApplicationProvider.getApplicationContext()).lastPoemId)
        stub.server.shutdown()
    }

    @Test
    fun aLatePageOfTheCategoryLeftDoesNotReplaceTheSubCategory() {
        // Only page 2 of category 10 is held back, so the subcategory opens while that page is
        // still pending.
        val stub = SlowStub { "/categories/10/poems?limit=24&page=2" in it }
        launchApp("https://divan.example/divan/poet/1", api = stub.api)
        rule.waitForText("غزلیات حافظ")
        rule.onNodeWithText("غزلیات حافظ").performClick()
        rule.waitForText("ملحقات غزلیات")
        // Asks for page 2 and opens the subcategory without waiting for the page.
        pager("۱ / ۲")[1].performClick()
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("ملحقات غزلیات"))
        rule.onNodeWithText("ملحقات غزلیات").performClick()
        rule.waitForText("ملحقات ۱")
        rule.waitPastSlowAnswers()
        // Poem 25 is only on page 2, so its absence shows the late page was dropped.
        assertTrue(rule.onAllNodesWithText("غزل شمارهٔ ۲۵").fetchSemanticsNodes().isEmpty())
        stub.server.shutdown()
    }
}
