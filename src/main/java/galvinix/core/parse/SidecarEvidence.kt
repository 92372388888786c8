/*
 * Builds metadata evidence from the text of a unit's other files, choosing a parser by file
 * extension: an OPF package document, a cue sheet header, or a key-value sheet. Each parser scans
 * raw text with the regular expressions declared at the bottom instead of a full XML or cue
 * parser. Each returns null when it finds nothing usable. Titles go through Tokenizer so that a
 * series and sequence embedded in the title can fill fields the file leaves empty. The parsers
 * share only immutable regexes and tables and keep no state between calls.
 */
package galvinix.core.parse

import galvinix.core.model.BookUnit

/**
 * Deterministic [Evidence] from sidecar files the unit already carries: a Calibre
 * `metadata.opf`, a `.cue`, a `.nfo`/`.txt` key-value sheet. They are read from the
 * text already attached to the unit's other files.
 */
object SidecarEvidence {
    /**
     * Files with no text or an unhandled extension add nothing, so the result may be empty or hold
     * several evidence items for one unit.
     */
    fun from(unit: BookUnit): List<Evidence> {
        val out = mutableListOf<Evidence>()
        for (f in unit.others) {
            val text = f.text ?: continue
            val e = when (f.extension) {
                "opf" -> opf(text)
                "cue" -> cue(text)
                "nfo", "txt" -> sheet(text, if (f.extension == "nfo") Source.NFO else Source.TXT)
                else -> null
            }
            // Keeps the parsed fields and appends a note naming the source file, leaving earlier
            // notes in place.
            if (e != null) out += e.copy(notes = e.notes + "from ${f.name}")
        }
        return out
    }

    // ── Calibre metadata.opf ──────────────────────────────────────────────

    private fun opf(text: String): Evidence? {
        val rawTitle = OPF_TITLE.find(text)?.groupValues?.get(1)?.trim()?.unescape()
        // A creator is kept if its attribute text contains role="aut" or has no role at all, so an
        // entry with role="edt" is dropped.
        val creators = OPF_CREATOR.findAll(text).toList()
            .filter { it.groupValues[1].contains("role=\"aut\"") || !it.groupValues[1].contains("role=") }
            .map { it.groupValues[2].trim().unescape() }
            .filter { it.isNotEmpty() }
        // Series, identifiers or a description alone are not enough; a title or at least one
        // author is required.
        if (rawTitle == null && creators.isEmpty()) return null

        var series: String? = null
        var sequence: String? = null
        for (m in OPF_META.findAll(text)) {
            when (m.groupValues[1]) {
                "series" -> series = m.groupValues[2].unescape()
                "series_index" -> sequence = m.groupValues[2].toDoubleOrNull()?.let {
                    // "3.0" becomes "3" while "2.5" stays "2.5"; a non-numeric index leaves
                    // sequence null.
                    if (it == Math.floor(it)) it.toInt().toString() else it.toString()
                }
            }
        }
        var asin: String? = null
        var isbn: String? = null
        // A later identifier of the same kind overwrites an earlier one, and ISBN hyphens are
        // stripped, so "978-1-2" becomes "97812".
        for (m in OPF_ID.findAll(text)) {
            val scheme = m.groupValues[1].lowercase()
            val v = m.groupValues[2].trim()
            if (scheme.contains("asin") || scheme == "amazon") asin = v
            if (scheme.contains("isbn")) isbn = v.replace("-", "")
        }
        // The tokenizer may split a series spec out of the title.
        val t = rawTitle?.let { Tokenizer.tokenize(it) }
        val lang = OPF_LANG.find(text)?.groupValues?.get(1)?.trim()?.lowercase()?.let { mapLang(it) }
        // Tags are replaced with spaces before whitespace is collapsed, and a result shorter than
        // 20 characters is discarded.
        val description = OPF_DESC.find(text)?.groupValues?.get(1)?.let { raw ->
            raw.replace(Regex("<[^>]+>"), " ").unescape()
                .replace(Regex("\\s+"), " ").trim().takeIf { it.length >= 20 }
        }
        // Series and sequence stated in meta elements take precedence over those the tokenizer
        // split out of the title.
        val fields = Fields(
            title = t?.core?.takeIf { it.isNotEmpty() },
            authors = creators,
            series = series ?: t?.series,
            sequence = sequence ?: t?.sequence,
            asin = asin, isbn = isbn, language = lang, description = description,
        )
        return Evidence(Source.OPF, "calibre-opf", fields)
    }

