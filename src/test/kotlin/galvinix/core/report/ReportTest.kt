/*
 * Checks Report on a report produced by EngineTest.run. One test round-trips it through toJson and
 * fromJson. The other renders it with HtmlReport and checks fixed markup fragments: section
 * counts, search data, escaping, warnings, file links, a Windows root path and which candidate
 * URLs become links.
 */
package galvinix.core.report

import galvinix.core.EngineTest
import galvinix.core.EngineTest.Companion.B
import galvinix.core.EngineTest.Companion.U
import galvinix.core.model.Confirmed
import galvinix.core.model.ConfirmedFile
import galvinix.core.model.Discovery
import galvinix.core.model.DiscoveryFile
import galvinix.core.parse.Fields
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/** Report JSON round trip and the HTML rendering of a real engine report. */
class ReportTest {
    /**
     * A confirmed entry for the id "Gone" matches no unit, which produces the warning checked
     * below; the discovery gives unit U one candidate from model "m1".
     */
    private val report = EngineTest.run(
        confirmed = ConfirmedFile(listOf(Confirmed("Gone", Fields(title = "X")))),
        discovery = DiscoveryFile("T", listOf(Discovery(U, candidates = listOf(EngineTest.cand), model = "m1"))),
    )

    @Test
    fun `json round trip`() {
        // Equality after the round trip requires every report field to survive JSON.
        assertEquals(report, Report.fromJson(Report.toJson(report)))
    }

    @Test
    fun `renders html`() {
        // The expected counts are 1 resolved, 1 unresolved, 2 not audiobooks, 0 pinned and 3 units
        // in all.
        val h = HtmlReport.render(report)
        for (s in listOf(
            "<section class=\"s-resolved\"><h2>Resolved <span class=\"n\">1</span>",
            "<section class=\"s-unresolved\"><h2>Unresolved <span class=\"n\">1</span>",
            "<h2>Not an audiobook <span class=\"n\">2</span>",
            "<section class=\"s-pinned\"><h2>Pinned by hand <span class=\"n\">0</span></h2><p class=\"empty\">none</p>",
            "<div class=\"count c-units\"><div class=\"k\">units</div><div class=\"v\">3</div></div>",
            "data-s=\"peter watts/blindsight (2006) peter watts/blindsight (2006) blindsight peter watts title and author",
            "Carrie &lt;1&gt;",
            "<div class=\"cands\"><b>candidates</b>",
            "1 candidate</span>",
            "<div class=\"warnings\"><div>\u26A0 confirmed.json: no unit with id Gone (renamed or removed?)</div></div>",
            "<a href=\"file:///books/123.mp3\">/books/123.mp3</a>",
        )) assertTrue(s in h, s)
        // Besides the escaped form being present, the raw "<1>" must not appear anywhere.
        assertFalse("Carrie <1>" in h)

        // The href uses forward slashes, with spaces and parentheses percent-encoded, and ends in
        // "/". The link text keeps the backslashes, but without the root's trailing one.
        val w = HtmlReport.render(report.copy(rootWindows = "D:\\Audio\\"))
        assertTrue("<a href=\"file:///D:/Audio/Peter%20Watts/Blindsight%20%282006%29/\">D:\\Audio\\Peter Watts\\Blindsight (2006)</a>" in w)

        // Only web candidate URLs become links.
        val urls = listOf("https://books.invalid/1", "urn:isbn:9780441172719")
        // Every candidate is duplicated, once with each URL.
        val c = HtmlReport.render(report.copy(results = report.results.map { b ->
            b.copy(candidates = b.candidates.flatMap { cand -> urls.map { cand.copy(url = it) } })
        }))
        // Only the https URL becomes an href; the urn is not linked.
        assertTrue("<a href=\"https://books.invalid/1\"" in c)
        assertFalse("href=\"urn:" in c)
    }
}
