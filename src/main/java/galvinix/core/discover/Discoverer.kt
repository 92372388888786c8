package galvinix.core.discover

import galvinix.core.discover.llm.Analysis
import galvinix.core.discover.llm.Analyst
import galvinix.core.discover.llm.GuessCheck
import galvinix.core.discover.llm.Llm
import galvinix.core.discover.llm.LlmUnavailable
import galvinix.core.discover.llm.Ranker
import galvinix.core.model.BookResult
import galvinix.core.model.Candidate
import galvinix.core.model.Discovery

/**
 * Asks a model where to look, searches, asks again to decide, then follows
 * the chosen candidates' own pages for pages, year, series and position.
 * Every step that falls short lands in [Discovery.notes]. With no model the
 * run still succeeds: queries default to the offline guesses, heuristic
 * ranking.
 */
class Discoverer(
    private val http: Http,
    private val llm: Llm?,
    private val sources: List<BookSource>,
    private val maxHits: Int = 60,
    private val maxQueries: Int = 4,
    private val policy: SearchPolicy = Regions.DEFAULT,
) {
    fun discover(pack: EvidencePack): Discovery {
        val notes = mutableListOf<String>()
        var cost = 0.0
        var model: String? = null

        // Phase 1: the analyst proposes queries and guesses.
        val analysis: Analysis =
            if (llm == null) {
                notes += "no model configured: queries from the offline guesses, heuristic ranking"
                Analysis(language = pack.language, queries = defaultQueries(pack))
            } else {
                try {
                    val (system, user) = Analyst.prompt(pack, policy)
                    val resp = llm.complete(system, user, maxTokens = 400)
                    cost += resp.costUsd ?: 0.0
                    model = resp.model
                    val parsed = Analyst.parse(resp.content)
                    // An analysis that parses but proposes no queries falls back to the offline
                    // guesses, so the search always has something to run.
                    if (parsed.queries.isEmpty()) {
                        parsed.copy(queries = defaultQueries(pack))
                    } else {
                        parsed
                    }
                } catch (e: LlmUnavailable) {
                    notes += "analyst unavailable: ${e.message?.take(200)}"
                    Analysis(language = pack.language, queries = defaultQueries(pack))
                }
            }
        analysis.hint?.let { notes += "analyst: $it" }
        val language = analysis.language ?: pack.language
        // Queries are trimmed, blanks dropped and duplicates removed before the maxQueries cap, so
        // the cap counts distinct usable queries.
        val queries = analysis.queries.map { it.trim() }.filter { it.isNotEmpty() }.distinct().take(maxQueries)

        // Phase 2: search every selected source with those queries.
        val hits = search(queries, language, notes)

        // Phase 3: decide among the hits.
        val ranked: List<Candidate> =
            when {
                // With no model and no hits there is nothing to rank; with a model the ranker is
                // still asked even when hits are empty.
                hits.isEmpty() && llm == null -> emptyList()
                llm == null -> Heuristic.rank(pack, hits)
                else ->
                    try {
                        val (system, user) = Ranker.prompt(pack, hits, analysis)
                        val resp = llm.complete(system, user, maxTokens = 900)
                        cost += resp.costUsd ?: 0.0
                        model = resp.model
                        Ranker.parse(resp.content, hits)
                    } catch (e: LlmUnavailable) {
                        notes += "ranker unavailable: ${e.message?.take(200)}; heuristic ranking instead"
                        Heuristic.rank(pack, hits)
                    }
            }
        // Only reported when a model was used, since heuristic ranking of a non-empty list is not
        // expected to come back empty here.
        if (ranked.isEmpty() && hits.isNotEmpty() && llm != null) {
            notes += "ranker returned no usable ranking for ${hits.size} hits"
        }
        val enriched = enrich(ranked, hits, notes)
        // Runtime and derivative rules run after enrichment so they see the filled-in pages and
        // series.
        val runtimeRanked = RuntimeRule.apply(enriched, pack)
        val finalCandidates = DerivativeRule.apply(runtimeRanked, pack, hits)
        return Discovery(
            id = pack.id,
            language = language,
            queries = queries,
            candidates = finalCandidates,
            notes = notes,
            model = model,
            costUsd = if (llm == null) null else cost,
        )
    }

    /**
     * Checks a guessed title and author against the online sources with a
     * single targeted query. Only a hit that agrees on both title and author,
     * by [GuessCheck], counts as verified. With no agreeing hit the hits are
     * offered with a capped score, not enriched. A guess without an author
     * falls back to a full discovery.
     */
    fun verify(result: BookResult, pack: EvidencePack): Discovery {
        val title = result.fields.title
            ?: return Discovery(result.id, notes = listOf("nothing to verify: no title"))
        val author = result.fields.authors.firstOrNull()
        if (author == null) {
            // A title alone is not an identity: run a full discovery and offer its hits.
            val offered = discover(pack)
            return offered.copy(
                notes = listOf(
                    "the guess names no author: nothing to verify, the hits are offered",
                ) + offered.notes,
            )
        }
        val query = listOf(title, author).joinToString(" ")
        val notes = mutableListOf<String>()
        // The pack's language takes precedence; an empty language on the result counts as none.
        val language = pack.language ?: result.language.takeIf { it.isNotEmpty() }
        val hits = search(listOf(query), language, notes)

        // hits that agree on both title and author
        val exact = hits.filter {
            // Authors are joined with " and " so GuessCheck compares one string against the
            // guessed author list.
            GuessCheck.sameTitle(it.title, title)
                && GuessCheck.sameAuthor(it.authors.joinToString(" and "), result.fields.authors)
        }
        if (exact.isNotEmpty()) {
            // The first agreeing hit follows the interleaved order, so it comes from the earliest
            // source that agreed.
            val best = exact.first()
            notes.add(
                0,
                "verified online by ${exact.map { it.source }.distinct().joinToString(", ")}: " +
                    "\"${best.title}\" by ${best.authors.joinToString(", ")}" +
                    (best.url?.let { " $it" } ?: ""),
            )
            // A verified guess returns no candidates; the verified title and authors are the
            // guessed ones, not the hit's spelling.
            return Discovery(result.id, language, queries = listOf(query), candidates = emptyList(), notes = notes, verifiedTitle = title, verifiedAuthors = result.fields.authors)
        }
        if (hits.isEmpty()) {
            notes.add(0, "online lookup found nothing for \"$query\"")
            return Discovery(result.id, language, queries = listOf(query), candidates = emptyList(), notes = notes)
        }
        // hits but none agreeing: say so, and offer them with a capped
        // score, without enriching them
        notes.add(
            0,
            "no online source agrees with \"$title\" by ${result.fields.authors.joinToString(", ")} " +
                "(${hits.size} hits checked)",
        )
        return Discovery(
            result.id, language, queries = listOf(query), notes = notes,
            candidates = Heuristic.rank(pack, hits).map { it.copy(score = minOf(it.score, 0.5)) }.take(5),
        )
    }

    /**
     * Follow up to [MAX_ENRICH] candidates' own pages to fill in pages, year,
     * series and sequence from the source.
     */
    private fun enrich(candidates: List<Candidate>, hits: List<Hit>, notes: MutableList<String>): List<Candidate> {
        val hitByUrl = hits.filter { it.url != null }.associateBy { it.url!! }
        val sourcesByName = sources.associateBy { it.name }
        var followed = 0
        var enriched = 0
        val out = candidates.map { cand ->
            // only candidates with a page and no runtime or page count yet
            if (followed >= MAX_ENRICH || cand.runtimeSec != null || cand.pages != null || cand.url == null) {
                return@map cand
            }
            // Enrichment needs the original hit, matched by exact URL, because the source's
            // details call takes a Hit, not a Candidate.
            val hit = hitByUrl[cand.url] ?: return@map cand
            val source = sourcesByName[cand.source]?.takeIf { it.canEnrich } ?: return@map cand
            followed++
            val details = runCatching { source.details(http, hit) }.getOrNull() ?: return@map cand
            enriched++
            cand.copy(
                pages = details.pages ?: cand.pages,
                year = cand.year ?: details.year,
                series = cand.series ?: details.series,
                sequence = cand.sequence ?: details.sequence,
            )
        }
        if (enriched > 0) {
            notes += "enriched $enriched candidate(s) from their own pages (pages/year/series)"
        }
        return out
    }

    /** No-model queries: the offline title, the title with an author, the album. */
    private fun defaultQueries(pack: EvidencePack): List<String> {
        val title = pack.offlineTitle ?: pack.folder
        val out = mutableListOf(title)
        pack.offlineAuthors.firstOrNull()?.let { out += "$title $it" }
        // The album tag is added only when it differs from the title already queried.
        pack.tags["album"]?.takeIf { it != title }?.let { out += it }
        return out.distinct()
    }

    /**
     * The sources that apply to this identity: those without regions or
     * languages always; regional ones only when the book's language is among
     * theirs, or, with no language, when they cover the policy's own region
     * or are among its configured local sources.
     */
    private fun sourcesFor(language: String?): List<BookSource> =
        sources.filter { src ->
            src.regions.isEmpty() && src.languages.isEmpty() ||
                if (language != null) {
                    // With a known language, a regional source applies only if it lists that
                    // language; its regions are then ignored.
                    language in src.languages
                } else {
                    policy.region in src.regions || src.name in policy.localSources
                }
        }

    /** Per-source search for the model; hits interleave across sources. */
    private fun search(queries: List<String>, language: String?, notes: MutableList<String>): List<Hit> {
        val fetched = HashSet<String>()
        val perSourceHits = mutableMapOf<String, MutableList<Hit>>()
        val failures = mutableMapOf<String, String>()
        val seen = HashSet<String>()
        for (source in sourcesFor(language)) {
            for (query in queries) {
                // Once a source has failed on one query, its remaining queries are skipped; the
                // failure note keeps only the last reason recorded for that source.
                if (source.name in failures) {
                    break // a source that failed is unreachable for the other queries too
                }
                val url = source.searchUrl(query, language, policy)
                // Two queries can map to the same search URL for a source (for example after
                // normalisation), and the page is fetched once.
                if (!fetched.add(url)) {
                    continue // this URL was already fetched
                }
                try {
                    val resp = http.get(url, source.headers())
                    // Rate limiting and server errors, like any other non-ok status, mark the
                    // source unavailable for the rest of this search rather than failing the run.
                    if (resp.status == 429 || resp.status >= 500) {
                        throw SourceUnavailable(source.name, "HTTP ${resp.status}")
                    }
                    if (!resp.ok) {
                        throw SourceUnavailable(source.name, "HTTP ${resp.status}")
                    }
                    val target = perSourceHits.getOrPut(source.name) { mutableListOf() }
                    val parsed = source.parse(resp.body)
                    for (hit in parsed) {
                        // Hits are deduplicated across all sources and queries by lowercased URL,
                        // or by title plus authors when there is no URL; the first source to
                        // return a hit keeps it, so source order decides ownership.
                        val id = (hit.url ?: hit.title + "|" + hit.authors.joinToString()).lowercase()
                        if (seen.add(id)) {
                            target += hit
                        }
                    }
                } catch (e: SourceUnavailable) {
                    failures[source.name] = e.message ?: "unavailable"
                } catch (e: Exception) {
                    // Any other exception, typically from parsing the body, is recorded per source
                    // so one broken source cannot abort the whole search.
                    failures[source.name] = "parse failed: ${e.message?.take(120) ?: e.javaClass.simpleName}"
                }
            }
        }
        for ((name, hits) in perSourceHits) {
            // The count is of deduplicated hits before the per-source cap; the suffix says only
            // the first MAX_HITS_PER_SOURCE of them reach ranking.
            notes += "$name: ${hits.size} hits" + if (hits.size > MAX_HITS_PER_SOURCE) " (first $MAX_HITS_PER_SOURCE ranked)" else ""
        }
        for ((name, why) in failures) {
            notes += "$name: unavailable ($why)"
        }
        // Interleave round-robin so one source cannot crowd the others
        // out of the truncation. Each source keeps its own order.
        val interleaved = perSourceHits.values
            .map { it.take(MAX_HITS_PER_SOURCE) }
            .let { byPriority ->
                buildList {
                    // Round-robin over the capped per-source lists: with sources A (12 hits) and B
                    // (3 hits) the order is A0 B0 A1 B1 A2 B2 A3 A4 …, so B's three hits all fall
                    // within the first six even when maxHits cuts A short.
                    for (i in 0 until MAX_HITS_PER_SOURCE) {
                        for (source in byPriority) {
                            source.getOrNull(i)?.let { add(it) }
                        }
                    }
                }
            }
        return interleaved.take(maxHits)
    }

    companion object {
        const val MAX_HITS_PER_SOURCE = 12
        const val MAX_ENRICH = 6
    }
}
