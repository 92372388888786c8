package galvinix.core.discover.sources

/** HTML fragment → plain text. */
object Html {
    private val TAG = Regex("<[^>]+>")

    /**
     * A named entity missing from NAMED is kept unchanged rather than dropped.
     */
    private val ENTITY = Regex("&(#x?[0-9a-fA-F]+|[a-zA-Z]+);")
    private val NAMED = mapOf(
        "amp" to "&", "lt" to "<", "gt" to ">", "quot" to "\"", "apos" to "'",
        "nbsp" to " ", "oacute" to "ó", "ndash" to "–", "mdash" to "—",
        "laquo" to "«", "raquo" to "»", "bdquo" to "„", "rdquo" to "”",
        "ldquo" to "“", "rsquo" to "’", "lsquo" to "‘", "hellip" to "…",
    )

    fun text(s: String): String {
        val withoutTags = s.replace(TAG, " ")
        // Entities are decoded after tags are removed, so a decoded "&lt;b&gt;" survives as
        // literal text instead of being stripped as a tag.
        val decoded = ENTITY.replace(withoutTags) { m ->
            val e = m.groupValues[1]
            when {
                // Numeric entities, hex or decimal; anything that isn't a valid code point stays as written.
                e.startsWith("#x") || e.startsWith("#X") ->
                    e.drop(2).toIntOrNull(16)?.takeIf(Character::isValidCodePoint)
                        ?.let { String(Character.toChars(it)) } ?: m.value
                // Decimal digits that don't parse or exceed the code point range, such as
                // "&#99999999;", leave the entity as written.
                e.startsWith("#") -> e.drop(1).toIntOrNull()?.takeIf(Character::isValidCodePoint)
                    ?.let { String(Character.toChars(it)) } ?: m.value
                else -> NAMED[e] ?: m.value
            }
        }
        // Each run of whitespace, including the spaces left where tags were, collapses to one
        // space; for example "<p>a</p>\n<p>b</p>" becomes "a b".
        return decoded.replace(Regex("\\s+"), " ").trim()
    }
}
