package galvinix.core.model

/** Functional-form vocabulary. */
object Forms {
    const val SUMMARY = "summary"
    const val ABRIDGED = "abridged"
    const val DRAMATIZED = "dramatized"
    const val EXCERPT = "excerpt"
    val ALL = setOf(SUMMARY, ABRIDGED, DRAMATIZED, EXCERPT)

    private val HINTS: List<Pair<Regex, String>> = listOf(
        Regex("""(?i)\b(summary|summar(y|ies) of|streszczenie|zusammenfassung|resumen|r[ée]sum[ée]|cliffs?notes|sparknotes|book summary)\b""") to SUMMARY,
        Regex("""(?i)\b(abridged|skr[óo]t|skr[óo]cona|gek[üu]rzt)\b""") to ABRIDGED,
        Regex("""(?i)\b(dramati[sz]ed|dramatization|full[- ]cast|graphic ?audio|s[łl]uchowisko|h[öo]rspiel)\b""") to DRAMATIZED,
        Regex("""(?i)\b(excerpt|fragment|sample)\b""") to EXCERPT,
    )

    /** Normalize a claimed form to an ALL value, or null. */
    fun normalize(s: String?): String? = s?.trim()?.lowercase()?.takeIf { it in ALL }

    /**
     * Detect a form only when *affirmed*. Strips negations (unabridged) first.
     * Returns null when no hint matches.
     */
    fun detect(texts: Iterable<String>): String? {
        for (t0 in texts) {
            // Removing "unabridged" first keeps it from matching the abridged hint; "Unabridged,
            // abridged edition" still yields abridged.
            val t = t0.replace(Regex("""(?i)\bunabridged\b"""), "")
            // Texts and hints are tried in order and the first match wins, so an earlier text
            // outranks a stronger hint later.
            for ((re, form) in HINTS) if (re.containsMatchIn(t)) return form
        }
        return null
    }
}