    // ── .cue ──────────────────────────────────────────────────────────────

    private fun cue(text: String): Evidence? {
        // Header region only — everything before the first TRACK.
        val firstTrack = CUE_TRACK.find(text)
        // Limiting the search to the header keeps per-track PERFORMER and TITLE lines from being
        // mistaken for the album's.
        val header = if (firstTrack != null) text.substring(0, firstTrack.range.first) else text
        val performer = CUE_PERFORMER.find(header)?.groupValues?.get(1)?.trim()?.takeIf { it.isNotEmpty() }
        val album = CUE_TITLE.find(header)?.groupValues?.get(1)?.trim()?.takeIf { it.isNotEmpty() }
        if (performer == null && album == null) return null
        val t = album?.let { Tokenizer.tokenize(it) }
        // The header performer is treated as the author list, split into names by
        // PersonName.split.
        val fields = Fields(
            title = t?.core,
            authors = performer?.let { PersonName.split(it) } ?: emptyList(),
        )
        return Evidence(Source.CUE, "cue-header", fields)
    }

    // ── .nfo / key-value .txt ─────────────────────────────────────────────

    private val KV = Regex("""^\s*([\p{L} .'/-]{2,40}?)\s*:\s*(.+?)\s*$""")

    /** key→field rules; values of "n/a" / "none" are treated as absent. */
    private val KEY_MAP: List<Pair<Regex, String>> = listOf(
        Regex("""^(?:title|tytu[łl]|book title)$""", RegexOption.IGNORE_CASE) to "title",
        Regex("""^(?:authors?|autor(?:zy|ka)?|written by)$""", RegexOption.IGNORE_CASE) to "authors",
        Regex("""^(?:read by|narrators?|narrated by|czyta(?:ją|ja)?|lektor(?:zy)?)$""", RegexOption.IGNORE_CASE) to "narrators",
        Regex("""^(?:publisher|wydawnictwo|wydawca|label)$""", RegexOption.IGNORE_CASE) to "publisher",
        Regex("""^(?:series|seria|cykl)$""", RegexOption.IGNORE_CASE) to "series",
        Regex("""^(?:date|publishing year|year|rok(?: wydania)?|published|release(?: date)?)$""", RegexOption.IGNORE_CASE) to "year",
        Regex("""^(?:description|opis|synopsis|summary)$""", RegexOption.IGNORE_CASE) to "description",
        Regex("""^(?:language|j[ęe]zyk)$""", RegexOption.IGNORE_CASE) to "language",
        Regex("""^(?:asin)$""", RegexOption.IGNORE_CASE) to "asin",
        Regex("""^(?:isbn(?:-?1[03])?)$""", RegexOption.IGNORE_CASE) to "isbn",
    )
    /**
     * Compared against the lowercased value, so "N/A" and "None" also count as absent.
     */
    private val NONE_VALUES = setOf("n/a", "na", "none", "-", "--", "brak", "unknown")

