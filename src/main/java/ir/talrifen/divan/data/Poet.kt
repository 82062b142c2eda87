/*
 * Immutable record of a poet's names, description, and poem and category counts.
 */
package ir.talrifen.divan.data

data class Poet(
    val id: Int,
    val name: String,
    val nickname: String,
    val description: String,
    val poemCount: Int,
    val categoryCount: Int
)
