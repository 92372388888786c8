/*
 * Builds Audible catalog API search URLs and turns the JSON reply into Hit records. An instance
 * keeps a search policy that, together with the query language, picks the marketplace. The
 * companion is a BookSource of its own whose searches go through a private US-policy instance, and
 * both share one parser. The parser raises SourceUnavailable for a reply that is not JSON or is an
 * error document, but returns an empty list for a reply with no products.
 */
package galvinix.core.discover.sources

import galvinix.core.discover.BookSource
import galvinix.core.discover.Hit
import galvinix.core.discover.LanguageCodes
import galvinix.core.discover.Regions
import galvinix.core.discover.SearchPolicy
import galvinix.core.discover.SourceUnavailable

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Audible via its public catalog API.
 */
class Audible(private val policy: SearchPolicy = Regions.DEFAULT) : BookSource {

    override val name = NAME

    /**
     * Defers to the three-argument form, passing the policy given at construction.
     */
    override fun searchUrl(query: String, language: String?): String =
        searchUrl(query, language, policy)

    // The marketplace follows the language and the search policy.
    override fun searchUrl(query: String, language: String?, policy: SearchPolicy): String {
        val market = Regions.audibleMarketplace(language, policy)
        // The marketplace value becomes the end of the API host name, so each marketplace is
        // queried on its own host; the query goes through Url.encode and results are capped at
        // ten.
        return "https://api.audible.$market/1.0/catalog/products" +
            "?keywords=${Url.encode(query)}&num_results=10" +
            "&response_groups=product_desc,product_attrs,contributors,series,media,rating" +
            "&products_sort_by=Relevance"
    }

    /**
     * Parsing does not depend on the policy, so every instance uses the companion's parser.
     */
    override fun parse(body: String): List<Hit> = Companion.parse(body)

    companion object : BookSource {
        const val NAME = "audible"

        private val json = Json { ignoreUnknownKeys = true }

        /** The companion's own searches go to the US marketplace. */
        private val US = Audible(Regions.US)

        override val name = NAME
        override fun searchUrl(query: String, language: String?): String =
            US.searchUrl(query, language)

        override fun parse(body: String): List<Hit> {
            // Not JSON at all: mark the source unavailable
            val root = runCatching { json.parseToJsonElement(body).jsonObject }
                .getOrElse { throw SourceUnavailable(name, "not json: ${body.take(80)}") }

            // A failure comes as a document with a message and no products;
            // it must not read as a search without books.
            if (root["message"] != null && root["products"] == null) {
                // The message element is turned back into JSON text, so a string message keeps its
                // quotes, and is cut to 200 characters.
                throw SourceUnavailable(name, root["message"].toString().take(200))
            }

            // Podcasts are not audiobooks and are dropped.
            val products = root["products"]?.jsonArray ?: return emptyList()
            return products.mapNotNull { el ->
                val p = el.jsonObject
                if (p.str("content_type") == "Podcast") return@mapNotNull null
                // Two separate checks drop podcasts: an exact content type match, and any delivery
                // type that contains the word.
                if (p.str("content_delivery_type")?.contains("Podcast") == true) return@mapNotNull null
                // A product with no title is skipped; every other field may be missing and becomes
                // null.
                val title = p.str("title") ?: return@mapNotNull null
                val asin = p.str("asin")
                val ratingDist = (p["rating"] as? JsonObject)?.get("overall_distribution") as? JsonObject
                // A count that does not parse as an integer becomes null, which also suppresses
                // the rating below.
                val ratingCount = ratingDist?.str("num_ratings")?.toIntOrNull()
                // Only the first series entry is used.
                val seriesEl = p["series"]?.jsonArray?.firstOrNull()?.jsonObject
                // The issue date is the fallback, and the year is its first four characters, so
                // "2019-03-05" gives "2019".
                val date = p.str("release_date") ?: p.str("issue_date")
                // Minutes are read as a double, so 625 becomes runtimeSec 37500.0 below.
                val runtimeMin = p["runtime_length_min"]?.jsonPrimitive?.content?.toDoubleOrNull()
                // "product_images" maps sizes to URLs; "500" is preferred, else the first one
                val cover = p["product_images"]?.jsonObject?.let { imgs ->
                    imgs.str("500") ?: imgs.keys.firstOrNull()?.let { imgs.str(it) }
                }
                // The average rating is kept only if the count and the average are both above
                // zero. An average of 4.6 with zero ratings gives a null rating but a ratingCount
                // of 0.
                Hit(
                    source = name,
                    title = title,
                    authors = names(p, "authors"),
                    narrators = names(p, "narrators"),
                    subtitle = p.str("subtitle"),
                    series = seriesEl?.str("title"),
                    sequence = seriesEl?.str("sequence"),
                    year = date?.take(4),
                    language = LanguageCodes.toTwoLetter(p.str("language")),
                    runtimeSec = runtimeMin?.let { it * 60 },
                    url = asin?.let { "https://www.audible.com/pd/$it" },
                    sourceId = asin,
                    publisher = p.str("publisher_name"),
                    description = p.str("merchandising_summary")?.replace(Regex("<[^>]+>"), "")?.trim(),
                    imageUrl = cover,
                    // Only shown when at least one rating stands behind it
                    rating = ratingDist?.let { it.str("average_rating")?.toDoubleOrNull() }
                        ?.takeIf { (ratingCount ?: 0) > 0 && it > 0.0 },
                    ratingCount = ratingCount,
                )
            }
        }

        // Returns the name of each entry under the key, skipping entries without one; a missing
        // key gives an empty list.
        private fun names(parent: JsonObject, key: String): List<String> =
            parent[key]?.jsonArray?.mapNotNull { it.jsonObject.str("name") } ?: emptyList()
    }
}
