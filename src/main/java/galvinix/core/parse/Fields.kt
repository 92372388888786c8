package galvinix.core.parse

import kotlinx.serialization.Serializable

/**
 * One book's metadata, as one source reads it or as the resolver settles it. Every field is
 * optional, so a source fills only what it knows. The order is part of the contract: the
 * resolver builds it positionally.
 */
@Serializable
data class Fields(
    val title: String? = null,
    val subtitle: String? = null,
    val authors: List<String> = emptyList(),
    val narrators: List<String> = emptyList(),
    val series: String? = null,
    val sequence: String? = null,
    val year: String? = null,
    val asin: String? = null,
    val isbn: String? = null,
    val language: String? = null,
    val publisher: String? = null,
    val description: String? = null,
) {
    /** True when no field carries a value. */
    fun isEmpty(): Boolean = this == Fields()
}
