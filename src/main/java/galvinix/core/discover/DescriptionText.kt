package galvinix.core.discover

import galvinix.core.discover.sources.Html

/**
 * Turning what the open databases return into text worth putting in front of a reader.
 */
internal object DescriptionText {

    /** Text shorter than this is a heading, not a description. */
    const val MIN_LENGTH = 40

    /** a line break written as HTML */
    private val BREAK = Regex("<br\\s*/?>|</p>|</div>|</li>", RegexOption.IGNORE_CASE)
    /** words the databases file as "this is not a description" rather than as one */
    private val MARKERS = setOf("audiobook", "ebook", "książka")
    /**
     * Any of these letters confirms a "pl" claim; without one, three English function words are
     * needed to relabel the text "en".
     */
    private val POLISH_LETTER = Regex("[ąćęłńóśźżĄĆĘŁŃÓŚŹŻ]")
    /** function words common in English text */
    private val ENGLISH_WORD = Regex(
        "(?i)(?<![\\p{L}])(?:the|and|of|with|that|this|from|about|their|his|her|is|are|was)(?![\\p{L}])",
    )

    /** Is this text not a description at all but how the databases say "no description"? */
    fun isMarker(s: String?): Boolean = s?.trim()?.lowercase() in MARKERS

    /** A comparison key: lowercase, with everything but letters and digits collapsed to single spaces. */
    fun key(s: String): String =
        s.lowercase().replace(Regex("[^\\p{L}\\p{N}]+"), " ").trim()

    /** A description as the databases wrote it, minus the markup, worth showing — or null. */
    fun clean(raw: String?): String? = plain(raw)?.takeIf { it.length >= MIN_LENGTH }

    /** The claimed language, except that a "pl" claim on text without Polish letters becomes
     *  "en" when the text reads as English, or null otherwise. */
    fun language(text: String, claimed: String?): String? =
        if (claimed?.lowercase() != "pl" || POLISH_LETTER.containsMatchIn(text)) claimed
        else if (ENGLISH_WORD.findAll(text).take(3).count() >= 3) "en" else null

    /** A description as the databases wrote it, minus the markup — or null. */
    fun plain(raw: String?): String? {
        // A bare marker word such as "ebook" is treated as no description at all.
        if (raw == null || isMarker(raw)) return null
        // Block and break tags become newlines before the remaining markup is stripped line by
        // line, so paragraph breaks survive.
        val lines = BREAK.replace(raw, "\n").replace("\r", "")
            .split('\n').map { Html.text(it) }
        // no leading empty lines and no runs of empty lines
        val out = ArrayList<String>()
        for (l in lines) {
            // An empty line is kept only after a non-empty one, so leading blanks vanish and runs
            // of blanks collapse to one.
            if (l.isEmpty() && (out.isEmpty() || out.last().isEmpty())) continue
            out.add(l)
        }
        return out.joinToString("\n").trim().takeIf { it.isNotEmpty() }
    }
}
