/*
 * Checks how RatingMatch.pick chooses one Audible listing for a known book. The hits come from the
 * Audible search for "Wells" through StubHttp. Copies of the English listing change one field at a
 * time to show which hits are ineligible and how ties break.
 */
package galvinix.core.discover

import galvinix.core.discover.sources.Audible
import galvinix.stubs.StubHttp
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

/** RatingMatch.pick: only same-book rated Audible listings; confirmed URL, then language, runtime, rating count. */
class RatingMatchTest {
    @Test
    fun `picks the matching Audible edition`() {
        val (tm, wehikul) = Audible(Regions.US).search(StubHttp(), "Wells", null)
        val book = RatingMatch.Book("The Time Machine", listOf("H. G. Wells"))
        // Each hit is ruled out on its own grounds: the other search result, a missing rating
        // count, a non-Audible source, or a different author even with many ratings.
        val ineligible = listOf(wehikul, tm.copy(ratingCount = null), tm.copy(source = "open-library"),
            tm.copy(authors = listOf("Jules Verne"), ratingCount = 99999))
        assertNull(RatingMatch.pick(ineligible, book))

        val near = tm.copy(url = "near", runtimeSec = tm.runtimeSec!! + 60, ratingCount = 5)
        val polish = tm.copy(url = "pl", language = "pl", ratingCount = 1)
        val hits = ineligible + listOf(tm, near, polish)
        // A confirmed URL wins outright. Otherwise language decides, then the runtime nearer the
        // book's: near is 10 s off, tm 50 s. Without a runtime, tm beats near and its 5 ratings.
        assertEquals(polish, RatingMatch.pick(hits, book.copy(confirmedUrl = "pl")))
        assertEquals(polish, RatingMatch.pick(hits, book.copy(language = "pl")))
        assertEquals(near, RatingMatch.pick(hits, book.copy(language = "en", runtimeSec = tm.runtimeSec!! + 50)))
        assertEquals(tm, RatingMatch.pick(hits, book.copy(language = "en")))
    }
}
