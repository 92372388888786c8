package galvinix.core.model

import kotlinx.serialization.Serializable

/** A ranked search result. */
@Serializable
data class Candidate(
    val title: String,
    val authors: List<String> = emptyList(),
    val url: String? = null,
    val source: String,
    val language: String? = null,
    val year: String? = null,
    val runtimeSec: Double? = null,
    val narrators: List<String> = emptyList(),
    val series: String? = null,
    val sequence: String? = null,
    val sourceId: String? = null,
    val score: Double,
    val reason: String,
    val verified: Boolean = true,
    val description: String? = null,
    val form: String? = null,
    val pages: Int? = null,
    val imageUrl: String? = null,
    val rating: Double? = null,
    val ratingCount: Int? = null,
)
