package ir.talrifen.divan.ui

import ir.talrifen.divan.data.Category

/** Content type of the category at [index]. */
class CategoryListContentTypeAt(
    private val contentType: (Category) -> Any?,
    private val items: List<Category>,
) : (Int) -> Any? {
    /**
     * The index must be within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
