package galvinix.core.discover

/**
 * Multi-source cover search: queries the given [BookSource]s in order and dedupes by image URL.
 *
 * A source that fails or answers with an error status contributes nothing.
 */
class CoverFinder(private val http: Http, private val sources: List<BookSource>) {
    fun find(query: String, policy: SearchPolicy, language: String? = null): List<CoverHit> {
        val seen = HashSet<String>()
        val out = ArrayList<CoverHit>()
        for (source in sources) {
            val hits = try {
                val resp = http.get(source.searchUrl(query, language, policy), source.headers())
                // Unlike the default search, an error status here is skipped silently and never
                // throws.
                if (!resp.ok) continue
                source.parse(resp.body)
            } catch (e: SourceUnavailable) {
                continue
            } catch (e: RuntimeException) {
                continue                         // parser errors: skip source
            }
            for (h in hits) {
                // Hits without a usable image URL add nothing to the result.
                val img = h.imageUrl?.takeIf { it.isNotBlank() } ?: continue
                // The first source to yield an image URL keeps it, so source order decides which
                // metadata survives.
                if (seen.add(img)) out += CoverHit(img, h.title, h.authors, h.source,
                    h.year, h.language, h.url)
            }
        }
        return out
    }
}
