/*
 * Checks DerivativeRule.apply on hand-built candidates and hits. A summary-like copy is demoted,
 * and the full book it comes from is found among the candidates or hits, raised, and tagged with
 * the form of the copy on disk.
 */
package galvinix.core.discover

import galvinix.core.model.Candidate
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertSame

/** DerivativeRule.apply: summaries demoted, the original recovered and given the copy's form. */
class DerivativeRuleTest {
    /**
     * Every candidate has source "s" and reason "r", so the asserted reasons show exactly the text
     * apply appends after "; ".
     */
    private fun c(t: String, url: String, score: Double, rt: Double) =
        Candidate(title = t, url = url, source = "s", score = score, reason = "r", runtimeSec = rt)

    @Test
    fun `demotes a summary and lifts the original it derives from`() {
        val pack = rulePack("x", 1800.0, "Becoming")
        // u1 runs 1790 s against the 1800 s on disk and is titled as a summary; u2 is the
        // full-length book at a lower score.
        val cands = listOf(c("Summary of Becoming", "u1", 0.8, 1790.0), c("Becoming", "u2", 0.4, 68000.0))
        val hits = listOf(
            Hit("h", "Becoming: A Memoir", url = "u3", runtimeSec = 70000.0),
            Hit("h", "Becoming", url = "u1"), Hit("h", "Becoming", url = "u4", runtimeSec = 1800.0),
            Hit("h", "Becoming (Study Guide)", url = "u5"), Hit("h", "Dune", url = "u6"),
        )
        val r = DerivativeRule.apply(cands, pack, hits)
        // u2 and the hit u3 rise to 0.8, the score u1 had. u1 falls to 0.2 and sorts last. Of the
        // five hits, only u3 is added.
        assertEquals(listOf("u2", "u3", "u1"), r.map { it.url })
        assertEquals(listOf(0.8, 0.8, 0.2), r.map { it.score })
        assertEquals(listOf("summary", "summary", null), r.map { it.form })
        assertEquals("r; the copy on disk is a summary of this book", r[0].reason)
        assertEquals("r; a summary product, not the book", r[2].reason)
    }

    @Test
    fun `a short form on disk demotes a same-length copy`() {
        // Here the form comes from the ancestor folder "Abridged", not from the title. u1's 20500
        // s sits near the 20000 s on disk, while u2 runs 75000 s.
        val pack = rulePack("Dune", 20000.0, ancestors = listOf("Abridged"))
        val r = DerivativeRule.apply(listOf(c("Dune", "u1", 0.9, 20500.0), c("Dune", "u2", 0.5, 75000.0)), pack)
        assertEquals(listOf("u2" to "abridged", "u1" to null), r.map { it.url to it.form })
        assertEquals("r; a abridged product, not the book", r[1].reason)
        assertEquals(0.2, r[1].score)
        val plain = listOf(c("Dune", "u1", 0.9, 20500.0))
        // With no form on disk and no summary title, apply returns the very same list instance.
        assertSame(plain, DerivativeRule.apply(plain, rulePack("Dune", 20000.0)))
    }
}
