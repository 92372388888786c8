package galvinix.core.parse

/** The result of tokenizing: cleaned core plus extracted signals. */
data class Tokenized(
    val core: String,
    val asin: String? = null,
    val isbn: String? = null,
    val narrators: List<String> = emptyList(),
    val series: String? = null,
    val sequence: String? = null,
    val year: String? = null,
    val removedNoise: List<String> = emptyList(),
)
