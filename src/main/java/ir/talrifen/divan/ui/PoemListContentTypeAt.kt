package ir.talrifen.divan.ui

import ir.talrifen.divan.data.PoemRef

/** Content type of the poem at [index]. */
class PoemListContentTypeAt(
    private val contentType: (PoemRef) -> Any?,
    private val items: List<PoemRef>,
) : (Int) -> Any? {
    /**
     * The index must be within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
