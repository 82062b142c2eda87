/*
 * One spin entry, whose display line falls back to the title.
 */
package ir.talrifen.divan.data

data class FalSpin(val id: Int, val title: String, val firstLine: String)
