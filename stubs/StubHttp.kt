// Stand-in for the online catalogues and the OpenRouter LLM service; in-process, no network; see README.
package galvinix.stubs

import galvinix.core.discover.Http
import galvinix.core.discover.HttpResponse
import galvinix.core.discover.Regions
import galvinix.core.discover.llm.Analyst
import galvinix.core.discover.llm.DescriptionJudge
import galvinix.core.discover.llm.OpenRouter
import galvinix.core.discover.llm.Ranker
import galvinix.core.discover.llm.TitleTranslator
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.net.URLDecoder
import java.text.Normalizer
import java.util.Locale

/** One audiobook of the stand-in catalogue (stubs/catalogue.json); [english] is its English title. */
@Serializable
data class Book(
    val id: Int, val title: String, val authors: List<String>, val narrators: List<String> = emptyList(),
    val series: String? = null, val sequence: String? = null, val year: String, val language: String,
    val runtimeMin: Int, val pages: Int, val isbn: String, val publisher: String, val description: String,
    val rating: Double, val ratingCount: Int, val cover: String, val english: String? = null,
)

/**
 * The network a caller hands to the library, so that the online jobs run on a machine without one.
 *
 * A GET of a stock source's search URL searches [books] for the query's words and answers in the
 * body that source's parse reads; a GET of a Polish hit's own page answers with what its details
 * and describe read; anything else is 404. A POST to [OpenRouter.URL] answers the library's four
 * prompts in OpenRouter's reply shape, computed from the request's own messages. [requests] logs
 * every call, so a test can see what the library asked.
 */
class StubHttp(val books: List<Book> = catalogue()) : Http {
    val requests = mutableListOf<String>()

    /**
     * The headers argument is ignored here, whereas the real sites receive every header sent.
     */
    override fun get(url: String, headers: Map<String, String>): HttpResponse {
        requests += "GET $url"
        val q = { key: String -> Regex("[?&]$key=([^&]*)").find(url)?.let { URLDecoder.decode(it.groupValues[1], "UTF-8") } }
        val polish = { search(q("phrase") ?: q("q")).filter { it.language == "pl" } }
        val body = when {
            // Any marketplace: the library picks it from the language and the policy.
            AUDIBLE.containsMatchIn(url) -> json(mapOf("products" to search(q("keywords")).map(::audible))).toString()
            url.startsWith("https://openlibrary.org/search.json?") -> json(mapOf("docs" to search(q("q")).map(::openLibrary))).toString()
            url.startsWith("https://www.googleapis.com/books/v1/volumes?") ->
                json(mapOf("items" to search(q("q"), q("langRestrict")).map(::google).ifEmpty { null })).toString()
            url.startsWith("https://lubimyczytac.pl/szukaj/ksiazki?") ->
                page("lubimyczytac.pl", polish().joinToString("\n", transform = ::lubimyCard))
            url.startsWith("https://www.taniaksiazka.pl/Search?") ->
                page("TaniaKsiazka.pl", polish().joinToString("\n", transform = ::taniaTile))
            else -> pageOf(url)
        }
        return if (body == null) HttpResponse(404, "Not Found") else HttpResponse(200, body)
    }

    override fun post(url: String, headers: Map<String, String>, body: String): HttpResponse {
        requests += "POST $url"
        if (url != OpenRouter.URL) return HttpResponse(404, "Not Found")
        val auth = headers.entries.firstOrNull { it.key.equals("Authorization", true) }?.value
        // Any non-empty bearer token passes here, while OpenRouter rejects keys it does not know.
        if (auth == null || !auth.startsWith("Bearer ") || auth.length <= 7) return error(401, "No auth credentials found")
        val request = Json.parseToJsonElement(body).jsonObject
        val said = request["messages"]!!.jsonArray.associate {
            it.jsonObject["role"]!!.jsonPrimitive.content to it.jsonObject["content"]!!.jsonPrimitive.content
        }
        val system = said["system"].orEmpty()
        val user = said["user"].orEmpty()
        // Only the library's four system prompts get an answer here; any other prompt returns 400,
        // where OpenRouter would pass it to the model.
        val content = when {
            system.startsWith(Analyst.SYSTEM) -> analyst(system, user)
            system == Ranker.SYSTEM -> ranker(user)
            system == DescriptionJudge.SYSTEM -> judge(user)
            system == TitleTranslator.SYSTEM -> translator(user)
            else -> return error(400, "stand-in: not a prompt of the library")
        }.toString()
        // About four characters a token; the cost is a made-up rate, enough for the library's sums.
        val (input, output) = body.length / 4 to content.length / 4
        val reply = mapOf(
            "id" to "gen-stand-in-${requests.size}",
            "model" to request["model"]?.jsonPrimitive?.content,
            "choices" to listOf(mapOf("index" to 0, "finish_reason" to "stop",
                "message" to mapOf("role" to "assistant", "content" to content))),
            "usage" to mapOf("prompt_tokens" to input, "completion_tokens" to output,
                "total_tokens" to input + output, "cost" to (input + output) * 1e-7),
        )
        return HttpResponse(200, json(reply).toString())
    }

