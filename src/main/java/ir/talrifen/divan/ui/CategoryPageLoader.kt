package ir.talrifen.divan.ui

import ir.talrifen.divan.data.CategoryPage
import ir.talrifen.divan.data.DivanApi

/**
 * Loads one page of a category's poems.
 */
class CategoryPageLoader(private val api: DivanApi, private val catId: Int, private val page: Int) {
    /**
     * Each call fetches again; no result is kept between calls.
     */
    fun load(): CategoryPage = api.categoryPoems(catId, page)
}
