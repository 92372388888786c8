package galvinix.core.discover

import kotlin.math.abs

/**
 * Pick the Audible listing that best matches a local audiobook. Pure.
 *
 * Eligibility is strict: only an Audible hit that [DescriptionMatch] proves is
 * the same title+author can ever be chosen. The ONLY "close call" case is when
 * several such listings exist — then we take the language + runtime-closest one.
 * Two different titles are never merged together, so vastly-more-rated unrelated
 * books can never win by popularity alone.
 */
object RatingMatch {

    /** The local file being matched. */
    data class Book(
        val title: String,
        val authors: List<String>,
        /** BCP-47 ("en"|"pl") or null. Prefer a listing in this language. */
        val language: String? = null,
        /** Parsed file duration in seconds (a reliable edition key). */
        val runtimeSec: Double? = null,
        /**
         * Once the user has confirmed the right listing, its detail URL.
         * Short-circuits the fuzzy match so that listing is always chosen
         * when it is among the eligible hits.
         */
        val confirmedUrl: String? = null,
    )

    /**
     * Returns null when no hit is an Audible listing with a rating count that matches the title
     * and authors; an unmatched confirmed URL falls through to the ranking.
     */
    fun pick(hits: List<Hit>, book: Book): Hit? {
        val eligible = hits.filter {
            // Hits without a rating count are dropped before ranking, so the rating tiebreak only
            // ever compares real counts.
            it.source == "audible" && it.ratingCount != null &&
                DescriptionMatch.sameBook(book.title, book.authors, it.title, it.authors)
        }
        // A user-confirmed edition always wins.
        book.confirmedUrl?.let { url -> eligible.firstOrNull { it.url == url }?.let { return it } }

        // Remaining candidates (different editions/formats of the same book)
        // are ordered by a language preference, then by how closely the
        // listing's runtime matches the file, then by rating count.
        fun langMismatch(h: Hit) =
            if (book.language == null) 1 else if (h.language?.lowercase() == book.language.lowercase()) 0 else 1
        /**
         * A missing runtime on either side sorts as Double.MAX_VALUE, putting such listings after
         * any with a known runtime. Example: a 36000 s file ranks a 36300 s listing (delta 300)
         * ahead of a 39600 s one (delta 3600).
         */
        fun runtimeDelta(h: Hit): Double {
            val mine = book.runtimeSec; val theirs = h.runtimeSec
            return if (mine == null || theirs == null) Double.MAX_VALUE else abs(theirs - mine)
        }
        return eligible
            .sortedWith(
                compareBy<Hit>(::langMismatch)
                    .thenBy(::runtimeDelta)
                    .thenByDescending { it.ratingCount ?: 0 }
            )
            .firstOrNull()
    }
}
