/*
 * Exercises DetectionService online against StubHttp under the pl-PL policy, over a three-book
 * snapshot: a bare folder with untagged audio, a book settled from its author/title folder alone,
 * and a book settled from matching tags. The service helper builds each run, and every run gets a
 * fresh StubHttp, so a stub's requests list shows only that run's traffic. The tests check which
 * books discovery looks up, how candidates are ranked with and without a model, which settled
 * books the verify flags send for checking, and when a carried discovery is reused instead of
 * redone.
 */
package galvinix.core

import galvinix.core.TestFiles.audio
import galvinix.core.discover.Regions
import galvinix.core.discover.llm.LlmClient
import galvinix.core.discover.sources.DefaultSources
import galvinix.core.model.Candidate
import galvinix.core.model.Discovery
import galvinix.core.model.DiscoveryFile
import galvinix.stubs.StubHttp
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/** DetectionService online over the stand-in: discovery for unsettled books, verification, the discovery cache. */
class DetectionServiceOnlineTest {
    /**
     * Used both to pick the stock sources and as the service's policy, so the two agree.
     */
    private val policy = Regions.forLocale("pl-PL")
    /**
     * A lone folder name with untagged audio, which the engine leaves unsettled, so discovery
     * looks it up.
     */
    private val C = "Chłopi"
    private val P = "Henryk Sienkiewicz/Potop"
    private val T = "H. G. Wells/The Time Machine"
    private val lib = TestFiles.snapshot(
        audio("$C/01.mp3"),
        audio("$P/01.mp3"), // RESOLVED MEDIUM (folder only)
        audio("$T/01.mp3", mapOf("album" to "The Time Machine", "artist" to "H. G. Wells")), // RESOLVED HIGH
    )

    /**
     * Fixes the clock to "T" and adds an LlmClient over the same stub only when llm is set. The
     * stock sources are always passed in, so every run made here is online.
     */
    private fun service(
        http: StubHttp,
        llm: Boolean = false,
        prev: DiscoveryFile? = null,
        refresh: Boolean = false,
        verifyMedium: Boolean = false,
        verifyResolved: Boolean = false,
    ) = DetectionService(
        http, if (llm) LlmClient(http, "stand-in", listOf("m/one")) else null, DefaultSources.forPolicy(policy),
        previousDiscovery = prev, refresh = refresh, verifyMedium = verifyMedium, verifyResolved = verifyResolved,
        policy = policy, now = { "T" },
    )

    @Test
    fun `an unsettled book gets candidates, ranked by heuristic or by the model`() {
        val h = service(StubHttp()).detect(lib)
        assertEquals(Capability.ONLINE_HEURISTIC, h.capability)
        val hc = h.detections.single { it.location == C }
        assertEquals(DetectionStatus.CANDIDATES, hc.status)
        assertEquals(listOf("Władysław Reymont"), hc.candidates.first().authors)
        // Without verify flags only the unsettled book is looked up.
        assertEquals(listOf(C), h.discovery!!.items.map { it.id })
        // An entry with no model marks heuristic ranking; the cache test below relies on this.
        assertNull(h.discovery!!.items.single().model)

        val l = service(StubHttp(), llm = true).detect(lib)
        assertEquals(Capability.ONLINE_LLM, l.capability)
        val lc = l.detections.single { it.location == C }
        assertEquals("Chłopi", lc.candidates.first().title)
        val d = l.discovery!!.items.single()
        assertEquals("m/one", d.model)
        // A model run records a positive cost, and that cost also appears in the book's notes.
        assertTrue(d.costUsd!! > 0.0)
        assertTrue(lc.notes.any { it.startsWith("ranked by m/one (cost $") })
    }

    @Test
    fun `verify flags choose which resolved books are checked`() {
        // Ids of the discovery items flagged verified, as a set so that order does not matter.
        fun verified(r: DetectionResult) = r.discovery!!.items.filter { it.verified }.map { it.id }.toSet()
        val m = service(StubHttp(), verifyMedium = true).detect(lib)
        assertEquals(setOf(P), verified(m))
        assertEquals("Potop", m.discovery!!.byId()[P]!!.verifiedTitle)
        assertTrue(m.detections.single { it.location == P }.notes.any { it.startsWith("verified online by audible") })
        // verifyResolved checks every resolved book, HIGH included.
        assertEquals(setOf(P, T), verified(service(StubHttp(), verifyResolved = true).detect(lib)))
    }

    @Test
    fun `a carried discovery is reused unless refreshed or stale`() {
        val cand = Candidate("X", listOf("Y"), source = "audible", score = 0.9, reason = "cached")
        val prev = DiscoveryFile("T0", listOf(Discovery(C, candidates = listOf(cand))))

        val kept = StubHttp()
        val r = service(kept, prev = prev).detect(lib)
        // C has an entry in the previous discovery and there is neither refresh nor an LLM, so no
        // request is made and the cached candidate comes back unchanged.
        assertEquals(emptyList(), kept.requests)
        assertEquals(listOf(cand), r.detections.single { it.location == C }.candidates)

        val refreshed = StubHttp()
        // With refresh set, the carried entry is ignored: the stub is queried and its answer
        // replaces the cached candidate.
        val rr = service(refreshed, prev = prev, refresh = true).detect(lib)
        assertTrue(refreshed.requests.isNotEmpty())
        assertEquals(listOf("Władysław Reymont"), rr.detections.single { it.location == C }.candidates.first().authors)

        // The cached entry has no model and an LLM is present now: it is stale and redone.
        assertEquals("m/one", service(StubHttp(), llm = true, prev = prev).detect(lib).discovery!!.byId()[C]!!.model)
    }
}
