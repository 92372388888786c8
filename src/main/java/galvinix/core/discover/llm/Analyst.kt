/*
 * Turns an evidence pack and a search policy into a system and user prompt pair for a language
 * model, and reads the model's reply back into an Analysis. The reply may contain other text
 * around the JSON, and any field that is missing or of the wrong type falls back to its default.
 * The text helper below is what parse uses for its string fields.
 */
package galvinix.core.discover.llm

import galvinix.core.discover.EvidencePack
import galvinix.core.discover.Regions
import galvinix.core.discover.SearchPolicy
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

/**
 * Builds the prompt asking a language model for the book's language, search queries
 * and title/author guesses, and parses its JSON reply into an [Analysis].
 */
object Analyst {
    /**
     * The reply keys named here (language, confidence, queries, hint, title_guess, author_guess)
     * are the exact keys parse reads, so renaming one needs the same change in parse.
     */
    val SYSTEM = """
        You are helping identify an audiobook from the files a person has on disk. You see folder and file names, tags, chapter
        titles, runtime and what an offline rule engine already concluded. Your job is to say what language the book is in and
        what to search for; you are NOT the final judge. Never invent facts: a guess is a guess, say so with a low confidence.
        Reply with one JSON object and nothing else:
        {"language": "<ISO 639-1 code of the book's language>", "confidence": <0..1>,
         "queries": ["<2-4 search queries: title-ish, title+author-ish, native-language variant>"],
         "hint": "<one sentence of useful context, e.g. 'Trawa is Polish for grass; a Polish novel of that title exists'>",
         "title_guess": "<most likely title or null>", "author_guess": "<most likely author or null>"}
        Rules: the user's own language is given below; names, diacritics or words in that language mean the book is in it,
        and an ambiguous name is more likely in the user's language than in any other. A title that is a translation should
        get a query in the original language too. Queries are plain words, no quotes, no site: operators.
        If the copy looks like a summary, abridgement, dramatization or excerpt of a known book (very short runtime for a famous
        title, "summary"/"streszczenie"/"abridged" in names or tags), aim everything at the ORIGINAL book: queries for the
        original title and its real author, title_guess/author_guess = the original, and say in the hint what form this copy is.
    """.trimIndent()

    /**
     * Because + binds tighter than the infix to, this yields a Pair: first is SYSTEM plus a line
     * naming the policy's language and region, and second is the rendered evidence text.
     */
    fun prompt(pack: EvidencePack, policy: SearchPolicy = Regions.DEFAULT) =
        SYSTEM + "\nThe user's language is ${policy.languageName} (region ${policy.region}); English is the usual second language." to PackText.render(pack)

    fun parse(content: String): Analysis {
        // If no JSON object can be found in the reply, the result is an Analysis with every field
        // at its default.
        val o = LenientJson.firstObject(content) ?: return Analysis()
        // Language is lowercased and cut to two characters, so "PL-pl" becomes "pl". Confidence is
        // null when it is not numeric. Queries drop non-string and blank entries, trim the rest
        // and remove duplicates in first-seen order.
        return Analysis(
            language = o.text("language")?.lowercase()?.take(2),
            confidence = (o["confidence"] as? JsonPrimitive)?.doubleOrNull,
            queries = (o["queries"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content?.trim()?.takeIf(String::isNotEmpty) }
                ?.distinct() ?: emptyList(),
            hint = o.text("hint"),
            titleGuess = o.text("title_guess"),
            authorGuess = o.text("author_guess"),
        )
    }
}

/** Read a string field; `null` and blank both come back as `null`. */
internal fun JsonObject.text(key: String): String? =
    (this[key]?.takeIf { it !is JsonNull } as? JsonPrimitive)?.content?.trim()
        ?.takeIf { it.isNotEmpty() && it != "null" }

/** A JSON primitive read as a `Double`, or null when it is not a primitive or does not parse as one. */
internal fun JsonElement?.asDouble(): Double? =
    (this as? JsonPrimitive)?.doubleOrNull
