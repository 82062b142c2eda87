/*
 * Pairs the drawn fal poem with its accompanying spin entries.
 */
package ir.talrifen.divan.data

data class FalDraw(val poem: Poem, val spin: List<FalSpin>)