    // ── Catalogue ───────────────────────────────────────────────────────────

    /** Books that carry every word of [query], the closest title first. */
    fun search(query: String?, language: String? = null): List<Book> {
        val asked = words(query.orEmpty())
        if (asked.isEmpty()) return emptyList()
        return books
            .filter { b -> (language == null || b.language == language) && words(b.text()).containsAll(asked) }
            .sortedByDescending { b -> words(b.title).count { it in asked } / words(b.title).size.toDouble() }
    }

    private fun Book.text() = listOf(title, series.orEmpty(), publisher).plus(authors).plus(narrators).joinToString(" ")

    private fun audible(b: Book) = mapOf(
        "asin" to "B0STUB%04d".format(b.id), "title" to b.title, "content_type" to "Product",
        "authors" to b.authors.map { mapOf("name" to it) }, "narrators" to b.narrators.map { mapOf("name" to it) },
        "series" to b.series?.let { listOf(mapOf("title" to it, "sequence" to b.sequence)) },
        "release_date" to "${b.year}-01-01", "language" to Locale.forLanguageTag(b.language).getDisplayLanguage(Locale.ENGLISH).lowercase(),
        "runtime_length_min" to b.runtimeMin, "publisher_name" to b.publisher,
        "merchandising_summary" to "<p>${esc(b.description)}</p>", "product_images" to mapOf("500" to b.cover),
        "rating" to mapOf("overall_distribution" to mapOf("average_rating" to b.rating, "num_ratings" to b.ratingCount)),
    )

    private fun openLibrary(b: Book) = mapOf(
        "key" to "/works/OL${b.id}W", "title" to b.title, "author_name" to b.authors,
        "first_publish_year" to b.year.toInt(), "language" to listOf(Locale.forLanguageTag(b.language).isO3Language),
        "isbn" to listOf(b.isbn), "publisher" to listOf(b.publisher), "number_of_pages_median" to b.pages, "cover_i" to b.id,
    )

    private fun google(b: Book) = mapOf(
        "id" to "stub${b.id}",
        "volumeInfo" to mapOf(
            "title" to b.title, "authors" to b.authors, "publisher" to b.publisher, "publishedDate" to b.year,
            "description" to b.description, "industryIdentifiers" to listOf(mapOf("type" to "ISBN_13", "identifier" to b.isbn)),
            "pageCount" to b.pages, "language" to b.language, "imageLinks" to mapOf("thumbnail" to b.cover),
            "canonicalVolumeLink" to "https://books.google.com/books/about/?id=stub${b.id}",
        ),
    )

    private fun page(site: String, content: String) = "<html><head><title>Szukaj - $site</title></head><body>\n$content\n</body></html>"

    private fun lubimyCard(b: Book) = """<div class="book-card"><a class="book-card__title" title="${esc(b.title)}" href="/ksiazka/${b.id}/${slug(b)}">${esc(b.title)}</a>
        |<div class="book-card__author">${b.authors.joinToString(", ") { """<a href="/autor/${b.id}/${slug(it)}">${esc(it)}</a>""" }}</div></div>""".trimMargin()

    private fun taniaTile(b: Book) = """<div class="product-container"><a class="cmp_m_prod_obrazek" href="/${slug(b)}-p-${b.id}.html" data-name="${esc(b.title)}" data-category="Audiobooki">
        |<img alt="" src="https://cf-tk.statiki.pl/images/${b.cover.substringAfterLast('/')}"></a>
        |<div class="prod-list__authors">${b.authors.joinToString(", ") { """<a class="cmp_m_prod_autor" href="/autor/${slug(it)}">${esc(it)}</a>""" }}</div></div>""".trimMargin()

