package galvinix.core.discover.sources

import galvinix.core.discover.BookSource
import galvinix.core.discover.DescriptionText
import galvinix.core.discover.Hit
import galvinix.core.discover.Http
import galvinix.core.discover.SourceUnavailable

/**
 * Lubimy Czytać — Polish. Search results are scraped from the server-rendered HTML card list;
 * the book page fills in the rest.
 */
object LubimyCzytac : BookSource {
    override val name = "lubimyczytac"
    override val regions = setOf("PL")
    override val languages = setOf("pl")

    override fun searchUrl(query: String, language: String?) =
        "https://lubimyczytac.pl/szukaj/ksiazki?phrase=${Url.encode(query)}"

    /** e.g. `<a class="book-card__title"\n    title="..."\n    href="/ksiazka/123/...">` */
    private val CARD =
        Regex(
            """<a class="book-card__title"\s+title="([^"]*)"\s+href="([^"]+)"[^>]*>.*?<div class="book-card__author">(.*?)</div>""",
            setOf(RegexOption.DOT_MATCHES_ALL),
        )
    private val AUTHOR = Regex("""<a[^>]*href="[^"]*/autor/[^"]*"[^>]*>([^<]+)</a>""")

    // Fields of the book page's schema.org `Book` data.
    private val PAGES = Regex("""\"numberOfPages\"\s*:\s*\"?(\d{1,5})""")
    /**
     * Only the leading four-digit year is kept, so a full date like 2019-05-01 gives "2019".
     */
    private val PUBLISHED = Regex("""\"datePublished\"\s*:\s*\"(\d{4})""")

    // Cover image URL; its slashes may be JSON-escaped.
    private val IMAGE = Regex("""\"image\"\s*:\s*\"(https?:[^\"]+)\"""")

    // Series name and its position, which may be quoted, a bare number or null.
    private val SERIES =
        Regex(
            """\"isPartOfSeries\"\s*:\s*\{[^}]*?\"name\"\s*:\s*\"([^\"]+)\"[^}]*?\"position\"\s*:\s*(?:\"([^\"]*)\"|(\d+)|null)""",
        )

    // The blurb: `div#book-description`.
    private val DESCRIPTION =
        Regex(
            """<div class="book__description[^"]*" id="book-description">(.*?)</div>""",
            setOf(RegexOption.DOT_MATCHES_ALL),
        )

    /**
     * Pulls what the listing cards omit — pages, publication year, series, cover and description —
     * from the book page. Fields the page doesn't carry stay null.
     */
    fun parseDetails(body: String): Details =
        Details(
            pages = PAGES.find(body)?.groupValues?.get(1)?.toIntOrNull()?.takeIf { it > 0 },
            year = PUBLISHED.find(body)?.groupValues?.get(1),
            series = SERIES.find(body)?.groupValues?.get(1)?.replace("\\/", "/")?.let(Html::text),
            sequence = SERIES.find(body)?.let { it.groupValues[2].ifEmpty { it.groupValues[3] }.takeIf { v -> v.isNotEmpty() } },
            imageUrl = IMAGE.find(body)?.groupValues?.get(1)?.replace("\\/", "/"),
            description = DESCRIPTION.find(body)?.groupValues?.get(1)?.let(DescriptionText::clean),
        )

    data class Details(
        val pages: Int? = null,
        val year: String? = null,
        val series: String? = null,
        val sequence: String? = null,
        val imageUrl: String? = null,
        val description: String? = null,
    )

    fun enrich(
        hit: Hit,
        body: String,
    ): Hit {
        val d = parseDetails(body)
        // Values already on the hit win; the book page only fills fields that are still null.
        return hit.copy(
            pages = hit.pages ?: d.pages,
            year = hit.year ?: d.year,
            series = hit.series ?: d.series,
            sequence = hit.sequence ?: d.sequence,
            imageUrl = hit.imageUrl ?: d.imageUrl,
            description = hit.description ?: d.description,
        )
    }

    // Search results carry no pages, year, series or cover; the book page does.
    override val canEnrich = true

    override fun details(
        http: Http,
        hit: Hit,
    ): Hit? {
        // A hit without a URL cannot be looked up, so there is nothing to enrich.
        val url = hit.url ?: return null
        val r = http.get(url, headers())
        // A failed request yields null rather than the unchanged hit.
        return if (r.ok) enrich(hit, r.body) else null
    }

    /**
     * A description already on the hit is returned without a request.
     */
    override fun describe(
        http: Http,
        hit: Hit,
    ): String? =
        hit.description
            ?: hit.url
                ?.let { url -> http.get(url, headers()).takeIf { it.ok }?.let { parseDetails(it.body).description } }

    override fun headers() = mapOf("Accept-Language" to "pl,en;q=0.5")

    override fun parse(body: String): List<Hit> {
        // A page of the site without cards parses to nothing, like an empty search. A body with
        // neither marker is not a result page at all; report it instead of guessing.
        if (!body.contains("book-card") && !body.lowercase().contains("lubimyczytac")) {
            // Only the first 80 characters of the page text go into the message, to keep it short.
            throw SourceUnavailable(name, "unexpected page: ${Html.text(body).take(80)}")
        }
        val seen = HashSet<String>()
        return CARD.findAll(body).mapNotNull { m ->
            val title = Html.text(m.groupValues[1]).takeIf { it.isNotEmpty() } ?: return@mapNotNull null
            val href = Html.text(m.groupValues[2])
            // Relative hrefs such as /ksiazka/123/... are resolved against the site root.
            val url = if (href.startsWith("http")) href else "https://lubimyczytac.pl$href"
            // Deduplicates on the absolute URL, so the same book linked both relatively and
            // absolutely yields one hit; the first card wins.
            if (!seen.add(url)) return@mapNotNull null
            // Only links into /autor/ pages inside the card's author block count as authors; empty
            // names are skipped.
            val authors = AUTHOR.findAll(m.groupValues[3]).map { Html.text(it.groupValues[1]) }.filter { it.isNotEmpty() }.toList()
            Hit(
                source = name,
                title = title,
                authors = authors,
                language = "pl",
                url = url,
                sourceId = Regex("""/ksiazka/(\d+)/""").find(url)?.groupValues?.get(1),
            )
        }.toList()
    }
}
