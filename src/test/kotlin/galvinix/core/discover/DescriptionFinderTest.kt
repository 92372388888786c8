/*
 * Drives DescriptionFinder over StubHttp. search gathers described hits from several sources and
 * counts how many answered. find also follows up detail pages within detailLimit and, when given a
 * DescriptionJudge, lets the model's verdicts reorder the results. Listed returns its fixed hits
 * whatever body its URL fetches, so ordering can be tested on hand-made hits.
 */
package galvinix.core.discover

import galvinix.core.discover.llm.DescriptionJudge
import galvinix.core.discover.llm.LlmClient
import galvinix.core.discover.sources.Audible
import galvinix.core.discover.sources.GoogleBooks
import galvinix.core.discover.sources.LubimyCzytac
import galvinix.core.discover.sources.TaniaKsiazka
import galvinix.stubs.StubHttp
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals

/** DescriptionFinder: descriptions gathered, followed up, deduped, ordered, and judged by the model. */
class DescriptionFinderTest {
    /**
     * One StubHttp serves every finder here, including the LlmClient behind the judge.
     */
    private val http = StubHttp()

    /** A source answering [hits] from [url]. */
    private class Listed(val url: String, val hits: List<Hit>) : BookSource {
        override val name = "listed"
        override fun searchUrl(query: String, language: String?) = url
        override fun parse(body: String) = hits
    }

    private fun hit(title: String, author: String, lang: String, text: String) =
        Hit("listed", title, listOf(author), language = lang, description = text)

    @Test
    fun `gathers distinct descriptions, following up within the detail limit`() {
        val down = Listed("https://down.invalid/", emptyList())
        // Three sources are asked, but answered is 2; the down source gives no hits.
        val wells = DescriptionFinder(http, listOf(Audible(Regions.US), GoogleBooks(), down)).search("Wells", Regions.PL)
        assertEquals(listOf("Wehikuł czasu", "The Time Machine"), wells.hits.map { it.title })
        assertEquals(2, wells.answered)
        val polish = listOf(LubimyCzytac, TaniaKsiazka)
        assertEquals(listOf("Ogniem i mieczem", "Potop"),
            DescriptionFinder(http, polish).find("Sienkiewicz", Regions.PL).map { it.title })
        // With detailLimit = 1, find returns one description where the default limit returned two.
        assertEquals(1, DescriptionFinder(http, polish, detailLimit = 1).find("Sienkiewicz", Regions.PL).size)
    }

    @Test
    fun `orders by belonging then language, and the judge's verdicts reorder`() {
        val same = hit("Potop", "Sienkiewicz", "pl", "Szwedzki najazd na Rzeczpospolitą i losy Kmicica.")
        val unsureEn = hit("Potop", "Henryk Sienkiewicz", "en", "The Swedish invasion of the Commonwealth and the fate of Kmicic.")
        val unsurePl = hit("Trylogia", "Henryk Sienkiewicz", "pl", "Wszystkie trzy powieści o wojnach siedemnastego wieku.")
        val other = hit("Potop", "Jan Kowalski", "pl", "Opracowanie lektury z pytaniami dla uczniów liceum.")
        // The hits are listed out of order, so the asserted order comes from the finder's sorting
        // alone.
        val source = Listed("https://openlibrary.org/search.json?q=x", listOf(other, unsureEn, unsurePl, same))
        val judge = DescriptionJudge(LlmClient(http, "stand-in", listOf("stand-in/model")))
        val finder = DescriptionFinder(http, listOf(source), judge = judge)
        val found = finder.search("Potop Sienkiewicz", Regions.PL).hits
        // Without judging, SAME leads, then the two UNSURE hits with the Polish one ahead of the
        // English under the PL policy, then OTHER.
        assertEquals(listOf(same, unsurePl, unsureEn, other).map { it.description }, found.map { it.text })
        assertEquals(listOf(Belongs.SAME, Belongs.UNSURE, Belongs.UNSURE, Belongs.OTHER), found.map { it.belongs })
        val judged = finder.find("Potop Sienkiewicz", Regions.PL)
        // find asks the judge, whose verdicts make the English Potop SAME and the Polish Trylogia
        // OTHER. The English hit therefore moves up to second place.
        assertEquals(listOf(same, unsureEn, unsurePl, other).map { it.description }, judged.map { it.text })
        assertEquals(listOf(Belongs.SAME, Belongs.SAME, Belongs.OTHER, Belongs.OTHER), judged.map { it.belongs })
    }
}
