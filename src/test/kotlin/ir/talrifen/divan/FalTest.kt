/*
 * Drives the Fal screen, a poem's recitation and its easy-read dialog through the real
 * MainActivity under Robolectric, against the server that launchApp points the app at. Each test
 * starts the app, waits for Persian text with waitForText, and acts on Compose semantics nodes.
 * The audio tests first call playerCapture, so every MediaPlayer the app creates is recorded in
 * players and the test can read its data source and playback state.
 */
package ir.talrifen.divan

import android.content.Intent
import android.media.MediaPlayer
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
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
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class FalTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Filled by the create listener that playerCapture installs; players.single() fails if the
     * screen created no player or several.
     */
    private val players = mutableListOf<ShadowMediaPlayer>()

    private fun playerCapture() {
        // Every source reports a 4000 ms duration with no preparation delay, so prepare completes
        // at once and playback can reach STARTED within one waitForIdle.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(4000, 0) }
        // Must be installed before launchApp, because only players created after the listener is
        // set are captured.
        ShadowMediaPlayer.setCreateListener { _: MediaPlayer, shadow -> players += shadow }
    }

    /** The drawn ghazal's action buttons close its list, which may need scrolling to. */
    private fun action(label: String) = rule.onNode(hasScrollAction()).performScrollToNode(hasText(label))
        .let { rule.onNodeWithText(label) }

    @Test
    fun falSpinsDrawsSharesAndDrawsAgain() {
        launchApp()
        rule.waitForText("سعدی")
        rule.onNodeWithText("فال").performClick()
        // The searching message shows straight after the click, before the drawn poem arrives;
        // index 0 is taken because the text may sit in more than one node.
        rule.onAllNodesWithText("در دیوان می‌گردم…")[0].assertExists()
        rule.waitForText("نیت کنید")
        // The drawn poem is stored as the last poem, and the assertion expects its id within
        // 101..132.
        val drawn = Prefs(ApplicationProvider.getApplicationContext()).lastPoemId
        assertTrue(drawn in 101..132)
        action("اشتراک‌گذاری").performClick()
        // Sharing starts a chooser, and the ACTION_SEND intent travels inside it as EXTRA_INTENT.
        val chooser = shadowOf(ApplicationProvider.getApplicationContext<DivanApp>()).nextStartedActivity
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("فال حافظ"))
        // Drawing again passes through the wait once more and must end on a drawn ghazal with its
        // action buttons.
        action("فالی دیگر").performClick()
        rule.waitForText("نیت کنید")
        action("فالی دیگر").assertExists()
        rule.onNodeWithText("خانه").performClick()
        // Home offers the continue entry only because the draw stored a last poem.
        rule.waitForText("ادامهٔ آخرین شعر")
    }

    @Test
    fun recitationPlaysAndPausesThePoemsAudio() {
        playerCapture()
        launchApp("https://divan.example/divan/poem/102")
        // The credit line with the license text marks the loaded poem page, so the play button is
        // there to click.
        rule.waitForText("گرمارودی · CC BY-NC 4.0")
        rule.onNodeWithText("پخش دکلمه").performScrollTo().performClick()
        rule.waitForIdle()
        // The one player must be fed poem 102's own audio file from StubServer, compared as a
        // Robolectric DataSource.
        assertEquals(DataSource.toDataSource(StubServer.base + "/audio/102.wav"), players.single().dataSource)
        assertEquals(State.STARTED, players.single().state)
        // While playing, the button shows the stop label; clicking it pauses the same player
        // rather than making a new one.
        rule.onNodeWithText("توقف دکلمه").performClick()
        assertEquals(State.PAUSED, players.single().state)
    }

    @Test
    fun easyReadStepsWithinBoundsAndCloseStopsAudio() {
        playerCapture()
        launchApp("https://divan.example/divan/poem/101")
        rule.waitForText("خوانش آسان")
        rule.onNodeWithText("خوانش آسان").performScrollTo().performClick()
        // Matches only nodes inside a dialog, so the dialog's buttons are not confused with
        // same-labelled ones on the poem page behind it.
        fun inDialog(text: String) = rule.onNode(hasText(text) and hasAnyAncestor(isDialog()))
        // Poem 101 is expected to give seven steps: at 1 / 7 previous is off, and six clicks on
        // next reach 7 / 7, where next is off.
        inDialog("۱ / ۷").assertExists()
        inDialog("قبلی").assertIsNotEnabled()
        repeat(6) { inDialog("بعدی").performClick() }
        inDialog("۷ / ۷").assertExists()
        inDialog("بعدی").assertIsNotEnabled()
        inDialog("قبلی").assertIsEnabled()
        inDialog("پخش دکلمه گرمارودی").performClick()
        rule.waitForIdle()
        assertEquals(State.STARTED, players.single().state)
        // Closing the dialog must pause the audio it started and leave no dialog in the tree.
        rule.onAllNodesWithText("بستن")[0].performClick()
        rule.waitForIdle()
        assertEquals(State.PAUSED, players.single().state)
        assertTrue(rule.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty())
    }
}
