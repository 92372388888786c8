/*
 * Builds an Open Library search URL and turns the JSON reply into Hit records. searchUrl asks for
 * at most ten docs and names only the fields that parse reads, so the two must change together.
 * parse throws SourceUnavailable for a body that is not JSON or that carries an error key, and
 * otherwise maps each doc that has a title to a Hit.
 */
package galvinix.core.discover.sources

import galvinix.core.discover.BookSource
import galvinix.core.discover.Hit
import galvinix.core.discover.LanguageCodes
import galvinix.core.discover.SourceUnavailable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Open Library (openlibrary.org) — open, key-free catalogue of books.
 */
object OpenLibrary : BookSource {
    override val name = "open-library"
    private val json = Json { ignoreUnknownKeys = true }

    override fun searchUrl(query: String, language: String?) =
        "https://openlibrary.org/search.json?q=${Url.encode(query)}" +
            "&limit=10&fields=key,title,subtitle,author_name,first_publish_year,language,isbn,publisher,number_of_pages_median,cover_i"

    override fun parse(body: String): List<Hit> {
        val root = try {
            json.parseToJsonElement(body).jsonObject
        } catch (e: Throwable) {
            // Only the first 80 characters of the body go into the message, which keeps it short
            // when the reply is an HTML page.
            throw SourceUnavailable(name, "not json: ${body.take(80)}")
        }
        // Open Library reports errors as { "error": ... }.
        root["error"]?.let { throw SourceUnavailable(name, it.toString().take(200)) }
        // A reply without a docs array yields no hits instead of an error.
        val docs = root["docs"]?.jsonArray ?: return emptyList()
        return docs.mapNotNull { el ->
            val o = el.jsonObject
            val title = o.str("title") ?: return@mapNotNull null
            // With no key, both url and sourceId are null.
            val key = o.str("key")
            val languages = o["language"]?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty()
            Hit(
                source = name,
                title = title,
                authors = o.strList("author_name"),
                subtitle = o.str("subtitle"),
                year = o["first_publish_year"]?.jsonPrimitive?.content,
                language = pickLanguage(languages),
                publisher = o.strList("publisher").firstOrNull(),
                isbn = o.strList("isbn").firstOrNull(),
                pages = o.str("number_of_pages_median")?.toIntOrNull(),
                url = key?.let { "https://openlibrary.org$it" },
                sourceId = key?.substringAfterLast('/'),
                imageUrl = o.str("cover_i")?.let { "https://covers.openlibrary.org/b/id/$it-L.jpg" },
            )
        }
    }

    // First listed language code, normalised to two letters.
    private fun pickLanguage(languages: List<String>): String? =
        LanguageCodes.toTwoLetter(languages.firstOrNull())
}
