/*
 * Holds one recording's URL with its reciter and license text.
 */
package ir.talrifen.divan.data

data class AudioClip(val url: String, val reciter: String, val license: String)
