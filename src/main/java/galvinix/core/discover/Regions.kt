package galvinix.core.discover

/**
 * Known regional search policies. Pure data; [Regions.forLocale] and
 * [Regions.forCountry] pick the right one.
 */
object Regions {
    /**
     * Polish searches Polish first, then English, on the .com Audible store.
     */
    val PL = SearchPolicy("PL", listOf("pl", "en"), "com",
        listOf("lubimyczytac", "taniaksiazka"), "Polish")
    val US = SearchPolicy("US", listOf("en"), "com", emptyList(), "English")
    val GB = SearchPolicy("GB", listOf("en"), "co.uk", emptyList(), "English")
    val FR = SearchPolicy("FR", listOf("fr", "en"), "fr", emptyList(), "French")
    val DE = SearchPolicy("DE", listOf("de", "en"), "de", emptyList(), "German")
    val DEFAULT = PL
    val all: List<SearchPolicy> = listOf(PL, US, GB, FR, DE)

    /**
     * Several countries share a policy: AT and CH use DE, BE uses FR, and CA, IE, AU and NZ use
     * the English stores.
     */
    private val byCountry = mapOf(
        "PL" to PL, "US" to US, "GB" to GB, "UK" to GB, "FR" to FR, "DE" to DE,
        "AT" to DE, "CH" to DE,               // German-speaking → Audible DE + German language
        "BE" to FR,                            // Belgium → French Audible store
        "CA" to US, "IE" to GB, "AU" to GB, "NZ" to GB,   // English-country stores
    )
    private val byLanguage = mapOf("pl" to PL, "en" to US, "fr" to FR, "de" to DE)

    /**
     * Matches only the five policy region codes, so aliases such as "UK" or "AT" return null here;
     * they resolve only through forLocale.
     */
    fun forCountry(code: String?): SearchPolicy? {
        val c = code?.trim()?.uppercase() ?: return null
        return all.firstOrNull { it.region == c }
    }

    /**
     * Resolve a region from a BCP-47 locale tag ("pl-PL", "en-US", …). The
     * country part wins when it maps to a known policy; otherwise the language
     * part; otherwise [DEFAULT].
     */
    fun forLocale(locale: String?): SearchPolicy {
        val parts = (locale ?: "").trim().split('-', '_').filter { it.isNotEmpty() }
        if (parts.isEmpty()) return DEFAULT
        // Only a two-letter subtag after the language counts as a country, so "zh-Hant-TW" yields
        // TW. An unmapped country then defers to the language.
        val country = parts.drop(1).firstOrNull { it.length == 2 }?.uppercase()
        val language = parts[0].lowercase().takeIf { it.length == 2 }
        // Example: "en-CA" gives US via the country, "en-ZA" falls back to US via "en", and
        // "es-ES" gives PL.
        return country?.let { byCountry[it] } ?: language?.let { byLanguage[it] } ?: DEFAULT
    }

    /**
     * The Audible marketplace to query for [language]. A known book language
     * picks its store; English uses the co.uk store when [policy] does and .com
     * otherwise. Any other or missing language falls back to [policy]'s
     * marketplace.
     */
    fun audibleMarketplace(language: String?, policy: SearchPolicy): String = when (language) {
        "en" -> if (policy.audibleMarketplace == "co.uk") "co.uk" else "com"
        "de" -> "de"
        "fr" -> "fr"
        "es" -> "es"
        "it" -> "it"
        "ja" -> "co.jp"
        else -> policy.audibleMarketplace
    }
}
