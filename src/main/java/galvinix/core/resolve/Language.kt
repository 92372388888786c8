package galvinix.core.resolve

import galvinix.core.model.BookUnit
import galvinix.core.parse.Evidence

/**
 * ISO 639-1 language guess with an en default. Signal order: parsed evidence → embedded tag →
 * Polish telltale text.
 */
object Language {
    fun guess(unit: BookUnit, evidence: List<Evidence>): String {
        // 1. parsed evidence, then embedded tags
        for (e in evidence) e.fields.language?.let { normalize(it)?.let { l -> return l } }
        for (f in unit.audio) f.audio?.tags?.get("language")?.let { normalize(it)?.let { l -> return l } }
        // 2. telltale text — folder, file names, album/title tags, and other file names
        val corpus = buildList {
            add(unit.dir)
            unit.audio.forEach { add(it.name) }
            unit.audio.forEach { f -> f.audio?.tags?.let { t -> listOf("album", "title").forEach { k -> t[k]?.let(::add) } } }
            unit.others.forEach { add(it.name) }
        }.distinct().joinToString("\n").replace('_', ' ')
        // One Polish diacritic anywhere in the corpus decides Polish; ó is not counted, since
        // Spanish and Portuguese share it.
        if (POLISH_CHARS.containsMatchIn(corpus)) return "pl"
        if (STRONG_POLISH.containsMatchIn(corpus)) return "pl"
        // Common words like "nie" or "tom" count only when three distinct ones occur, for example
        // "tom", "nie" and "jest".
        if (POLISH_WORDS.findAll(corpus).map { it.value.lowercase() }.toSet().size >= 3) return "pl"
        return "en"
    }

    private val POLISH_CHARS = Regex("[ąćęłńśźżĄĆĘŁŃŚŹŻ]")
    private val POLISH_WORDS = Regex(
        """(?<![\p{L}])(?:czyta(?:ją|ja)?|rozdzia[lł]y?|tom|cz[eę][sś][cć]|lektor|wydawnictwo|opowiadania?|powie[sś][cć]|przek[lł]ad|t[lł]umaczenie|po polsku|zako[nń]czenie|wst[eę]p|pos[lł]owie|ok[lł]adka|ksi[ąa][zż]ka|odcinek|nie|si[eę]|jest|oraz|dla|przez|tego|tych|kt[oó]re|ktore|jak)(?![\p{L}])""",
        RegexOption.IGNORE_CASE)
    // Words distinctive enough that a single occurrence decides Polish.
    private val STRONG_POLISH = Regex(
        """(?<![\p{L}])(?:czyta(?:ją|ja)?|rozdzia[lł]y?|lektor|wydawnictwo|przek[lł]ad|t[lł]umaczenie|ok[lł]adka|zako[nń]czenie|pos[lł]owie|po polsku)(?![\p{L}])""",
        RegexOption.IGNORE_CASE)

    fun normalize(raw: String): String? {
        val l = raw.trim().lowercase()
        return when {
            l in setOf("en", "eng", "english", "en-us", "en_us", "en-gb", "en-au", "en-ca") -> "en"
            l in setOf("pl", "pol", "polish", "polski", "pl-pl") -> "pl"
            l in setOf("de", "ger", "deu", "german") -> "de"
            l in setOf("fr", "fre", "fra", "french") -> "fr"
            l in setOf("es", "spa", "spanish") -> "es"
            l in setOf("ru", "rus", "russian") -> "ru"
            // The empty string is listed, so a blank tag gives null.
            l in setOf("und", "zxx", "xxx", "unknown", "") -> null
            // Any other two- or three-letter code is cut to two letters, so "ita" becomes "it".
            l.length in 2..3 && l.all { c -> c.isLetter() } -> l.take(2)   // best effort
            else -> null
        }
    }
}
