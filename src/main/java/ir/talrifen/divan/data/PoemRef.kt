/*
 * Immutable reference to one poem, with excerpt, section and optional category title.
 */
package ir.talrifen.divan.data

data class PoemRef(
    val id: Int,
    val title: String,
    val excerpt: String,
    val sectionTitle: String,
    val sectionId: Int,
    val categoryTitle: String = ""
)
