/*
 * Scores each search hit against an evidence pack and returns candidates sorted by descending
 * score. A hit must share at least one title word to be kept. Runtime then adds or subtracts
 * points, from the exact value or else a pages-based estimate, unless a form is detected. Author
 * and language adjustments follow, and each step appends a reason.
 */
package galvinix.core.discover

import galvinix.core.discover.llm.GuessCheck
import galvinix.core.model.Candidate
import galvinix.core.model.Forms
import java.util.Locale
import kotlin.math.abs

/** Ranks hits by title overlap plus runtime proximity, with author and
 *  language adjustments. */
object Heuristic {

    fun rank(pack: EvidencePack, hits: List<Hit>): List<Candidate> {
        val want = pack.offlineTitle ?: pack.folder
        val wantWords = words(want)
        val form = Forms.detect(listOf(pack.folder) + pack.fileNames + pack.tags.values + pack.flags)

        return hits.mapNotNull { h ->
            val hw = words(h.title)
            // Overlap is the share of wanted words found in the hit title, e.g. 2 of 4 gives 0.5.
            // An empty wanted set yields 0, which drops every hit.
            val overlap = if (wantWords.isEmpty()) 0.0 else
                wantWords.count { it in hw }.toDouble() / wantWords.size
            if (overlap == 0.0) return@mapNotNull null
            // A partial overlap tops out at 0.25, so the 0.55 test below is true only for a
            // same-title start.
            var score = if (GuessCheck.sameTitle(h.title, want)) 0.55 else 0.25 * overlap
            val reasons = mutableListOf(if (score >= 0.55) "title matches" else "title overlaps")
            val rt = h.runtimeSec
            val estimated = h.estimatedRuntimeSec

            // A detected form skips both runtime checks.
            if (form != null) {
                reasons += "this copy is a $form of the book"
            } else if (rt != null && pack.durationSec > 0) {
                // The difference is relative: 36000 s against 35000 s gives about 0.029, within
                // 3%, so +0.35.
                val diff = abs(rt - pack.durationSec) / pack.durationSec
                score += if (diff <= 0.03) 0.35.also { reasons += "runtime ${hours(rt)} vs ${hours(pack.durationSec)}" }
                         else (-0.15).also { reasons += "runtime ${hours(rt)} differs from ${hours(pack.durationSec)}" }
            } else if (estimated != null && pack.durationSec > 0) {
                // A rough pages-based estimate: reward a fit and penalise a
                // clear mismatch (e.g. an abridged edition at half the runtime).
                val diff = abs(estimated - pack.durationSec) / pack.durationSec
                score += if (diff <= 0.35) 0.20.also { reasons += "${h.pages} pages ≈ ${hours(estimated)}, fits ${hours(pack.durationSec)}" }
                         else (-0.10).also { reasons += "${h.pages} pages ≈ ${hours(estimated)}, not ${hours(pack.durationSec)}" }
            }
            if (pack.offlineAuthors.isNotEmpty() &&
                GuessCheck.sameAuthor(h.authors.joinToString(" and "), pack.offlineAuthors)
            ) {
                score += 0.20
                reasons += "author matches"
            }
            if (pack.language != null && h.language != null && h.language != pack.language) {
                score -= 0.10
                reasons += "language ${h.language}"
            }
            // Clamping keeps heavily penalised hits at 0.05 and caps any hit at 0.95.
            h.toCandidate(score.coerceIn(0.05, 0.95), reasons.joinToString("; "), form = form)
        }.sortedByDescending { it.score }
    }

    /**
     * Punctuation becomes spaces and tokens of two letters or fewer are dropped, so "A Tale of
     * Two" gives {"tale", "two"}.
     */
    private fun words(s: String): Set<String> =
        s.lowercase().replace(Regex("[^\\p{L}\\p{N}\\s]"), " ")
            .split(Regex("\\s+")).filter { it.length > 2 }.toSet()

    /**
     * Locale.ROOT keeps a dot as decimal separator; 5400 s prints "1.5 h".
     */
    private fun hours(sec: Double): String = "%.1f h".format(Locale.ROOT, sec / 3600)
}
