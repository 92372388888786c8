package galvinix.core.group

import galvinix.core.TestFiles.audio
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals

/** TrackOrder.sort: disc, then track, then natural path order. */
class TrackOrderTest {
    private fun order(vararg f: Pair<String, Map<String, String>>) =
        TrackOrder.sort(f.map { audio(it.first, it.second) }).map { it.relPath }

    @Test
    fun `orders by disc and track tags`() {
        // "disc" and "discnumber" both give the disc, and "2/2" and "1/9" count by the number
        // before the slash.
        assertEquals(listOf("b.mp3", "c.mp3", "a.mp3"), order(
            "a.mp3" to mapOf("disc" to "2/2", "track" to "1"),
            "b.mp3" to mapOf("discnumber" to "1", "track" to "1/9"),
            "c.mp3" to mapOf("disc" to "1", "track" to "2"),
        ))
    }

    @Test
    fun `reads discs from folders and tracks from names`() {
        // Disc folders outrank the path; names beat tags that give fewer distinct numbers.
        val one = mapOf("track" to "1")
        // Every file tags track 1, a single distinct number, so the names' 2 and 10 decide,
        // compared as numbers.
        assertEquals(listOf("Disk 1/Ch 2.mp3", "Disk 1/Ch 10.mp3", "CD 2/Ch 1.mp3"), order(
            "CD 2/Ch 1.mp3" to one, "Disk 1/Ch 10.mp3" to one, "Disk 1/Ch 2.mp3" to one,
        ))
        // Gapped disc tags are ignored; unnumbered files go last.
        assertEquals(listOf("Ch 1.mp3", "Ch 2.mp3", "Outro.mp3"), order(
            "Outro.mp3" to mapOf("disc" to "1"), "Ch 2.mp3" to mapOf("disc" to "1"), "Ch 1.mp3" to mapOf("disc" to "3"),
        ))
    }

    @Test
    fun `breaks ties by natural path order`() {
        // Vol 2 precedes Vol 10 by number, not by text order.
        assertEquals(listOf("Vol 2/01.mp3", "Vol 10/01.mp3"), order(
            "Vol 10/01.mp3" to emptyMap(), "Vol 2/01.mp3" to emptyMap(),
        ))
    }
}