    private fun sheet(text: String, source: Source): Evidence? {
        val lines = text.lines()
        val map = HashMap<String, String>()
        var lastKvIndex = -1
        for ((i, line) in lines.withIndex()) {
            // The lazy key group stops before spaces ahead of the colon, so "Read by : John Smith"
            // gives the key "Read by" and the value "John Smith".
            val m = KV.find(line) ?: continue
            val key = m.groupValues[1].trim()
            val value = m.groupValues[2].trim()
            // Lines with unrecognised keys are skipped and do not advance lastKvIndex.
            val field = KEY_MAP.firstOrNull { it.first.matches(key) }?.second ?: continue
            // A placeholder value stores nothing but still moves lastKvIndex, so prose after it
            // can become the description.
            if (value.lowercase() in NONE_VALUES) {
                lastKvIndex = i
                continue
            }
            // When a key repeats, the first value wins.
            map.putIfAbsent(field, value)
            lastKvIndex = i
        }
        if (map.isEmpty()) return null

        // Free-form description: prose after the last key-value line, if none keyed.
        var description = map["description"]
        if (description == null && lastKvIndex >= 0) {
            // Section headings, separator rules and any later key-value lines are removed before
            // the remaining lines are joined.
            val tail = lines.drop(lastKvIndex + 1).map { it.trim() }
                .filter { it.isNotEmpty() && !SECTION_LINE.matches(it) && !KV.matches(it) }
            val prose = tail.joinToString(" ").replace(Regex("\\s+"), " ").trim()
            // Tails shorter than 40 characters are treated as noise rather than prose.
            if (prose.length >= 40) description = prose
        }

        val t = map["title"]?.let { Tokenizer.tokenize(it) }
        // Only authors are normalised to last-first order; sequence comes solely from the
        // tokenized title because no sheet key maps to it.
        val fields = Fields(
            title = t?.core?.takeIf { it.isNotEmpty() },
            authors = map["authors"]?.let { PersonName.split(it).map { n -> PersonName.normalizeLastFirst(n) } } ?: emptyList(),
            narrators = map["narrators"]?.let { PersonName.split(it) } ?: emptyList(),
            publisher = map["publisher"],
            series = map["series"] ?: t?.series,
            sequence = t?.sequence,
            year = map["year"]?.let { YEAR.find(it)?.value },
            asin = map["asin"]?.uppercase(),
            isbn = map["isbn"]?.replace("-", ""),
            language = map["language"]?.lowercase()?.let { mapLang(it) },
            description = description,
        )
        return Evidence(source, "key-value-sheet", fields)
    }

    /**
     * Known names map to two-letter codes; any other value keeps its first three characters, e.g.
     * "deutsch" becomes "deu".
     */
    private fun mapLang(s: String): String = when (s) {
        "polish", "polski", "pl", "pol" -> "pl"
        "english", "eng", "en", "en-us", "en-gb" -> "en"
        else -> s.take(3)
    }

    // ── regexes ───────────────────────────────────────────────────────────

    private val SECTION_LINE =
        Regex("""^\s*(?:(?:book\s+)?description|opis|synopsis|general information|file information|=+|-+|_+|\*+)\s*$""",
            RegexOption.IGNORE_CASE)
    /**
     * With no word boundaries this also matches inside longer digit runs; the first match wins, so
     * "March 2014" yields "2014".
     */
    private val YEAR = Regex("""(?:19|20)\d{2}""")

    private val CUE_PERFORMER = Regex("""^\s*PERFORMER\s+"([^"]*)"""", RegexOption.MULTILINE)
    private val CUE_TITLE = Regex("""^\s*TITLE\s+"([^"]*)"""", RegexOption.MULTILINE)
    private val CUE_TRACK = Regex("""^\s*TRACK\s+\d+""", RegexOption.MULTILINE)

    private val OPF_TITLE = Regex("<dc:title[^>]*>([^<]*)</dc:title>")
    private val OPF_CREATOR = Regex("<dc:creator([^>]*)>([^<]*)</dc:creator>")
    private val OPF_LANG = Regex("<dc:language[^>]*>([^<]*)</dc:language>")
    /**
     * Only identifiers that carry a scheme attribute are matched; others are ignored.
     */
    private val OPF_ID = Regex("<dc:identifier[^>]*scheme=\"([^\"]*)\"[^>]*>([^<]*)</dc:identifier>")
    /**
     * Matches only when the name attribute comes before content within the same tag.
     */
    private val OPF_META = Regex("<meta[^>]*name=\"calibre:(series|series_index)\"[^>]*content=\"([^\"]*)\"")
    private val OPF_DESC = Regex("<dc:description[^>]*>([\\s\\S]*?)</dc:description>")

    /**
     * Decodes the five named XML entities and &#39;; other numeric references are left as they
     * are.
     */
    private fun String.unescape(): String = this
        .replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">")
        .replace("&quot;", "\"").replace("&apos;", "'").replace("&#39;", "'")
}
