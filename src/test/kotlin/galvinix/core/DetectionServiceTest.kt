/*
 * Checks DetectionService with no network. It reports OFFLINE, maps the engine's books from
 * EngineTest.lib to detection statuses, and adds the offline note only to books that would need an
 * online lookup.
 */
package galvinix.core

import galvinix.core.EngineTest.Companion.I
import galvinix.core.EngineTest.Companion.U
import galvinix.core.EngineTest.Companion.cand
import galvinix.core.EngineTest.Companion.lib
import galvinix.core.model.Discovery
import galvinix.core.model.DiscoveryFile
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/** DetectionService offline: capability, per-book detections, carried-forward discovery. */
class DetectionServiceTest {
    private val offlineNote = "online lookup not available in this run (no network module); candidates need it"

    @Test
    fun `detects offline`() {
        val r = DetectionService(now = { "T" }).detect(lib)
        assertEquals(Capability.OFFLINE, r.capability)
        // Offline, the uncertain book and the unresolved book both count as unknown.
        assertEquals(mapOf("identified" to 1, "candidates" to 0, "unknown" to 2), r.counts)
        // Destructuring takes the first two detections, which follow the engine's order: B, then
        // I.
        val (b, i) = r.detections
        assertEquals(DetectionStatus.IDENTIFIED, b.status)
        assertEquals("Blindsight", b.identified?.title)
        assertTrue(offlineNote !in b.notes)
        assertEquals(DetectionStatus.UNKNOWN, i.status)
        assertEquals(I, i.location)
        assertNull(i.identified)
        assertTrue(offlineNote in i.notes)
    }

    @Test
    fun `a previous discovery gives candidates offline`() {
        val prev = DiscoveryFile("T0", listOf(Discovery(U, candidates = listOf(cand))))
        val r = DetectionService(previousDiscovery = prev, now = { "T" }).detect(lib)
        val u = r.detections.single { it.location == U }
        assertEquals(DetectionStatus.CANDIDATES, u.status)
        assertEquals(listOf(cand), u.candidates)
        // The cached candidates move U from unknown to candidates.
        assertEquals(mapOf("identified" to 1, "candidates" to 1, "unknown" to 1), r.counts)
        // The carried discovery is passed through into the result unchanged.
        assertEquals(prev.items, r.discovery?.items)
    }
}
