package galvinix.core.discover

import galvinix.core.discover.llm.GuessCheck
import galvinix.core.model.Candidate
import galvinix.core.model.Forms
import kotlin.math.abs

/**
 * Recognises **derivatives** of a work: summaries, study guides, workbooks, companions to
 * a book. A folder like `Becoming - Study Guide` is not the book "Becoming": the shelf
 * holds a summary of it, and the ranking must say so.
 *
 * Provider-free and deterministic: the decision rests only on titles, the evidence pack
 * and the search hits.
 */
object DerivativeRule {

    private const val DEMOTED = 0.2

    // Titles that advertise a derivative: "Summary of X", "X (Study Guide)", "Summary: X".
    private val DERIVATIVE = listOf(
        Regex("""(?i)^(summary|summaries|summary of|summary and analysis|summary & analysis|analysis of|key takeaways|key insights|study guide|workbook|cliffs?notes|sparknotes|streszczenie|zusammenfassung|resumen)\b"""),
        Regex("""(?i)[:(\[\-–]\s*(summary|summary & analysis|summary and analysis|study guide|key takeaways|streszczenie)\b"""),
        Regex("""(?i)\b(summary|streszczenie)\s*[&:)\]]"""),
        Regex("""(?i)\bby\s+(instaread|blinkist|readtrepreneur|summareads|quickread|top tier summaries)\b""")
    )

    fun isDerivativeTitle(title: String): Boolean = DERIVATIVE.any { it.containsMatchIn(title) }

    /**
     * Demotes derivative candidates and carries the on-disk form over to the original.
     *
     * `hits` are the raw search hits: when the form of the copy on disk is known, originals
     * missing from the candidates are recovered from them.
     */
    fun apply(
        candidates: List<Candidate>,
        pack: EvidencePack,
        hits: List<Hit> = emptyList(),
    ): List<Candidate> {
        val derivatives = candidates.filter { isDerivativeTitle(it.title) }
        // The form of the copy on disk, detected from every witness: folder name, shelf
        // ancestors, file names, tags and flags.
        val onDiskForm = Forms.detect(
            listOf(pack.folder) + pack.ancestors + pack.fileNames + pack.tags.values + pack.flags
        )
        // The fallback chain only reaches the first candidate when derivatives exist, so a plain
        // list with no detected form never gains a form here.
        val form = onDiskForm
            ?: candidates.firstOrNull { it.form != null }?.form
            ?: if (derivatives.isEmpty()) null
               else if (isDerivativeOf(candidates.first())) "summary" else null
        if (form == null && derivatives.isEmpty()) return candidates

        // The offline title is preferred over the raw folder name when present.
        val want = pack.offlineTitle ?: pack.folder

        // With no derivatives the floor is 0.0, so recovered originals enter with score 0.0 and
        // promotion leaves scores unchanged.
        val floor = derivatives.maxOfOrNull { d -> d.score } ?: 0.0
        val shortForm = form == "summary" || form == "abridged" || form == "excerpt"

        // Originals the candidates lack, taken from the hits; a hit as long as the short
        // copy on disk is that copy, not the original.
        val recovered = if (form == null) emptyList() else {
            // Candidates without a URL are left out of this set, so a hit is skipped only when its
            // URL matches a candidate's.
            val known = candidates.mapNotNull { it.url }.toSet()
            hits
                .filter { h ->
                    h.url != null &&
                        h.url !in known &&
                        !isDerivativeTitle(h.title) &&
                        coversTitle(h.title, want) &&
                        !sameLength(h.runtimeSec, pack, shortForm)
                }
                .map { it.toCandidate(floor,
                    "the original work this $form derives from (recovered from the search hits)", form = form) }
        }
        val pool = candidates + recovered

        // How often each author name (case-insensitive) appears across the pool.
        val support = pool
            .flatMap { it.authors }
            .groupingBy { it.lowercase() }
            .eachCount()

        // A candidate both derivative-titled and covering the title lands in the first branch, so
        // demotion wins over promotion; the order of the when branches matters.
        return pool.map { c ->
            when {
                // Derivatives, and candidates as long as a short copy on disk, are demoted.
                isDerivativeTitle(c.title) || sameLength(c.runtimeSec, pack, shortForm) ->
                    c.copy(
                        score = c.score.coerceAtMost(DEMOTED),
                        reason = "${c.reason.trimEnd('.', ' ')}; a ${form ?: "summary"} product, not the book",
                        form = null,
                    )
                form != null && coversTitle(c.title, want) -> {
                    // The original of the copy on disk takes on the copy's form and at least
                    // the best derivative's score.
                    c.copy(
                        score = maxOf(c.score, floor),
                        reason = if (c.reason.lowercase().contains(form)) c.reason
                                 else "${c.reason.trimEnd('.', ' ')}; the copy on disk is a $form of this book",
                        form = form,
                    )
                }
                else -> c
            }
        }.sortedWith(
            // Verified first, then score, author support, exact title match, and the
            // longer runtime among otherwise equal candidates.
            compareByDescending<Candidate> { it.verified }
                .thenByDescending { it.score }
                .thenByDescending { authorSupport(support, it) }
                .thenByDescending { if (words(it.title) == words(want)) 1 else 0 }
                .thenByDescending { it.runtimeSec ?: 0.0 }
        )
    }

    private fun isDerivativeOf(c: Candidate): Boolean = isDerivativeTitle(c.title)

    /**
     * Whether a reported runtime lies within 10% of the short copy on disk, i.e. it is the
     * length of that copy rather than of the original.
     */
    private fun sameLength(runtimeSec: Double?, pack: EvidencePack, shortForm: Boolean): Boolean {
        runtimeSec ?: return false
        // Example: a copy on disk of 1800 s matches runtimes from 1620 s to 1980 s; a zero
        // duration never matches, which also avoids dividing by zero.
        return shortForm && pack.durationSec > 0.0 &&
            abs(runtimeSec - pack.durationSec) / pack.durationSec <= 0.1
    }

    /** The candidate is THIS book, not a work merely adjacent to it. */
    private fun coversTitle(candidate: String, want: String): Boolean {
        if (GuessCheck.sameTitle(candidate, want)) return true
        val w = words(want)
        // An empty word set from the wanted title would make containsAll trivially true, so it is
        // rejected here.
        return w.isNotEmpty() && words(candidate).containsAll(w)
    }

    private fun words(s: String): Set<String> =
        GuessCheck.stripDiacritics(s.lowercase())
            .replace(Regex("[^\\p{L}\\p{N}\\s]"), " ")
            .split(Regex("\\s+"))
            .filter { it.length > 1 }
            .toSet()

    /**
     * The highest support among this candidate's own authors; support is not summed
     * across the byline.
     */
    private fun authorSupport(support: Map<String, Int>, c: Candidate): Int =
        c.authors.maxOfOrNull { support[it.lowercase()] ?: 0 } ?: 0
}
