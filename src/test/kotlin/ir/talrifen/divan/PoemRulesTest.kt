/*
 * Plain JUnit checks, with no Android runner, of Poem.couplets, canEasyRead and canRecite on Poems
 * built by poem(), which fixes every other field.
 */
package ir.talrifen.divan

import ir.talrifen.divan.data.Poem
import ir.talrifen.divan.data.Verse
import ir.talrifen.divan.ui.canEasyRead
import ir.talrifen.divan.ui.canRecite
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the reading, recitation and easy-read jobs rest on. */
class PoemRulesTest {
    private fun poem(verses: List<Verse> = emptyList(), plain: String = "", poet: String = "حافظ", form: String = "غزل") =
        Poem(1, "غزل", 1, poet, 10, "غزلیات", plain, verses, 0, 2, form)

    /**
     * Each couplet lists verse 1 before verse 0, so couplets() must sort within a couplet;
     * couplets(2) builds b1, a1, b2, a2.
     */
    private fun couplets(n: Int) = poem((1..n).flatMap { listOf(Verse(it, 1, "b$it"), Verse(it, 0, "a$it")) })

    @Test
    fun coupletsGroupAndOrderVersesOrFallBackToPlainText() {
        // Verses shuffled in both couplet and position must come back as [[a, b], [c, d]].
        val shuffled = poem(listOf(Verse(2, 0, "c"), Verse(1, 1, "b"), Verse(2, 1, "d"), Verse(1, 0, "a")))
        assertEquals(listOf(listOf("a", "b"), listOf("c", "d")), shuffled.couplets())
        // With no verses the plain text is split into lines, trimmed and stripped of blank lines;
        // a text of only blanks gives no couplets.
        assertEquals(listOf(listOf("یک", "دو")), poem(plain = " یک \n\n دو ").couplets())
        assertTrue(poem(plain = " \n ").couplets().isEmpty())
    }

    @Test
    fun easyReadNeedsMoreThanFiveCouplets() {
        // The boundary: five couplets are refused, six allowed.
        assertFalse(couplets(5).canEasyRead())
        assertTrue(couplets(6).canEasyRead())
    }

    @Test
    fun recitationIsForHafezGhazalsOnly() {
        assertTrue(canRecite(poem()))
        assertFalse(canRecite(poem(poet = "سعدی")))
        assertFalse(canRecite(poem(form = "قطعه")))
    }
}
