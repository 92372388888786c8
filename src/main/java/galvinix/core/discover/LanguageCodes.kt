/*
 * Reduces a language code or English name to a two-letter code, via a lookup table of three-letter
 * codes and names.
 */
package galvinix.core.discover

import java.util.Locale

/** Normalises ISO-639 language codes across 2/3-letter forms and names. */
object LanguageCodes {
    private val map: Map<String, String> = mapOf(
        "eng" to "en", "english" to "en",
        "pol" to "pl", "polish" to "pl",
        "ger" to "de", "deu" to "de", "german" to "de",
        "fre" to "fr", "fra" to "fr", "french" to "fr",
        "spa" to "es", "spanish" to "es",
        "ita" to "it", "italian" to "it",
        "rus" to "ru", "russian" to "ru",
        "dut" to "nl", "nld" to "nl", "dutch" to "nl",
        "por" to "pt", "portuguese" to "pt",
        "cze" to "cs", "ces" to "cs", "czech" to "cs",
        "swe" to "sv", "swedish" to "sv",
        "nor" to "no", "norwegian" to "no",
        "jpn" to "ja", "japanese" to "ja",
        "chi" to "zh", "zho" to "zh", "chinese" to "zh",
        "ukr" to "uk", "ukrainian" to "uk",
    )

    fun toTwoLetter(s: String?): String? {
        if (s == null) return null
        val k = s.trim().lowercase(Locale.ROOT)
        // Blank input and "und" both yield null rather than a code.
        if (k.isEmpty() || k == "und") return null
        // Any two-letter input is returned unchecked, even when it is not a known code.
        if (k.length == 2) return k
        // Values missing from the table are truncated, e.g. "hun" gives "hu" and "finnish" gives
        // "fi".
        return map[k] ?: k.take(2)
    }
}
