/*
 * Runs each bundled book source against StubHttp and checks the fields it reads from search
 * results and, for the Polish shops, from follow-up book pages. Fixed takes the place of StubHttp
 * to force error statuses and error bodies. Every source must then fail with SourceUnavailable.
 */
package galvinix.core.discover.sources

import galvinix.core.discover.Http
import galvinix.core.discover.HttpResponse
import galvinix.core.discover.Regions
import galvinix.core.discover.SourceUnavailable
import galvinix.stubs.StubHttp
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

/** Each stock source's search (and follow-up pages) over the stand-in, and their failure branches. */
class SourcesTest {
    /**
     * StubHttp logs each request as a line starting with its method; the Audible test reads the
     * newest one through requests.last().
     */
    private val http = StubHttp()

    /** Answers every GET with one fixed response. */
    private class Fixed(val status: Int, val body: String) : Http {
        // Every GET gets the same status and body whatever the URL, so only the source's handling
        // of the reply is tested.
        override fun get(url: String, headers: Map<String, String>) = HttpResponse(status, body)
        // POST answers 404 with an empty body.
        override fun post(url: String, headers: Map<String, String>, body: String) = HttpResponse(404, "")
    }

    @Test
    fun `audible searches the policy's store and reads the listing`() {
        // A de-DE locale selects the German store, seen in the host of the request sent.
        Audible(Regions.forLocale("de-DE")).search(http, "Hound", null)
        assertTrue(http.requests.last().startsWith("GET https://api.audible.de/"))
        val hit = Audible(Regions.US).search(http, "Hound", null).single()
        assertTrue(http.requests.last().startsWith("GET https://api.audible.com/"))
        // An Audible hit carries series position, runtime in seconds, product id, cover URL,
        // rating and rating count.
        assertEquals(listOf("3", 23400.0, "B0STUB0101", "https://covers.invalid/hound.jpg", 4.6, 5210),
            listOf(hit.sequence, hit.runtimeSec, hit.sourceId, hit.imageUrl, hit.rating, hit.ratingCount))
    }

    @Test
    fun `open library and google books read their catalogues`() {
        // Open Library gives page count, work id, a cover URL and language.
        val ol = OpenLibrary.search(http, "Potop", null).single()
        assertEquals(listOf(1150, "OL106W", "https://covers.openlibrary.org/b/id/106-L.jpg", "pl"),
            listOf(ol.pages, ol.sourceId, ol.imageUrl, ol.language))
        // Google Books is searched with the "en" language argument; its hit includes an ISBN and a
        // description.
        val g = GoogleBooks().search(http, "Pride Prejudice", "en").single()
        assertEquals(listOf(listOf("Jane Austen"), "stub103", "https://covers.invalid/pride.jpg", "9781780011035"),
            listOf(g.authors, g.sourceId, g.imageUrl, g.isbn))
        assertTrue(g.description!!.startsWith("Elizabeth Bennet"))
    }

    @Test
    fun `lubimyczytac finds cards and fills them from the book page`() {
        // The search card gives only authors and id. Page count, year, series, position and cover
        // come from details, a separate request.
        val hit = LubimyCzytac.search(http, "Potop", null).single()
        assertEquals(listOf(listOf("Henryk Sienkiewicz"), "106"), listOf(hit.authors, hit.sourceId))
        val d = LubimyCzytac.details(http, hit)!!
        assertEquals(listOf(1150, "1886", "Trylogia", "2", "https://covers.invalid/potop.jpg"),
            listOf(d.pages, d.year, d.series, d.sequence, d.imageUrl))
        // describe reads the description on its own request and returns a nullable value.
        assertTrue(LubimyCzytac.describe(http, hit)!!.startsWith("Szwedzki najazd"))
    }

    @Test
    fun `taniaksiazka reads tiles and the product page`() {
        // TaniaKsiazka's tile gives title, authors and id, and describe reads the product page.
        val hit = TaniaKsiazka.search(http, "Chłopi", null).single()
        assertEquals(listOf("Chłopi", listOf("Władysław Reymont"), "107"), listOf(hit.title, hit.authors, hit.sourceId))
        assertTrue(TaniaKsiazka.describe(http, hit)!!.startsWith("Rok z życia wsi Lipce"))
    }

    @Test
    fun `failures read as the source being unavailable`() {
        // Server errors, rate limiting and not-found all count as the source being unavailable.
        for (status in listOf(503, 429, 404)) {
            assertFailsWith<SourceUnavailable> { OpenLibrary.search(Fixed(status, "nope"), "x", null) }
        }
        // A 200 reply can still fail: Audible on a message body, Google Books on an error
        // envelope, and the Polish shops on an access-denied page.
        assertFailsWith<SourceUnavailable> { Audible().search(Fixed(200, """{"message":"Forbidden"}"""), "x", null) }
        assertFailsWith<SourceUnavailable> { GoogleBooks().search(Fixed(200, """{"error":{"message":"quota"}}"""), "x", null) }
        for (s in listOf(LubimyCzytac, TaniaKsiazka)) {
            assertFailsWith<SourceUnavailable> { s.search(Fixed(200, "<html>Access denied</html>"), "x", null) }
        }
    }
}
