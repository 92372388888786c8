/*
 * Checks Heuristic.rank against bare evidence packs and defines rulePack, the pack builder the
 * other rule tests share. rulePack fills only the folder, runtime, title, authors, language and
 * ancestors. rank returns candidates sorted by score, each with a reason string naming the factors
 * it weighed.
 */
package galvinix.core.discover

import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** A bare evidence pack for the discovery-rule tests. */
internal fun rulePack(folder: String, sec: Double, title: String? = null, authors: List<String> = emptyList(),
                      lang: String? = null, ancestors: List<String> = emptyList()) = EvidencePack(
    "id", folder, ancestors, emptyList(), emptyList(), 1, sec, emptyList(), emptyMap(), lang, title, authors, null, emptyList(),
)

/** Heuristic.rank: title overlap, runtime or page fit, author and language, form on disk. */
class HeuristicTest {
    @Test
    fun `scores title, runtime, pages, author and language`() {
        val pack = rulePack("x", 36000.0, "Dune", listOf("Frank Herbert"), "en")
        val hits = listOf(
            Hit("a", "Dune", listOf("Frank Herbert"), runtimeSec = 35500.0),
            Hit("b", "Dune Messiah", runtimeSec = 20000.0, language = "de"),
            Hit("c", "Foundation", runtimeSec = 36000.0),
            Hit("d", "Dune", pages = 300),
            Hit("e", "Dune", pages = 100),
        )
        val r = Heuristic.rank(pack, hits)
        // Foundation fits the runtime exactly but shares no title word, so it is dropped. Pages
        // convert at 120 s each: 300 pages make 10.0 h, which fits and gives 0.75, while 100 pages
        // make 3.3 h and give 0.45.
        assertEquals(listOf("a95", "d75", "e45", "b5"), r.map { it.source + Math.round(it.score * 100) })
        assertEquals("title matches; runtime 9.9 h vs 10.0 h; author matches", r[0].reason)
        assertEquals("title overlaps; runtime 5.6 h differs from 10.0 h; language de", r[3].reason)
        assertEquals("title matches; 100 pages ≈ 3.3 h, not 10.0 h", r[2].reason)
        // Words of two letters or less never count, so such a title matches nothing.
        assertTrue(Heuristic.rank(rulePack("It", 36000.0), listOf(Hit("a", "It"))).isEmpty())
    }

    @Test
    fun `a form on disk skips the runtime check`() {
        // The folder name "(Abridged)" sets the form on disk, so a 9000 s hit against 36000 s is
        // not penalised and scores 0.55 on the title alone.
        val r = Heuristic.rank(rulePack("Dune (Abridged)", 36000.0, "Dune"), listOf(Hit("a", "Dune", runtimeSec = 9000.0))).single()
        assertEquals("abridged", r.form)
        assertEquals(0.55, r.score)
        assertEquals("title matches; this copy is a abridged of the book", r.reason)
    }
}
