/*
 * Checks the Regions lookups. forLocale maps a locale tag to a policy, by country first, then by
 * language, else DEFAULT. forCountry trims its input and accepts lower case. audibleMarketplace
 * picks a store domain for a book language under a policy.
 */
package galvinix.core.discover

import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

/** Regions: locale and country lookup and the Audible store for a book language. */
class RegionsTest {
    @Test
    fun `picks the policy from a locale, country first`() {
        // de-AT and fr-BE fall back to their language's policy, and en-CA and en-ZA to US.
        // zh-Hant-TW, es-ES, the empty string and null all land on DEFAULT.
        val cases = mapOf(
            "pl-PL" to Regions.PL, "en_GB" to Regions.GB, "de-AT" to Regions.DE, "fr-BE" to Regions.FR,
            "en-CA" to Regions.US, "en-ZA" to Regions.US, "de" to Regions.DE, "zh-Hant-TW" to Regions.DEFAULT,
            "es-ES" to Regions.DEFAULT, "" to Regions.DEFAULT, null to Regions.DEFAULT,
        )
        for ((locale, policy) in cases) assertEquals(policy, Regions.forLocale(locale), "$locale")
        assertEquals(Regions.PL, Regions.DEFAULT)
        assertEquals(Regions.GB, Regions.forCountry(" gb "))
        // UK is not accepted in place of GB.
        assertNull(Regions.forCountry("UK"))
    }

    @Test
    fun `picks the Audible store for a book language`() {
        assertEquals("co.uk", Regions.audibleMarketplace("en", Regions.GB))
        // English keeps co.uk under GB but goes to com under DE. Japanese goes to co.jp whatever
        // the policy, Polish under DE uses de, and a missing language gives com.
        assertEquals("com", Regions.audibleMarketplace("en", Regions.DE))
        assertEquals("co.jp", Regions.audibleMarketplace("ja", Regions.US))
        assertEquals("de", Regions.audibleMarketplace("pl", Regions.DE))
        assertEquals("com", Regions.audibleMarketplace(null, Regions.PL))
    }
}
