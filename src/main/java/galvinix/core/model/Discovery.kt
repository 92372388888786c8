/*
 * Serializable record of one discovery run, holding its queries, candidates, notes, model and
 * cost, plus an optional verified title and authors.
 */
package galvinix.core.model

import kotlinx.serialization.Serializable

/**
 * One discovery run and its candidates.
 */
@Serializable
data class Discovery(
    val id: String,
    val language: String? = null,
    val queries: List<String> = emptyList(),
    val candidates: List<Candidate> = emptyList(),
    val notes: List<String> = emptyList(),
    val model: String? = null,
    val costUsd: Double? = null,
    val verifiedTitle: String? = null,
    val verifiedAuthors: List<String> = emptyList(),
) {
    /**
     * True only when verifiedTitle is set, so authors without a title still count as unverified.
     */
    val verified: Boolean get() = verifiedTitle != null

    companion object
}
