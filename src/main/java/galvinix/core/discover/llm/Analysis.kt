/*
 * Parsed language-model reply; each field defaults to null or empty when absent.
 */
package galvinix.core.discover.llm

data class Analysis(
    val language: String? = null,
    val confidence: Double? = null,
    val queries: List<String> = emptyList(),
    val hint: String? = null,
    val titleGuess: String? = null,
    val authorGuess: String? = null,
)