    /** A Polish hit's own page: the lubimyczytac book page or the taniaksiazka product page. */
    private fun pageOf(url: String): String? {
        Regex("^https://lubimyczytac\\.pl/ksiazka/(\\d+)/").find(url)?.let { m ->
            val b = polishBook(m.groupValues[1]) ?: return null
            val ld = mapOf("@type" to "Book", "name" to b.title, "numberOfPages" to b.pages, "datePublished" to "${b.year}-01-01",
                "image" to b.cover, "isPartOfSeries" to b.series?.let { mapOf("name" to it, "position" to b.sequence) })
            return page("lubimyczytac.pl", """<script type="application/ld+json">${json(ld)}</script>
                |<h1>${esc(b.title)}</h1><div class="book__description" id="book-description"><p>${esc(b.description)}</p></div>""".trimMargin())
        }
        Regex("^https://www\\.taniaksiazka\\.pl/[^?]*-p-(\\d+)\\.html$").find(url)?.let { m ->
            val b = polishBook(m.groupValues[1]) ?: return null
            return page("TaniaKsiazka.pl", """<div class="desc-content"><article><p class="product-description__category">Kategoria: Audiobooki</p>
                |<p>${esc(b.description)}</p></article></div>""".trimMargin())
        }
        return null
    }

    private fun polishBook(id: String) = books.firstOrNull { it.id.toString() == id && it.language == "pl" }

    // ── LLM: each answer is computed from the prompt's own lines ────────────

    /** What the evidence lines of [PackText] say about the book on disk. */
    private class Evidence(user: String) {
        val folder = Regex("^Folder: \"(.*)\"", RegexOption.MULTILINE).find(user)?.groupValues?.get(1).orEmpty()
        val tags = line(user, "Tags: ")?.split(" | ")?.associate { it.substringBefore(": ") to it.substringAfter(": ") }.orEmpty()
        val files = line(user, "Files: ").orEmpty()
        private val offline = line(user, "Offline engine: title guess ").orEmpty()
        val title = Regex("^\"(.*?)\", author guess").find(offline)?.groupValues?.get(1)
            ?: tags["album"] ?: tags["title"] ?: folder.replace('.', ' ').replace('_', ' ')
        val author = Regex("author guess (.*?)(, series \"|, offline language guess)").find(offline)?.groupValues?.get(1)
            ?.takeIf { it != "none" } ?: tags["artist"] ?: tags["author"]
        val language = Regex("offline language guess: (\\w+)").find(offline)?.groupValues?.get(1)?.takeIf { it != "unknown" }
        val words = words(listOf(folder, files, title, author.orEmpty()).plus(tags.values).joinToString(" "))
    }

    /** Language, queries and guesses, as the Analyst asks; Polish letters anywhere mean Polish. */
    private fun analyst(system: String, user: String): JsonElement {
        val ev = Evidence(user)
        val userLanguage = Regex("The user's language is (\\w+)").find(system)
            ?.let { m -> Regions.all.firstOrNull { it.languageName == m.groupValues[1] }?.primaryLanguage }
        val language = ev.tags["language"]?.take(2)
            ?: "pl".takeIf { POLISH.containsMatchIn(ev.folder + ev.files + ev.tags.values) }
            ?: ev.language ?: userLanguage
        val queries = listOfNotNull(ev.title, ev.author?.let { "${ev.title} $it" }, ev.tags["album"]).distinct()
        return json(mapOf(
            "language" to language, "confidence" to if (ev.author != null) 0.7 else 0.4, "queries" to queries,
            "hint" to "title from the names on disk" + (ev.author?.let { ", author $it" } ?: ", no author named"),
            "title_guess" to ev.title, "author_guess" to ev.author,
        ))
    }

