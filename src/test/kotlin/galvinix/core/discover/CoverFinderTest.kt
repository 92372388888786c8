/*
 * Checks that CoverFinder asks each source in the given order and keeps going when one source's
 * parse throws. The resulting covers stay in source order. The broken source borrows OpenLibrary's
 * search URL, so StubHttp answers its request and the failure comes only from parsing.
 */
package galvinix.core.discover

import galvinix.core.discover.sources.Audible
import galvinix.core.discover.sources.GoogleBooks
import galvinix.core.discover.sources.OpenLibrary
import galvinix.stubs.StubHttp
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals

/** CoverFinder: covers from every source in order, deduped by image URL, failing sources skipped. */
class CoverFinderTest {
    @Test
    fun `collects covers in source order without duplicates`() {
        val broken = object : BookSource {
            override val name = "broken"
            override fun searchUrl(query: String, language: String?) = OpenLibrary.searchUrl(query, language)
            override fun parse(body: String): List<Hit> = error("bad page")
        }
        val covers = CoverFinder(StubHttp(), listOf(broken, Audible(), GoogleBooks(), OpenLibrary))
            .find("Time Machine", Regions.US)
        assertEquals(listOf("audible", "open-library"), covers.map { it.source })
        assertEquals(listOf("https://covers.invalid/time-machine.jpg", "https://covers.openlibrary.org/b/id/102-L.jpg"),
            covers.map { it.imageUrl })
    }
}
