package ir.talrifen.divan.ui

import ir.talrifen.divan.data.PoemRef

/** Lazy list item key for the poem at [index]. */
class PoemListKeyAt(
    private val key: (PoemRef) -> Any,
    private val items: List<PoemRef>,
) : (Int) -> Any {
    /**
     * The index must be within items. The key function must give each poem a distinct key.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
