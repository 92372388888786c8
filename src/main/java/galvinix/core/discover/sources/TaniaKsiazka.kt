package galvinix.core.discover.sources

import galvinix.core.discover.BookSource
import galvinix.core.discover.DescriptionText
import galvinix.core.discover.Hit
import galvinix.core.discover.Http
import galvinix.core.discover.SourceUnavailable

/**
 * Taniaksiazka.pl — Polish bookseller. Name, author, cover, `…-p-<id>.html`
 * link and the shop's own category are all inline in the search tiles, so one
 * request answers a whole query with no per-hit follow-up.
 *
 * Tiles outside the book categories (`Książki` / `Audiobooki` / `Ebooki` /
 * `Komiks`) are skipped.
 */
object TaniaKsiazka : BookSource {
    override val name = "taniaksiazka"
    override val regions = setOf("PL")
    override val languages = setOf("pl")

    private const val BASE = "https://www.taniaksiazka.pl"

    private val PRODUCT = Regex("<a\\b[^>]*cmp_m_prod_obrazek[^>]*>")
    private val HREF = Regex("""href="(/[^"]*-p-(\d+)\.html)"""")
    private val NAME = Regex("""data-name="([^"]*)"""")
    private val CATEGORY = Regex("""data-category="([^"]*)"""")
    private val AUTHOR = Regex("""cmp_m_prod_autor"[^>]*>([^<]+)<""")

    // A tile is kept only if its category starts with one of these.
    private val BOOK_CATEGORIES = listOf("Książki", "Audiobooki", "Ebooki", "Komiks")

    private val IMAGE = Regex("""<img[^>]*\ssrc="(https://cf-tk\.statiki\.pl/images/[^"]+)"""")

    // Description on the product page, read by [describe].
    private val ARTICLE =
        Regex("""<div class="desc-content">\s*<article>(.*?)</article>""", RegexOption.DOT_MATCHES_ALL)

    // Category line inside the article, stripped from the description.
    private val SHOP_LINE =
        Regex("""<p class="product-description__category">.*?</p>""", RegexOption.DOT_MATCHES_ALL)

    /**
     * The description only lives on the product page, which search never
     * visits: the follow-up fetch ([describe]) reads it there.
     */
    fun parseDescription(body: String): String? =
        ARTICLE.find(body)?.groupValues?.get(1)
            ?.let { DescriptionText.clean(it.replace(SHOP_LINE, "")) }

    /**
     * Returns the description the hit already carries without a request. Otherwise it fetches the
     * product page, and any non-ok response yields null instead of an error.
     */
    override fun describe(http: Http, hit: Hit): String? {
        hit.description?.let { return it }
        val url = hit.url ?: return null
        val page = http.get(url, headers())
        return if (page.ok) parseDescription(page.body) else null
    }

    override fun searchUrl(query: String, language: String?) =
        "$BASE/Search?q=${Url.encode(query)}"

    override fun headers() = mapOf("Accept-Language" to "pl,en;q=0.5")

    override fun parse(body: String): List<Hit> {
        // A page that never mentions the shop's name is treated as a block or error page rather
        // than as an empty result.
        if (!body.lowercase().contains("taniaksiazka")) {
            throw SourceUnavailable(name, "unexpected page: ${Html.text(body).take(80)}")
        }
        val seen = HashSet<String>()
        // Each match is only the opening anchor tag, so the href, name and category must sit in
        // its attributes.
        return PRODUCT.findAll(body).mapNotNull { div ->
            val tile = div.value
            val href = HREF.find(tile) ?: return@mapNotNull null
            val slug = href.groupValues[1]
            val id = href.groupValues[2]
            val rawName = NAME.find(tile)?.groupValues?.get(1) ?: return@mapNotNull null
            val category = CATEGORY.find(tile)?.groupValues?.get(1).orEmpty()
            // A missing category becomes empty and so fails every prefix check, dropping the tile.
            if (BOOK_CATEGORIES.none { category.startsWith(it) }) return@mapNotNull null
            // The same product can appear in several tiles; only the first occurrence of an id is
            // kept.
            if (!seen.add(id)) return@mapNotNull null

            // Authors and cover come after the anchor, so they are searched in the next 2500
            // characters, clipped at the end of the body. This window can reach into the following
            // tile.
            val around = body.substring(div.range.last, minOf(body.length, div.range.last + 2500))
            // Without the marker the block is empty and the hit has no authors.
            val authorBlock = around.substringAfter("prod-list__authors", "").substringBefore("</div>")
            val authors = AUTHOR.findAll(authorBlock)
                .map { Html.text(it.groupValues[1]) }
                .filter { it.isNotEmpty() }
                .toList()

            val cover = IMAGE.find(around)?.groupValues?.get(1)
            // No description here; it arrives through [describe].
            Hit(
                source = name,
                title = Html.text(rawName),
                authors = authors,
                language = "pl",
                url = "$BASE$slug",
                sourceId = id,
                imageUrl = cover,
            )
        }.toList()
    }
}
