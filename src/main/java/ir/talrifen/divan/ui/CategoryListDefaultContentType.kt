package ir.talrifen.divan.ui

import ir.talrifen.divan.data.Category

/** Default content type for category rows: always null. */
object CategoryListDefaultContentType : (Category) -> Any? {
    /**
     * Returning null for every row puts all category rows into one reuse pool.
     */
    override fun invoke(item: Category): Any? = null
}
