package ir.talrifen.divan.ui

import ir.talrifen.divan.data.PoemRef

/** Default content type for poem rows: always null. */
object PoemListDefaultContentType : (PoemRef) -> Any? {
    /**
     * Returning null for every row puts all poem rows into one reuse pool.
     */
    override fun invoke(item: PoemRef): Any? = null
}
