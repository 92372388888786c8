package galvinix.core.discover

import galvinix.core.model.Candidate
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Runtime check by page count: a candidate with pages but no form, runtime or page note
 * is estimated at 30 pages per hour and compared against the evidence runtime. A close
 * match raises its score, a far one lowers it; results are sorted verified first, then by score.
 */
object RuntimeRule {
    fun apply(candidates: List<Candidate>, pack: EvidencePack): List<Candidate> {
        val target = pack.durationSec
        // A zero or negative evidence runtime leaves the list unchanged and unsorted.
        if (target <= 0) return candidates // no runtime signal
        return candidates.map { c ->
            val pages = c.pages
            // Only bare page counts are judged. A reason that already mentions "pages" means this
            // rule ran before, so skipping it avoids a double adjustment.
            if (pages == null || c.form != null || c.runtimeSec != null || "pages" in c.reason) return@map c
            // Example: 300 pages at 30 per hour is 10 h, or 36000 s.
            val estimated = (pages / Hit.PAGES_PER_HOUR) * 3600.0
            // Relative to the target. A 10 h estimate against 8 h gives 2/8 = 0.25, which counts
            // as a fit.
            val diff = abs(estimated - target) / target
            fun h(s: Double) = "%.1f h".format(Locale.ROOT, s / 3600)
            when {
                // Between 0.35 and 0.6 the candidate is left unchanged.
                diff <= 0.35 -> c.copy(
                    score = min(c.score + 0.15, 0.99),
                    reason = "${c.reason.trimEnd('.', ' ')}; $pages pages ≈ ${h(estimated)}, fits ${h(target)}",
                )
                // The floor of 0.05 keeps a far miss ranked, never removed.
                diff >= 0.6 -> c.copy(
                    score = max(c.score - 0.25, 0.05),
                    reason = "${c.reason.trimEnd('.', ' ')}; $pages pages ≈ ${h(estimated)}, not ${h(target)}",
                )
                else -> c
            }
        }.sortedWith(compareByDescending<Candidate> { it.verified }.thenByDescending { it.score })
    }
}
