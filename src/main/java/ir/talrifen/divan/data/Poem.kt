package ir.talrifen.divan.data

data class Poem(
    val id: Int,
    val title: String,
    val poetId: Int,
    val poetNickname: String,
    val categoryId: Int,
    val categoryTitle: String,
    val plainText: String,
    val verses: List<Verse>,
    val prevId: Int,
    val nextId: Int,
    val formLabel: String = "",
    val firstLine: String = "",
    val audio: AudioClip? = null
) {
    /**
     * Couplets as rows of lines for the reading display.
     * - With verses: grouped by couplet index (ascending), each row ordered by position.
     * - Plain text only: a single row holding all non-empty trimmed lines.
     */
    fun couplets(): List<List<String>> {
        if (verses.isEmpty()) {
            val lines = plainText.lines()
                .map { it.trim() }
                .filter(String::isNotEmpty)
            // No readable lines gives no rows rather than one empty row.
            return if (lines.isEmpty()) emptyList() else listOf(lines)
        }
        // Sorting by couplet index keeps display order stable whatever order the verses arrive in.
        return verses.groupBy { it.coupletIndex }
            .toSortedMap()
            .values
            .map { couplet -> couplet.sortedBy { it.position }.map { it.text } }
    }
}
