/*
 * One page of a category, with its poem refs, child categories and totals.
 */
package ir.talrifen.divan.data

data class CategoryPage(
    val title: String, val poetNickname: String,
    val total: Int, val page: Int,
    val items: List<PoemRef>, val children: List<Category>, val childrenTotal: Int,
)
