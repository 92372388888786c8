/*
 * Checks RuntimeRule.apply. It estimates a runtime from a candidate's page count, adjusts the
 * score by how well that fits the evidence runtime, and sorts verified candidates ahead of
 * unverified ones. Candidates that already have a runtime or a form keep their score.
 */
package galvinix.core.discover

import galvinix.core.model.Candidate
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertSame

/** RuntimeRule.apply: page-count runtime estimate against the evidence runtime. */
class RuntimeRuleTest {
    private fun c(s: String, score: Double, pages: Int?, rt: Double? = null, form: String? = null, verified: Boolean = true) =
        Candidate(title = "T", source = s, score = score, reason = "r.", pages = pages, runtimeSec = rt, form = form, verified = verified)

    @Test
    fun `adjusts bare page counts and sorts verified first`() {
        val pack = rulePack("T", 28800.0)
        val list = listOf(
            c("fit", 0.9, 300), c("mid", 0.6, 100), c("far", 0.2, 600),
            c("rt", 0.3, 300, rt = 1.0), c("form", 0.4, 300, form = "summary"), c("unver", 0.95, null, verified = false),
        )
        val r = RuntimeRule.apply(list, pack)
        // At 120 s a page, fit's 300 pages make 10.0 h against 8.0 h and rise to 0.99, while far's
        // 600 pages make 20.0 h and drop to 0.05. mid keeps 0.6, and unver sorts last despite its
        // 0.95.
        assertEquals(listOf("fit99", "mid60", "form40", "rt30", "far5", "unver95"), r.map { it.source + Math.round(it.score * 100) })
        assertEquals("r; 300 pages ≈ 10.0 h, fits 8.0 h", r[0].reason)
        assertEquals("r; 600 pages ≈ 20.0 h, not 8.0 h", r[4].reason)
        // A second pass sees "pages" in the reason and adjusts nothing more.
        assertEquals(r, RuntimeRule.apply(r, pack))
        // A zero evidence runtime leaves the list untouched and returns the same instance.
        assertSame(list, RuntimeRule.apply(list, rulePack("T", 0.0)))
    }
}
