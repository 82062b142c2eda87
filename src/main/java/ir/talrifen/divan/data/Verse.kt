/*
 * Holds one verse's text, tagged with a couplet index and position.
 */
package ir.talrifen.divan.data

data class Verse(val coupletIndex: Int, val position: Int, val text: String)
