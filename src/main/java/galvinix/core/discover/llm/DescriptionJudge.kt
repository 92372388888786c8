package galvinix.core.discover.llm

import galvinix.core.discover.Belongs
import galvinix.core.discover.DescriptionHit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

/**
 * Asks the model which description hits describe the book that was searched
 * for and which describe another book.
 */
class DescriptionJudge(private val llm: Llm) {
    /**
     * The hits with the model's verdicts filled in, sorted by verdict, the
     * catalogue's own order kept inside each group. When the model is
     * unreachable or its answer cannot be read, the hits come back unchanged.
     */
    fun judge(query: String, hits: List<DescriptionHit>): List<DescriptionHit> {
        // Hits already known to be the same book are not asked about again.
        val open = hits.withIndex()
            .filter { (_, hit) -> hit.belongs != Belongs.SAME }
            .take(MAX_ASKED)
        if (open.isEmpty()) return hits

        val verdicts = try {
            // The token budget grows with the number asked about: 12 hits give 60 + 240 = 300
            // tokens.
            parse(llm.complete(SYSTEM, prompt(query, open.map { it.value }),
                maxTokens = 60 + 20 * open.size).content, open.size)
        } catch (_: LlmUnavailable) {
            return hits
        } catch (_: RuntimeException) {
            // An unreadable answer leaves the list as it was.
            return hits
        }
        // An answer that names no hit returns the list unsorted, the same as a failed call.
        if (verdicts.isEmpty()) return hits

        val judged = hits.toMutableList()
        for ((n, belongs) in verdicts) {
            // The model numbers results by their place in the prompt, so n is mapped back to the
            // hit's position in the full list.
            val index = open[n].index
            judged[index] = judged[index].copy(belongs = belongs)
        }
        // Stable sort by verdict, the earlier order kept within each verdict.
        return judged.sortedBy { it.belongs.ordinal }
    }

    private fun prompt(query: String, open: List<DescriptionHit>): String = buildString {
        // Every field is capped in length to keep the prompt bounded whatever the catalogue
        // returns.
        append("Searched for: ").append(query.take(200)).append("\n\nResults:\n")
        open.forEachIndexed { i, hit ->
            append('[').append(i).append("] title: ").append(hit.title.take(160))
            if (hit.authors.isNotEmpty()) {
                append(" | authors: ").append(hit.authors.joinToString(", ").take(160))
            }
            hit.year?.let { append(" | year: ").append(it.take(12)) }
            hit.language?.let { append(" | language: ").append(it.take(12)) }
            // Newlines are flattened so each result's text stays on one line under its numbered
            // header.
            append("\ntext: ").append(hit.text.take(TEXT_SHOWN).replace('\n', ' ')).append("\n")
        }
    }

    /** The hits the model named, and the verdict. Anything else stays open. */
    private fun parse(answer: String, sent: Int): Map<Int, Belongs> {
        // Slicing from the first '{' to the last '}' drops any prose or code fence around the
        // JSON; the braces are added back below. With no '{' both sides are empty and "{}" parses
        // to an object without verdicts, so the result is empty.
        val json = answer.substringAfter('{', "").substringBeforeLast('}', "")
        val root = Json.parseToJsonElement("{$json}") as? JsonObject ?: return emptyMap()
        val verdicts = (root["verdicts"] as? JsonArray) ?: return emptyMap()
        val result = HashMap<Int, Belongs>()
        for (item in verdicts) {
            val pair = item as? JsonObject ?: continue
            val index = (pair["i"] as? JsonPrimitive)?.intOrNull ?: continue
            // Indices outside the numbers sent are dropped, so open[n] below cannot go out of
            // range.
            if (index !in 0 until sent) continue
            // "unsure" and any other value set nothing, leaving that hit's verdict as it was.
            when ((pair["v"] as? JsonPrimitive)?.content) {
                "same" -> result[index] = Belongs.SAME
                "other" -> result[index] = Belongs.OTHER
            }
        }
        return result
    }

    companion object {
        /** Most hits asked about in one call. */
        const val MAX_ASKED = 12

        /** How much of a book's text is read to tell it apart. */
        const val TEXT_SHOWN = 400

        val SYSTEM =
            "You sort catalogue search results for an audiobook library. A person searched book catalogues " +
            "for the description of one book; you get what they searched for and a numbered list of results " +
            "(title, authors, the start of the description).\n" +
            "For each result decide whether its text describes that same book. Another edition, a translation, " +
            "an audiobook or a title with a subtitle or series name of the same work by the same author is the " +
            "same book. A different work — also one with the same title by somebody else, a study guide, a " +
            "summary or another volume of the series — is another book. If you cannot tell, say unsure.\n" +
            "Answer with JSON only: " +
            """{"verdicts":[{"i":<result number>,"v":"same"|"other"|"unsure"}]}"""
    }
}
