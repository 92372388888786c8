package galvinix.core.discover.llm

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Resolves the titles a non-English book is known by in English.
 *
 * This type asks the configured [Llm] and returns only what it is sure of: an empty list is an honest answer, never a guess.
 */
class TitleTranslator(private val llm: Llm) {

    /**
     * The English titles the book is published under, most likely first, at most [MAX_TITLES].
     *
     * Null when the model could not be asked or its answer could not be read, so the caller can tell "unknown" from "known: none".
     */
    fun englishTitles(title: String, authors: List<String>, language: String?): List<String>? {
        // Any failure to reach the model yields null rather than an empty list, so "unknown" never
        // reads as "no English title".
        val answer = try {
            llm.complete(SYSTEM, prompt(title, authors, language), maxTokens = 120).content
        } catch (e: LlmUnavailable) {
            return null
        } catch (e: RuntimeException) {
            return null
        }
        val titles = (try {
            // Keeps only the span from the first '{' to the last '}', so prose or code fences
            // around the JSON are dropped; with no braces this becomes "{}", which has no "titles"
            // and so gives null.
            val json = "{" + answer.substringAfter('{', "").substringBeforeLast('}', "") + "}"
            (Json.parseToJsonElement(json) as? JsonObject)?.get("titles") as? JsonArray
        } catch (e: RuntimeException) {
            null
        }) ?: return null
        // A title equal to the one asked, ignoring case and outer spaces, is no translation and is
        // filtered out below.
        val asked = title.trim().lowercase()
        // Non-string entries are skipped, each title is capped at 200 characters, and duplicates
        // differing only in case keep their first, likelier spelling.
        return titles
            .mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content?.trim()?.take(200) }
            .filter { it.isNotEmpty() && it.lowercase() != asked }
            .distinctBy { it.lowercase() }
            .take(MAX_TITLES)
    }

    /**
     * Each field is truncated so a long title or author list cannot crowd out the 120-token answer
     * budget.
     */
    private fun prompt(title: String, authors: List<String>, language: String?): String {
        val sb = StringBuilder()
        sb.append("Title: ").append(title.take(200))
        if (authors.isNotEmpty()) sb.append("\nAuthors: ").append(authors.joinToString(", ").take(200))
        if (language != null) sb.append("\nLanguage of this edition: ").append(language.take(12))
        return sb.toString()
    }

    companion object {
        const val MAX_TITLES = 3

        val SYSTEM = """
            You know book titles across languages. You get the title of one book as it stands on a non-English edition, its authors and the edition's language.
            Name the title or titles under which this same book by this author is published in English (for a book written in English: its original title). Give the exact published titles, without the author, the series name only if it is part of the title, the likeliest first, at most three. Do not translate word for word: if you do not know the book's English title, give an empty list.
            Answer with JSON only: {"titles":["..."]}
        """.trimIndent()
    }
}
