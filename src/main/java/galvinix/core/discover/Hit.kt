/*
 * Holds one catalog search result in a single serializable shape, whatever source produced it, and
 * turns it into a scored Candidate. Most fields are nullable or default to empty lists, so a
 * source fills only what it knows. A runtime can also be estimated from the page count.
 */
package galvinix.core.discover

import galvinix.core.model.Candidate
import kotlinx.serialization.Serializable

/** A normalized catalog hit from any source. */
@Serializable
data class Hit(
    val source: String,
    val title: String,
    val authors: List<String> = emptyList(),
    val narrators: List<String> = emptyList(),
    val subtitle: String? = null,
    val series: String? = null,
    val sequence: String? = null,
    val year: String? = null,
    val language: String? = null,
    val runtimeSec: Double? = null,
    val url: String? = null,
    val sourceId: String? = null,
    val isbn: String? = null,
    val publisher: String? = null,
    val description: String? = null,
    val pages: Int? = null,
    val imageUrl: String? = null,
    val rating: Double? = null,
    val ratingCount: Int? = null,
) {
    /**
     * Converts pages to hours at PAGES_PER_HOUR, then to seconds. For example, 300 pages gives 300
     * / 30 = 10 hours, which is 36000.0 seconds. Null pages, zero pages or negative pages give
     * null.
     */
    val estimatedRuntimeSec: Double?
        get() = pages?.let { if (it > 0) it / PAGES_PER_HOUR * 3600.0 else null }

    /**
     * The candidate's sourceId falls back to isbn when sourceId is null. Only the real runtimeSec
     * is copied, not the page-based estimate.
     */
    fun toCandidate(score: Double, reason: String, verified: Boolean = true, form: String? = null): Candidate = Candidate(
        title = title,
        authors = authors,
        url = url,
        source = source,
        language = language,
        year = year,
        runtimeSec = runtimeSec,
        narrators = narrators,
        series = series,
        sequence = sequence,
        sourceId = sourceId ?: isbn,
        score = score,
        reason = reason,
        verified = verified,
        description = description,
        form = form,
        pages = pages,
        imageUrl = imageUrl,
        rating = rating,
        ratingCount = ratingCount,
    )

    companion object {
        // This is the only rate used by estimatedRuntimeSec, so changing it changes every
        // page-based estimate.
        const val PAGES_PER_HOUR = 30.0
    }
}