    /** The listed hits whose title shares words with the book, scored by shared words, author and runtime. */
    private fun ranker(user: String): JsonElement {
        val ev = Evidence(user.substringBefore("\nHITS ("))
        val runtime = Regex("HITS \\(book runtime ([\\d.]+) h\\)").find(user)?.groupValues?.get(1)?.toDouble()
        val ranking = Regex("^(\\d+)\\. \\[[^]]+] \"(.*?)\"(.*)$", RegexOption.MULTILINE).findAll(user).mapNotNull { m ->
            val title = words(m.groupValues[2])
            val shared = title.count { it in ev.words }
            if (shared == 0) return@mapNotNull null
            val rest = m.groupValues[3]
            val by = Regex(" by (.+?)(, read by |, \\d| \\(|, lang |, runtime |$)").find(rest)?.groupValues?.get(1).orEmpty()
            // A real runtime is the strongest clue, a page count (read aloud) the next best.
            val length = Regex("runtime ([\\d.]+) h|(\\d+ pages) \\(~([\\d.]+) h").find(rest)?.groupValues
            val reasons = mutableListOf("title shares $shared of ${title.size} words with the book")
            var score = 0.5 * shared / title.size
            if (words(by).any { it.length > 2 && it in ev.words }) { score += 0.2; reasons += "author named on disk" }
            if (length != null && runtime != null && runtime > 0) {
                val hours = length[1].ifEmpty { length[3] }.toDouble()
                val what = length[2].ifEmpty { "runtime" } + " ≈ $hours h"
                val off = Math.abs(hours - runtime) / runtime
                if (off <= 0.05) { score += if (length[2].isEmpty()) 0.3 else 0.15; reasons += "$what fits $runtime h" }
                if (off > 0.35) { score -= 0.2; reasons += "$what, not $runtime h" }
            }
            mapOf("hit" to m.groupValues[1].toInt(), "score" to score.coerceIn(0.05, 0.95),
                "reason" to reasons.joinToString("; "), "form" to null)
        }.sortedByDescending { it["score"] as Double }.toList()
        return json(mapOf("ranking" to ranking, "knowledge" to emptyList<Any>()))
    }

    /** Same when the searched words hold the result's title and one of its authors; other when they name someone else. */
    private fun judge(user: String): JsonElement {
        val asked = words(line(user, "Searched for: ").orEmpty())
        val verdicts = Regex("^\\[(\\d+)] title: (.*)$", RegexOption.MULTILINE).findAll(user).map { m ->
            val parts = m.groupValues[2].split(" | ")
            val title = words(parts[0])
            val authors = parts.firstOrNull { it.startsWith("authors: ") }?.let { words(it) - "authors" }.orEmpty().filter { it.length > 2 }
            val v = when {
                !asked.containsAll(title) -> "other"
                authors.any { it in asked } -> "same"
                authors.isNotEmpty() && (asked - title).isNotEmpty() -> "other"
                else -> "unsure"
            }
            mapOf("i" to m.groupValues[1].toInt(), "v" to v)
        }.toList()
        return json(mapOf("verdicts" to verdicts))
    }

    /** The English titles the stand-in knows for the asked title and author: its catalogue's, none else. */
    private fun translator(user: String): JsonElement {
        val title = words(line(user, "Title: ").orEmpty())
        val authors = words(line(user, "Authors: ").orEmpty())
        val titles = books.filter { words(it.title) == title && (authors.isEmpty() || words(it.authors.joinToString(" ")).any { w -> w in authors }) }
            .mapNotNull { it.english ?: it.title.takeIf { _ -> it.language == "en" } }
        return json(mapOf("titles" to titles.distinct()))
    }

    private fun error(status: Int, message: String) =
        HttpResponse(status, json(mapOf("error" to mapOf("code" to status, "message" to message))).toString())

    companion object {
        private val AUDIBLE = Regex("^https://api\\.audible\\.[a-z.]+/1\\.0/catalog/products\\?")
        private val POLISH = Regex("[ąćęłńóśźżĄĆĘŁŃÓŚŹŻ]")

        /** The books of stubs/catalogue.json, which the build copies beside this class. */
        fun catalogue(): List<Book> = Json.decodeFromString(
            ListSerializer(Book.serializer()),
            StubHttp::class.java.getResource("catalogue.json")!!.readText(),
        )

        /** Lowercase words without diacritics, so "Chłopi" and "chlopi" are one word. */
        fun words(s: String): Set<String> =
            Normalizer.normalize(s, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "").replace('ł', 'l').replace('Ł', 'L')
                .lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }.toSet()

        private fun line(text: String, prefix: String) = text.lines().firstOrNull { it.startsWith(prefix) }?.removePrefix(prefix)
        private fun slug(b: Book) = slug(b.title + " " + b.authors.first())
        private fun slug(s: String) = words(s).joinToString("-")
        private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

        /** Maps, lists, numbers and strings to JSON; null map values are left out. */
        fun json(v: Any?): JsonElement = when (v) {
            null -> JsonNull
            is JsonElement -> v
            is Number -> JsonPrimitive(v)
            is Map<*, *> -> JsonObject(v.filterValues { it != null }.entries.associate { it.key.toString() to json(it.value) })
            is Iterable<*> -> JsonArray(v.map(::json))
            else -> JsonPrimitive(v.toString())
        }
    }
}
