package galvinix.core.discover

import galvinix.core.Engine
import galvinix.core.TestFiles
import galvinix.core.TestFiles.audio
import galvinix.core.discover.sources.DefaultSources
import galvinix.core.group.Grouper
import galvinix.stubs.StubHttp
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/** Discoverer over the stand-in: verify when nothing agrees or no author is guessed, a failing source. */
class DiscovererTest {
    /**
     * pl-PL gives the Polish policy, so the default sources and stores follow Regions.PL.
     */
    private val policy = Regions.forLocale("pl-PL")
    /**
     * Three shapes: author and title with a 12900 s runtime, an author with an unknown title, and
     * a bare title with no author folder.
     */
    private val lib = TestFiles.snapshot(audio("H. G. Wells/Time/01.mp3", durationSec = 12900.0), audio("Jan Kowalski/Zzz/01.mp3"), audio("Chłopi/01.mp3"))
    private val results = Engine.classify(lib, now = "T").results.associateBy { it.id }
    private val units = Grouper.group(lib).units.associateBy { it.id }

    private fun discoverer(http: Http = StubHttp()) = Discoverer(http, null, DefaultSources.forPolicy(policy), policy = policy)
    /**
     * Needs both the classifier result and the grouped unit under the same id; the !! fails the
     * test if either is missing.
     */
    private fun verify(id: String) = discoverer().verify(results[id]!!, EvidencePack.from(units[id]!!, results[id]!!))

    @Test
    fun `verify without an agreeing hit`() {
        // "Time" by H. G. Wells finds "The Time Machine": offered, capped, not verified.
        val off = verify("H. G. Wells/Time")
        assertTrue(off.notes[0].startsWith("no online source agrees with \"Time\" by H. G. Wells ("))
        // A hit that is offered without agreement stays at a score of 0.5 or below.
        assertTrue(off.candidates.isNotEmpty() && off.candidates.all { it.score <= 0.5 })
        assertEquals(null, off.verifiedTitle)

        val none = verify("Jan Kowalski/Zzz")
        assertEquals("online lookup found nothing for \"Zzz Jan Kowalski\"", none.notes[0])
        assertEquals(emptyList(), none.candidates)

        // A guess with a title and no author runs a full discovery instead.
        val full = verify("Chłopi")
        assertEquals("the guess names no author: nothing to verify, the hits are offered", full.notes[0])
        assertEquals("Władysław Reymont", full.candidates.first().authors.single())
    }

    @Test
    fun `a failing source is noted while the others still answer`() {
        val stub = StubHttp()
        var refused = 0
        // Delegates to the stub except for Open Library, which always answers 503 and counts each
        // refusal.
        val http = object : Http by stub {
            override fun get(url: String, headers: Map<String, String>) =
                if (url.startsWith("https://openlibrary.org/")) HttpResponse(503, "busy").also { refused++ } else stub.get(url, headers)
        }
        val id = "H. G. Wells/Time"
        val d = discoverer(http).discover(EvidencePack.from(units[id]!!, results[id]!!))
        // The reason may carry the source's own prefix ("open-library: HTTP 503").
        assertTrue(d.notes.any { it.startsWith("open-library: unavailable (") && it.endsWith("HTTP 503)") })
        assertTrue(d.candidates.any { it.source == "audible" })
        // Its second query ("Time H. G. Wells") is not sent once the source has failed.
        assertEquals(2, d.queries.size)
        // One refusal only: after its first failure, Open Library receives no further requests.
        assertEquals(1, refused)
    }
}
