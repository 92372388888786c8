/*
 * Turns a folder or file name into Evidence records that guess the title, authors, subtitle,
 * series and sequence, each tagged with the rule that fired and with notes. Every name goes
 * through Tokenizer first, and its core text goes to parseCore, which tries fixed patterns in
 * order and returns at the first match. Narrators, series, sequence, year and identifiers pass
 * through from the tokenizer unchanged. The merged known-author set and the optional language hint
 * only break ties between possible readings. Folder parsing adds weak author or series evidence
 * from ancestor folders, and commonPrefix separately derives a shared title from sibling
 * filenames.
 */
package galvinix.core.parse

/**
 * Pure filename / folder-name heuristics. Produces Evidence records; never decides.
 */
class NameParser(
    knownAuthors: Set<String> = emptySet(),
    private val languageHint: String? = null,
    authorHints: Set<String> = emptySet(),
) {
    /**
     * Names from either constructor set count the same; isPerson and every known-author tie-break
     * in parseCore read this merged set.
     */
    private val known: Set<String> = knownAuthors + authorHints

    /**
     * The folder's own evidence comes first, then at most one record per ancestor. Ancestors are
     * visited in reverse of the given list order.
     */
    fun parseFolder(name: String, ancestors: List<String>): List<Evidence> {
        val out = mutableListOf<Evidence>()
        val t = Tokenizer.tokenize(name)
        out += parseCore(t, Source.FOLDER)
        for (a in ancestors.asReversed()) {
            val ta = Tokenizer.tokenize(a)
            // ancestors are weak: author/series candidates only, never title
            if (isPerson(ta.core)) {
                out += Evidence(Source.ANCESTOR, "ancestor-author",
                    Fields(authors = authorsOf(ta.core)), notes = listOf("from folder \"$a\""))
            } else if (ta.series != null || ta.sequence != null) {
                out += Evidence(Source.ANCESTOR, "ancestor-series",
                    Fields(series = ta.series, sequence = ta.sequence), notes = listOf("from folder \"$a\""))
            }
        }
        return out
    }

    fun parseFilename(basename: String): Evidence {
        // Only the last extension is dropped; a name with no dot is kept whole.
        val base = basename.substringBeforeLast('.')
        // The opaque test runs on the raw base before tokenizing; the generic test runs on the
        // tokenized core, and any core under 3 characters also counts as generic.
        if (OPAQUE.matches(base)) {
            return Evidence(Source.FILENAME, "opaque", Fields(), notes = listOf("filename carries no readable title"))
        }
        val t = Tokenizer.tokenize(base)
        if (GENERIC.matches(t.core) || t.core.length < 3) {
            return Evidence(Source.FILENAME, "generic", Fields(), notes = listOf("filename \"$base\" is generic"))
        }
        return parseCore(Tokenizer.tokenize(base), Source.FILENAME)
    }

    /** Shared leading title text across sibling audio files, if non-trivial. */
    fun commonPrefix(basenames: List<String>): String? {
        if (basenames.isEmpty()) return null
        // Underscores become spaces so that "Book_Title_01" and "Book Title 02" can share a
        // prefix. Comparison ignores case, but the kept prefix keeps the first name's casing.
        val names = basenames.map { it.substringBeforeLast('.').replace('_', ' ') }
        var prefix = names.first()
        for (n in names.drop(1)) {
            var i = 0
            while (i < prefix.length && i < n.length && prefix[i].equals(n[i], true)) i++
            prefix = prefix.substring(0, i)
        }
        // A prefix ending mid-number/mid-token leaves "Book 0" / "Track 1" debris;
        // cut off the trailing numbering and separators.
        prefix = TRAILING_PARTIAL_NUMBERING.replace(prefix, "").trim()
            .trim('-', '_', '.', ',', '(', ' ')
            .trim()
        if (prefix.length < 4) return null
        // Bare chapter-marker vocabulary ("Track", "Part") is not a title.
        if (CHAPTER_WORD.matches(prefix)) return null
        return prefix
    }

    /**
     * Holds the tokenizer fields that every rule keeps; the rules only add a title, authors or a
     * subtitle on top.
     */
    private fun base(t: Tokenized) = Fields(
        narrators = t.narrators, series = t.series, sequence = t.sequence,
        year = t.year, asin = t.asin, isbn = t.isbn,
    )

    /**
     * Rule order matters, because the first pattern that matches returns. The order is dotted,
     * ASIN, surname-comma, "by", dash split, then a bare core.
     */
    private fun parseCore(t: Tokenized, source: Source): Evidence {
        val core = t.core
        val b = base(t)
        val notes = mutableListOf<String>()
        if (t.removedNoise.isNotEmpty()) notes += "noise removed: ${t.removedNoise.joinToString(", ")}"

        if (core.isEmpty()) {
            // Even with no core text, the tokenizer fields in b are still returned.
            return Evidence(source, if (t.asin != null) "asin-only" else "empty", b, notes = notes)
        }

        // Dotted form (Surname.Firstname.Title).
        if (DOTTED.matches(core)) {
            // DOTTED already guarantees no whitespace, so hyphens and en dashes are split too.
            // Example: "Doe.John.Night-Falls" gives [Doe, John, Night, Falls], a pair "Doe John",
            // and the title "Night Falls" if the pair passes a name test.
            val parts = core.split('.', '-', '–').filter { it.isNotBlank() }
            // First two dot-tokens are usually the author's name; the remaining
            // dot-tokens are the title.
            if (parts.size >= 3) {
                val pair = parts[0] + " " + parts[1]
                val fl = PersonName.swapOrder(pair)
                if (isPerson(pair) || isPerson(fl) || PersonName.hasNameShape(pair)) {
                    // Surname-first spelling → pick the swapped form.
                    val author = when {
                        PersonName.isSurnameFirst(pair) -> fl
                        isPerson(pair) -> pair
                        isPerson(fl) -> fl
                        else -> fl
                    }
                    return Evidence(source, "dotted-surname-firstname",
                        b.copy(title = parts.drop(2).joinToString(" "),
                               authors = authorsOf(author)),
                        notes = notes)
                }
            }
            // Reached with fewer than 3 parts or when the first two parts fail every name test.
            return Evidence(source, "title-only", b.copy(title = parts.joinToString(" ")),
                notes = notes + "dots treated as spaces")
        }

        // ASIN present and no author separator: the core is the title.
        if (t.asin != null && !DASH.containsMatchIn(core) && !BY.containsMatchIn(core)) {
            return Evidence(source, "title-asin", b.copy(title = core), notes = notes)
        }

        // "Surname, Title" where the surname ends a known author's name.
        SURNAME_COMMA.find(core)?.let { m ->
            val surname = m.groupValues[1]
            // This only fires when a known name ends in this surname, so with an empty known set
            // the rule never matches.
            if (isPerson(surname) && known.any { it.endsWith(" " + PersonName.spacedKey(surname)) }) {
                return Evidence(source, "surname-comma-title",
                    b.copy(title = m.groupValues[2].trim(), authors = authorsOf(surname)),
                    notes = notes + "surname matches a known author")
            }
        }

        // "Title by Author"
        BY.find(core)?.let { m ->
            val left = m.groupValues[1].trim()
            val right = m.groupValues[2].trim()
            // If the right side fails both name tests, parsing falls through to the dash rules.
            if (isPerson(right) || PersonName.hasNameShape(right)) {
                return Evidence(source, "title-by-author",
                    b.copy(title = left, authors = authorsOf(right)), notes = notes)
            }
        }

        // DASH needs whitespace on both sides, so hyphenated words stay whole.
        val parts = DASH.split(core).map { it.trim() }.filter { it.isNotEmpty() }
        if (parts.size >= 2) {
            val left = parts[0]
            // Extra pieces are rejoined with " - ", so "A – B — C" gives right "B - C".
            val right = parts.drop(1).joinToString(" - ")
            val leftPerson = isPerson(left)
            val rightPerson = isPerson(right)
            // A swap that only looks like a person is trusted solely under a "pl" language hint or
            // when the swapped key is a known author.
            val leftSurnameFirst = PersonName.isSurnameFirst(left) ||
                (!leftPerson && isPerson(PersonName.swapOrder(left)) &&
                    (languageHint == "pl" || PersonName.spacedKey(PersonName.swapOrder(left)) in known))

            // Surname-first form always means "Author Firstname" → author, title.
            if (leftSurnameFirst && !rightPerson) {
                return Evidence(source, "surname-firstname-dash-title",
                    b.copy(title = right, authors = authorsOf(PersonName.swapOrder(left))), notes = notes)
            }
            if (leftPerson && !rightPerson)
                return Evidence(source, "author-dash-title", b.copy(title = right, authors = authorsOf(left)), notes = notes)
            if (!leftPerson && rightPerson)
                return Evidence(source, "title-dash-author", b.copy(title = left, authors = authorsOf(right)), notes = notes)
            if (leftPerson && rightPerson) {
                // Both look like names. Resolve with the known-author set; default to
                // "Author - Title".
                val rightKnown = authorsOf(right).any { PersonName.spacedKey(it) in known }
                val leftKnown = authorsOf(left).any { PersonName.spacedKey(it) in known }
                // Only a known right side with an unknown left side flips the reading; both known
                // or neither known default to author first.
                return if (rightKnown && !leftKnown) {
                    Evidence(source, "title-dash-author", b.copy(title = left, authors = authorsOf(right)),
                        notes = notes + "both sides look like names; right side is a known author")
                } else {
                    Evidence(source, "author-dash-title", b.copy(title = right, authors = authorsOf(left)),
                        notes = notes + "both sides look like names; assumed author first")
                }
            }
            // Neither side looks like a person: detect the author by shape only,
            // otherwise treat it as "Title - Subtitle".
            if (PersonName.hasNameShape(left))
                return Evidence(source, "author-dash-title", b.copy(title = right, authors = authorsOf(left)),
                    notes = notes + "author assumed from name shape only")
            if (PersonName.hasNameShape(right))
                return Evidence(source, "title-dash-author", b.copy(title = left, authors = authorsOf(right)),
                    notes = notes + "author assumed from name shape only")
            return Evidence(source, "title-dash-subtitle", b.copy(title = left, subtitle = right),
                notes = notes + "neither side looks like a person")
        }

        // With no separator at all, the whole core is either one author string or the title.
        if (isPerson(core))
            return Evidence(source, "author-only", b.copy(authors = authorsOf(core)), notes = notes)
        return Evidence(source, "title-only", b.copy(title = core), notes = notes)
    }

    private val DASH = Regex("""\s+[-–—]\s+""")
    private val BY = Regex("""^(.+?)\s+by\s+(.+)$""", RegexOption.IGNORE_CASE)
    private val SURNAME_COMMA = Regex("""^([A-ZŁŚŻŹĆŃÓĘĄ][\p{L}'’-]+),\s+(.+)$""")
    /**
     * Matches any whitespace-free core with at least one dot, not only name-shaped ones.
     */
    private val DOTTED = Regex("""^[^\s]+\.[^\s]+$""")
    /**
     * Case-sensitive: groups of uppercase letters or digits joined by hyphens, such as
     * "AB12-CD34"; any lowercase letter breaks the match.
     */
    private val OPAQUE = Regex("""^[A-Z0-9]{3,}(?:-[A-Z0-9]{2,})+$""")
    private val GENERIC = Regex(
        """^(?:book|audiobook|audio|audio\s*book|track|file|untitled|output|full|complete|final|part|cd|disc|\d+|book\s*\d+|track\s*\d+|chapter\s*\d+|audiobook\s*\d+|\w{1,2})$""",
        RegexOption.IGNORE_CASE,
    )
    // Bare chapter-marker vocabulary (English and Polish) —
    // a common prefix made only of these is chapter labeling, not a title.
    private val CHAPTER_WORD = Regex(
        """^(?:rozdzia[lł]|chapter|ch|track|part|cz|część|czesc|section|disc|cd|odcinek)$""",
        RegexOption.IGNORE_CASE,
    )
    // Trailing, possibly partial chapter numbering at the end of a shared
    // filename prefix: separators, an optional chapter-marker word and any
    // digits. Anchored to the end of the string.
    private val TRAILING_PARTIAL_NUMBERING = Regex(
        """(?:[\s\-_.()#]+(?:(?:rozdzia[lł]|chapter|ch|track|part|pt|cz|część|czesc|section|disc|cd|odcinek)[\s\-_.()#]*)?\d*|\d+)[\s\-_.()#]*$""",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Delegates to PersonName with the merged known set, so constructor hints affect every person
     * test above.
     */
    private fun isPerson(s: String) = PersonName.looksLikePerson(s, knownAuthors = known)
    /**
     * One string can yield several authors, because it is split first and each piece is then made
     * canonical.
     */
    private fun authorsOf(s: String) = PersonName.split(s).map { PersonName.canonical(it) }
}
