package ir.talrifen.divan.ui

import ir.talrifen.divan.data.Category

/** Lazy list item key derived from the category at [index]. */
class CategoryListKeyAt(
    private val key: (Category) -> Any,
    private val items: List<Category>,
) : (Int) -> Any {
    /**
     * The index must be within items. The key function must give each category a distinct key.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
