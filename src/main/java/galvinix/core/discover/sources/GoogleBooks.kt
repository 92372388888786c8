/*
 * Builds Google Books volume-search URLs and turns their JSON responses into Hit records. The
 * class adds an optional API key to the URL, and the companion object does all the parsing. The
 * companion also serves as a keyless source by handing URL building to a keyless instance. A body
 * that isn't JSON, or that carries an error object, raises SourceUnavailable instead of returning
 * an empty result.
 */
package galvinix.core.discover.sources

import galvinix.core.discover.BookSource
import galvinix.core.discover.Hit
import galvinix.core.discover.LanguageCodes
import galvinix.core.discover.SourceUnavailable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class GoogleBooks(private val apiKey: String? = null) : BookSource {

    override val name = "google-books"

    override fun searchUrl(query: String, language: String?): String = buildString {
        append("https://www.googleapis.com/books/v1/volumes?q=")
        append(Url.encode(query))
        append("&maxResults=10&printType=books")
        // The language is appended as given, while the query is encoded.
        if (language != null) append("&langRestrict=").append(language)
        // A null, empty or blank key leaves the key parameter out.
        if (!apiKey.isNullOrBlank()) append("&key=").append(apiKey)
    }

    override fun parse(body: String): List<Hit> = Companion.parse(body)

    companion object : BookSource {
        override val name = "google-books"

        private val json = Json { ignoreUnknownKeys = true }

        override fun searchUrl(query: String, language: String?): String =
            GoogleBooks().searchUrl(query, language)

        override fun parse(body: String): List<Hit> {
            val root = runCatching { json.parseToJsonElement(body).jsonObject }
                .getOrElse { throw SourceUnavailable(name, "not json: ${body.take(80)}") }

            // An `error` object in the body means the source failed, not that nothing matched.
            root["error"]?.jsonObject?.let { err ->
                throw SourceUnavailable(name, err.str("message") ?: err.toString().take(200))
            }

            // A body with no items array counts as no matches, not as a failure.
            val items = root["items"]?.jsonArray ?: return emptyList()
            return items.mapNotNull { el ->
                val obj = el.jsonObject
                // Volumes without volumeInfo or a non-blank title are dropped and don't stop the
                // rest from parsing.
                val info = obj["volumeInfo"]?.jsonObject ?: return@mapNotNull null
                val title = info.str("title") ?: return@mapNotNull null
                val identifiers = info["industryIdentifiers"]?.jsonArray
                    ?.map { it.jsonObject }.orEmpty()
                Hit(
                    source = name,
                    title = title,
                    authors = info.strList("authors"),
                    subtitle = info.str("subtitle"),
                    year = info.str("publishedDate")?.take(4)?.takeIf { it.length == 4 && it.all(Char::isDigit) },
                    language = LanguageCodes.toTwoLetter(info.str("language")),
                    url = info.str("canonicalVolumeLink") ?: info.str("infoLink"),
                    sourceId = obj.str("id"),
                    isbn = (identifiers.firstOrNull { it.str("type") == "ISBN_13" }
                        ?: identifiers.firstOrNull())?.str("identifier"),
                    publisher = info.str("publisher"),
                    description = info.str("description"),
                    pages = info.str("pageCount")?.toIntOrNull(),
                    imageUrl = info["imageLinks"]?.jsonObject?.str("thumbnail")
                        ?.replaceFirst("http://", "https://"),
                )
            }
        }
    }
}

/**
 * Only primitives count, so a numeric pageCount 320 yields "320". A JSON null, blank text or the
 * literal text "null" all give null.
 */
fun JsonObject.str(key: String): String? =
    (this[key] as? JsonPrimitive)?.content?.takeIf { it.isNotBlank() && it != "null" }

/**
 * A value that isn't an array gives an empty list, and so does an array with any non-primitive
 * element.
 */
fun JsonObject.strList(key: String): List<String> =
    this[key]?.let { runCatching { it.jsonArray.map { e -> e.jsonPrimitive.content } }.getOrNull() } ?: emptyList()
