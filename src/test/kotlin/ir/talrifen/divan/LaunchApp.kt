/*
 * Waits until no indeterminate progress indicator and no searching message remain, then walks each
 * root's unmerged semantics tree depth-first and prints every node's text and content
 * descriptions, one line per node, with a dashed line between roots. The update source is
 * version.json, so the printed screen can include an update offer.
 */
package ir.talrifen.divan

import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * The start example, left out of the default test run: mvn test -Dtest=LaunchApp [-Dlaunch.url=LINK].
 * Starts the app against the stub server, waits for the first screen and prints its text.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchApp {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun launch() {
        // Any MediaPlayer reports a 4000 ms duration with no preparation delay, so audio
        // preparation finishes at once.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(4000, 0) }
        // An unset launch.url gives null, which launchApp turns into a launcher start.
        launchApp(System.getProperty("launch.url"), update = StubServer.base + "/app/version.json")
        // Allows 20 seconds, longer than waitForText's 15, for loading to finish.
        rule.waitUntil(20_000) {
            rule.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty() &&
                rule.onAllNodes(hasText("در دیوان می‌گردم…")).fetchSemanticsNodes().isEmpty()
        }
        rule.waitForIdle()
        fun print(node: SemanticsNode) {
            // Text values and content descriptions are joined; a node with neither prints nothing,
            // but its children are still visited.
            val words = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
            if (words.isNotEmpty()) println(words.joinToString(" "))
            node.children.forEach(::print)
        }
        // The unmerged tree keeps child nodes apart, so each text is printed once, by the node
        // that owns it.
        rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { println("----"); print(it) }
    }
}
