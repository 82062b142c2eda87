/*
 * Carries one search result page: poem references, categories, page number, more-pages flag.
 */
package ir.talrifen.divan.data

data class SearchPage(val items: List<PoemRef>, val categories: List<Category>, val page: Int, val hasMore: Boolean)
