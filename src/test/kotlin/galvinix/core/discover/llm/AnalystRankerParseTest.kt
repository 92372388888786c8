/*
 * Checks the two parsers that turn a model reply into data: Analyst.parse into an Analysis, and
 * Ranker.parse into candidates for numbered hits plus the model's own suggestions. JSON is taken
 * from amid surrounding prose, and a reply without it gives an empty result.
 */
package galvinix.core.discover.llm

import galvinix.core.discover.Hit
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals

/** Analyst.parse and Ranker.parse: the model's JSON reply into an Analysis or candidates. */
class AnalystRankerParseTest {
    @Test
    fun `Analyst parse cleans the analysis`() {
        val a = Analyst.parse("""Here: {"language":"PL-pl","confidence":1.5,"queries":[" Trawa ","Trawa","","trawa"],"title_guess":"null","hint":" h "}""")
        // Language is lowercased to its first part. Queries are trimmed, with blanks and exact
        // duplicates removed but case kept. The string "null" becomes null, and a confidence above
        // 1 stays as given.
        assertEquals(Analysis("pl", 1.5, listOf("Trawa", "trawa"), "h", null, null), a)
        assertEquals(null, Analyst.parse("""{"confidence":"high"}""").confidence)
        assertEquals(Analysis(), Analyst.parse("no idea"))
    }

    @Test
    fun `Ranker parse maps hits by number and keeps knowledge below them`() {
        val hits = listOf(Hit("s", "A"), Hit("s", "B"), Hit("s", "C"))
        val r = Ranker.parse("""{"ranking":[{"hit":3,"score":0.4},{"hit":2,"score":1.4,"reason":"r","form":"Summary"},
            {"hit":0,"score":0.5},{"hit":4,"score":0.5},{"hit":1}],
            "knowledge":[{"title":"K2"},{"title":"K","authors":["X"," "],"score":0.9,"language":"EN-us"},{"authors":["Y"]}]}""", hits)
        // Hit numbers count from 1; 0 and 4 are out of range, and a ranking without a score is
        // dropped. Scores cap at 1.0. Knowledge entries without a title are dropped, and the rest
        // rank below the hits: K's 0.9 becomes 0.39, and K2 gets 0.3.
        assertEquals(listOf("B" to 1.0, "C" to 0.4, "K" to 0.39, "K2" to 0.3), r.map { it.title to Math.round(it.score * 100) / 100.0 })
        assertEquals("summary", r[0].form)
        val k = r[2]
        // Knowledge candidates are unverified and come from source llm-knowledge, with blank
        // authors dropped and language normalised.
        assertEquals(listOf(false, "llm-knowledge", listOf("X"), "en"), listOf(k.verified, k.source, k.authors, k.language))
        assertEquals(emptyList(), Ranker.parse("nothing", hits))
    }
}
