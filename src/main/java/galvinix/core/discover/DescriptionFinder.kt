package galvinix.core.discover

import galvinix.core.discover.llm.DescriptionJudge
import java.text.Normalizer

class DescriptionFinder(
    private val http: Http,
    private val sources: List<BookSource>,
    private val detailLimit: Int = 2,
    private val judge: DescriptionJudge? = null,
) {
    /**
     * Every distinct description found for [query], best-fit first,
     * passed through the judge when there is one.
     */
    fun find(
        query: String,
        policy: SearchPolicy,
        language: String? = null,
    ): List<DescriptionHit> {
        // The judge sees the hits already sorted; when there is no judge the sorted list is
        // returned as is.
        val hits = search(query, policy, language).hits
        return judge?.judge(query, hits) ?: hits
    }

    data class Found(
        val hits: List<DescriptionHit>,
        /** Sources we actually got an answer from; > 0 means the question was heard. */
        val answered: Int,
    )

    /**
     * [find] without the judge, plus the number of sources that answered.
     */
    fun search(
        query: String,
        policy: SearchPolicy,
        language: String? = null,
    ): Found {
        val seen = HashSet<String>()
        val out = ArrayList<DescriptionHit>()
        // Fit with the query ranks hits but never filters them out.
        val asked = words(query)
        var answered = 0
        for (source in sources) {
            val listed = try {
                val r = http.get(source.searchUrl(query, language, policy), source.headers())
                // A non-ok reply or a thrown parse skips the source without counting it as
                // answered.
                if (!r.ok) continue
                source.parse(r.body)
            } catch (e: RuntimeException) {
                continue
            }
            // Counted even when the source lists nothing, so an empty result with answered > 0
            // means sources replied but had no description.
            answered++

            // Best-matching hits first, so the detail budget goes to them.
            val ranked = listed.sortedByDescending { named(it.title, it.authors, asked) }

            // A hit without a description costs one more request; at most
            // [detailLimit] of those per source.
            var looked = 0
            for (hit in ranked) {
                val description = hit.description
                    ?: if (looked < detailLimit) {
                        looked++
                        runCatching { source.describe(http, hit) }.getOrNull()
                    } else {
                        null
                    }

                // Hits whose text cleans to null are dropped even when they match the query
                // exactly.
                val text = DescriptionText.clean(description) ?: continue
                // Duplicates are judged by the cleaned text's key across all sources, so the first
                // source in list order keeps the hit.
                if (seen.add(DescriptionText.key(text))) {
                    val belongs = when (named(hit.title, hit.authors, asked)) {
                        // OTHER_BOOK (-1) is not used by the ordering; what counts is the Belongs
                        // ordinal, so the enum's order decides which group comes first.
                        EXACT -> Belongs.SAME
                        OTHER_BOOK -> Belongs.OTHER
                        else -> Belongs.UNSURE
                    }

                    out += DescriptionHit(
                        text = text,
                        title = hit.title,
                        authors = hit.authors,
                        source = hit.source,
                        year = hit.year,
                        language = DescriptionText.language(text, hit.language),
                        pageUrl = hit.url,
                        belongs = belongs,
                    )
                }
            }
        }

        // Order by how the hit belongs to the query, then by language (the
        // policy's, the requested one, English, then any other), then by
        // how well it is named.
        val preferred = listOfNotNull(policy.primaryLanguage, language?.lowercase(), "en").distinct()
        /**
         * A language outside the preferred list, or none, ranks after all preferred ones; e.g.
         * with preferred [de, en], "fr" and null both get 2.
         */
        return Found(
            hits = out.sortedWith(
                compareBy<DescriptionHit> { it.belongs.ordinal }
                    .thenBy { hit ->
                        hit.language?.lowercase()?.let(preferred::indexOf)
                            ?.takeIf { it >= 0}?: preferred.size
                    }
                    .thenByDescending { named(it.title, it.authors, asked) },
            ),
            answered = answered,
        )
    }
}

// Results of [named]: EXACT = title and an author are both in the query,
// OTHER_BOOK = title is in the query but the rest of it names none of the
// authors.
internal const val EXACT = 3
/**
 * Ranks below 0, the score for a title that is not in the query.
 */
internal const val OTHER_BOOK = -1

/**
 * Splitting on any non-letter, non-digit run means "Tolkien's" yields "tolkien" and "s";
 * duplicates collapse into the set.
 */
internal fun words(s: String): Set<String> =
    Normalizer.normalize(s, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "")
        // ł and Ł have no NFD decomposition, so they are mapped by hand.
        .replace('ł', 'l').replace('Ł', 'L').lowercase()
        .split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }.toSet()

/**
 * 0 when the words of [title] are not all in [asked]; [EXACT] when they
 * are and so are all the name words of one of [authors]; [OTHER_BOOK] when
 * the query has words beyond the title but none of them belongs to any
 * author; else 2.
 */
internal fun named(title: String, authors: List<String>, asked: Set<String>): Int {
    val t = words(title)
    // An empty title would otherwise count as contained in every query.
    if (t.isEmpty() || !asked.containsAll(t)) return 0
    // Name words of each author, initials left out.
    val names = authors
        .map { a -> words(a).filter { it.length >= 2 }.toSet() }
        .filter { it.isNotEmpty() }
    // Checked before OTHER_BOOK, so an author fully named in the query wins even when extra words
    // remain.
    if (names.any(asked::containsAll)) return EXACT
    val rest = asked - t
    // With no usable author names there is nothing to contradict, so the result stays 2.
    if (names.isNotEmpty() && rest.isNotEmpty() && names.none { it.any(rest::contains) }) {
        return OTHER_BOOK
    }
    return 2
}
