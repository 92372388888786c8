package galvinix.core.discover

/**
 * One metadata source.
 *
 * [searchUrl] and [parse] are pure; only the default [search] touches [Http].
 */
interface BookSource {
    val name: String
    /**
     * Empty means no restriction is declared.
     */
    val regions: Set<String> get() = emptySet()
    val languages: Set<String> get() = emptySet()

    /** URL for `(query, language)` — may ignore either. Pure. */
    fun searchUrl(query: String, language: String?): String

    /** URL with source-specific [policy] filters; by default [policy] is ignored. */
    fun searchUrl(query: String, language: String?, policy: SearchPolicy): String =
        searchUrl(query, language)

    /** Parse the response body into hits. Pure. */
    fun parse(body: String): List<Hit>

    /** Request headers for this source. Default none. */
    fun headers(): Map<String, String> = emptyMap()

    /** True if this source supports [details]. */
    val canEnrich: Boolean get() = false

    /** A short description of [hit], or null if unknown. Default: [Hit.description]. */
    fun describe(http: Http, hit: Hit): String? = hit.description

    /**
     * Enrich an already-found hit with this source's data, or null if it has none here.
     * Default: no enrichment.
     */
    fun details(http: Http, hit: Hit): Hit? = null

    /** Default live search. */
    fun search(http: Http, query: String, language: String?): List<Hit> {
        val resp = http.get(searchUrl(query, language), headers())
        // Rate limiting and server errors count as the source being down, not a bad query.
        if (resp.status == 429 || resp.status >= 500)
            throw SourceUnavailable(name, "HTTP ${resp.status}")
        // Other non-ok statuses also throw; only the first 120 characters of the body go into the
        // message.
        if (!resp.ok) throw SourceUnavailable(name, "HTTP ${resp.status}: ${resp.body.take(120)}")
        return parse(resp.body)
    }
}
