package galvinix.core.parse

import kotlin.math.floor

/**
 * Pulls structured tokens out of a folder name and returns the cleaned title. Ordered and
 * conservative: each pattern is tested against the shrinking [s], so structure is stripped
 * progressively and what remains is the human title.
 */
object Tokenizer {

    fun tokenize(name: String): Tokenized {
        var s = name
        val noise = ArrayList<String>()
        val narrators = ArrayList<String>()
        var asin: String? = null
        var isbn: String? = null
        var series: String? = null
        var sequence: String? = null
        var year: String? = null

        // Dotted release form: no whitespace and at least two '.'. Pull a trailing
        // ".czyt.<narrator>" and a ".T<n>" series marker first.
        if (s.trim().matches(DOTTED_FORM) && s.count { it == '.' } >= 2) {
            DOTTED_CZYT.find(s)?.let { m ->
                val toks = m.groupValues[1].split('.').filter { it.isNotBlank() }
                // The joined tokens are checked against the generic placeholders. Single-letter
                // tokens become initials with a period, so tokens "X" and "Y" give "X. Y.".
                if (toks.isNotEmpty() && !toks.joinToString(" ").matches(GENERIC_NARRATOR)) {
                    narrators.add(toks.joinToString(" ") { t ->
                        if (t.length == 1) "$t." else t
                    })
                }
                // The czyt suffix is removed from the title even when the narrator was rejected as
                // generic.
                s = s.removeRange(m.range)
            }
            DOTTED_TOM.find(s)?.let { m ->
                sequence = num(m.groupValues[1])
                s = s.removeRange(m.range)
            }
        }

        // Underscores become spaces only after the dotted-form step, so that step sees the name
        // exactly as given.
        s = s.replace('_', ' ')
        s = s.replace(SPACES, " ").trim()

        // Narrators in {braces} or in a "(czyta ...)" / "(read by ...)" paren.
        BRACES_NARRATOR.find(s)?.let { m ->
            narrators.addAll(PersonName.split(m.groupValues[1]))
            s = s.replaceRange(m.range, " ")
        }
        PAREN_NARRATOR.find(s)?.let { m ->
            narrators.addAll(PersonName.split(m.groupValues[1]))
            s = s.replaceRange(m.range, " ")
        }

        // Bracket/paren groups made only of quality/format tags or credit boilerplate → noise.
        var changed = true
        // Repeat until nothing changes. GROUP matches only groups with no brackets inside, so
        // removing an inner group such as "[mp3]" from "(x [mp3])" lets the outer group match on
        // the next pass.
        while (changed) {
            changed = false
            val groups = GROUP.findAll(s).toList()
            // Replace matches from last to first so that earlier match ranges still point at the
            // right characters after each replacement.
            for (m in groups.asReversed()) {
                val inner = m.groupValues[1].trim()
                val toks = inner.split(Regex("[\\s,/|]+")).filter { it.isNotBlank() }
                // Empty groups like "()" or "[ ]" are neither noise nor removed, so they stay in
                // the title.
                if (toks.isEmpty()) continue
                // A bracketed id is left for BRACKET_ID below; the hash rule would take an
                // all-digit ISBN as noise.
                if (BRACKET_ID.matches(m.value)) continue
                // A group counts as noise when the whole text is one noise tag or credit line, or
                // when every token split on whitespace, ',', '/' or '|' is a tag. For example
                // "MP3, 128kbps" splits into two tags.
                val allNoise = NOISE_TOKEN.matches(inner) || NOISE_GROUP.matches(inner)
                            || toks.all { NOISE_TOKEN.matches(it) }
                if (allNoise) {
                    noise.add(inner)
                    // Replace with a space rather than deleting, so the words on either side do
                    // not join.
                    s = s.replaceRange(m.range, " ")
                    changed = true
                }
            }
        }
        // A bracketed id: ISBN → isbn, ASIN → asin, anything else → noise.
        BRACKET_ID.find(s)?.let { m ->
            val id = m.groupValues[1]
            when {
                // ISBN is tested before ASIN, so an all-digit ten-character id becomes an isbn,
                // never an asin.
                isIsbn(id) -> { isbn = id; s = s.replaceRange(m.range, " ") }
                ASIN.matches(id) -> { asin = id; s = s.replaceRange(m.range, " ") }
                else -> { s = s.replaceRange(m.range, " "); noise.add(id) }
            }
        }

        // Year: prefer a mid-name dated tag (Author - 2001 - Title), else a parenthesised/leading one.
        MID_YEAR.find(s)?.let { m -> year = m.groupValues[1]; s = s.replaceRange(m.range, " - ") }
        PAREN_YEAR.find(s)?.let { m ->
            if (year == null) year = m.groupValues[1]
            s = s.replaceRange(m.range, " ")
        }
        LEADING_YEAR.find(s)?.let { m ->
            if (year == null) year = m.groupValues[1]
            // LEADING_YEAR also consumes the following dash, so "2001 - Title" leaves "Title".
            s = s.removeRange(m.range)
        }

        s = s.replace(SPACES, " ").trim()

        // Series / sequence forms, most explicit first.
        SERIES_HASH.find(s)?.let { m ->                       // (Series #3) / (Series #3.5)
            series = m.groupValues[1].trim(); sequence = num(m.groupValues[2]); s = s.replaceRange(m.range, " ")
        }
        if (series == null) SERIES_BOOK_PAREN.find(s)?.let { m ->   // (Series, Book 3)
            series = m.groupValues[1].trim(); sequence = num(m.groupValues[2]); s = s.replaceRange(m.range, " ")
        }
        if (series == null) SERIES_NUM_PAREN.find(s)?.let { m ->  // (Series 3)
            series = m.groupValues[1].trim(); sequence = num(m.groupValues[2]); s = s.replaceRange(m.range, " ")
        }
        // Collapse spaces again because the paren removals above leave gaps, and the anchored
        // patterns below expect single spaces.
        s = s.replace(SPACES, " ").trim()
        if (series == null) BOOK_WORD_OF.find(s)?.let { m ->  // Book One of Series / Volume 2 in Series
            series = m.groupValues[2].trim()
            // Word and Roman forms go through WORD_NUMBERS, so "Two" or "II" gives "2". Digits go
            // through num, so "02" gives "2".
            sequence = WORD_NUMBERS[m.groupValues[1].lowercase()] ?: num(m.groupValues[1])
            s = s.removeRange(m.range)
        }
        // The rest of the name after the bracket becomes the whole title, and anything before it
        // is discarded.
        if (series == null) BRACKET_SERIES_FIRST.find(s)?.let { m ->
            series = m.groupValues[1].trim(); sequence = num(m.groupValues[2]); s = m.groupValues[3]
        }
        if (series == null) SERIES_BRACKET_NUM.find(s)?.let { m ->
            series = m.groupValues[1].trim(); sequence = num(m.groupValues[2]); s = m.groupValues[3]
        }
        if (series == null) SERIES_BOOK_SUFFIX.find(s)?.let { m ->  // Title: Series, Book 3
            series = m.groupValues[2].trim(); sequence = num(m.groupValues[3]); s = m.groupValues[1]
        }
        // This runs only when no earlier form found a series or a number. It sets a sequence
        // without a series.
        if (series == null && sequence == null) BOOK_SUFFIX_ONLY.find(s)?.let { m ->  // Title, Book 3 (no series, keep title)
            sequence = num(m.groupValues[2]); s = m.groupValues[1]
        }
        if (series == null && sequence == null) INLINE_TOM.find(s)?.let { m ->  // Series Tom 3 / Title - Series Tom 3
            series = m.groupValues[2].trim(); sequence = num(m.groupValues[3])
            // Any leading "Title - " and any trailing text are joined to form the title, and the
            // series words are dropped.
            s = (m.groupValues[1] + m.groupValues[4]).trim()
        }
        // This still runs when a series was found without a number. It removes only a standalone
        // "T" followed by one or two digits.
        if (sequence == null) T_SEQ.find(s)?.let { m ->       // T1 T2…
            sequence = num(m.groupValues[1]); s = s.removeRange(m.range)
        }
        if (series == null) SERIES_NN_DASH.find(s)?.let { m ->  // Series 01 - Title
            series = m.groupValues[1].trim(); sequence = num(m.groupValues[2]); s = m.groupValues[3]
        }
        // Runs only with no sequence yet. "03 - Title" gives sequence "3" and title "Title".
        if (sequence == null) NN_DASH.find(s)?.let { m ->      // 03 - Title
            sequence = num(m.groupValues[1]); s = m.groupValues[2]
        }

        // Descriptive/vendor filler after the title.
        s = s.replace(A_NOVEL, "")
        var old: String
        // Strip one trailing token per pass until the text stops changing. "Title 128kb mp3" loses
        // "mp3" first and then "128kb".
        do { old = s; s = s.replace(TRAILING_NOISE, "") } while (s != old)

        // A doubled dash left behind by removed groups collapses to a single separator.
        s = s.replace(DOUBLE_DASH, " - ")
        s = s.replace(SPACES, " ").trim()

        // Strip separators left at the edges by earlier removals, so ": Title -" gives "Title".
        s = s.trim('-', '–', ':', ',', ';', ' ').trim()
        // Dotted-form titles carry no surrounding spaces, so exposed edges are '.'/'-' remnants.
        // Trim only the end, not interior dots.
        if (s.matches(DOTTED_FORM)) s = s.trimEnd('.', '-')
        return Tokenized(s, asin, isbn, narrators, series, sequence, year, noise)
    }

    fun isIsbn(s: String): Boolean = ISBN10.matches(s) || ISBN13.matches(s)

    /** True for folder keys that are not book titles (dates, domains, audio extensions, bare ids). */
    fun isJunkTitle(s: String): Boolean {
        val t = s.trim()
        // A blank name is always junk.
        if (t.isEmpty()) return true
        if (DATE_LIKE.containsMatchIn(t)) return true
        if (DOMAIN_LIKE.matches(t)) return true
        if (AUDIO_EXT.containsMatchIn(t)) return true
        val letters = t.count { it.isLetter() }
        // Names with fewer than two letters are junk unless they are all digits. "1984" is kept,
        // "#1" is junk.
        if (letters < 2 && !t.all { it.isDigit() }) return true
        return false
    }

    private fun num(raw: String): String {
        val d = raw.toDoubleOrNull() ?: return raw
        // Whole numbers lose padding and a ".0" suffix, so "03" gives "3" and "3.0" gives "3".
        // "3.5" is kept as is. Text that does not parse, such as "One", is returned unchanged.
        return if (d == floor(d)) d.toInt().toString() else d.toString()
    }

    // Captured year, before the series/title stages.
    private val PAREN_YEAR = Regex("""\s*\(((?:19|20)\d{2})\)""")
    /**
     * The parentheses are optional and matched independently, and the year must be followed by a
     * dash.
     */
    private val LEADING_YEAR = Regex("""^\s*\(?((?:19|20)\d{2})\)?\s*-\s*""")
    private val MID_YEAR = Regex("""\s+[-–]\s+((?:19|20)\d{2})\s+[-–]\s+""")

    // Series / sequence structures.
    private val SERIES_HASH = Regex("""\s*\(([^()#]+?)\s*#\s*(\d+(?:\.\d+)?)\)""")
    private val SERIES_BOOK_PAREN = Regex("""\s*\(([^()]+?),?\s+(?:Book|Tom|Vol\.?|Volume|Część|Czesc|Cz\.)\s*(\d+(?:\.\d+)?)\)""", RegexOption.IGNORE_CASE)
    private val SERIES_NUM_PAREN = Regex("""\s*\(([^()\d]+?)\s+(\d{1,3})\)""")
    private val BRACKET_SERIES_FIRST = Regex("""^\[([^\]]+?)\s+(\d{1,3})\]\s*[-–]?\s*(.+)$""")
    private val SERIES_BRACKET_NUM = Regex("""^(.+?)\s*\[(\d{1,3})\]\s+(.+)$""")
    // "Title: Series, Book 3" / "Title; Series Vol 2" — the series follows a ';' or ':' and the
    // title precedes it.
    private val SERIES_BOOK_SUFFIX = Regex("""^(.*?)\s*[;:]\s*([^,;:]+?),?\s+(?:Book|Tom|Vol\.?|Volume|Część|Czesc)\s*(\d+(?:\.\d+)?)\s*$""", RegexOption.IGNORE_CASE)
    private val BOOK_SUFFIX_ONLY = Regex("""^(.+?),\s+(?:Book|Tom|Vol\.?|Volume)\s*(\d+(?:\.\d+)?)\s*$""", RegexOption.IGNORE_CASE)
    private val SERIES_NN_DASH = Regex("""^(\D.*?\S)\s+(\d{1,3})\s+-\s+(.+)$""")
    /**
     * Up to three digits at the start, then a dash, then a non-empty title.
     */
    private val NN_DASH = Regex("""^(\d{1,3})\s*-\s*(.+)$""")
    // Series followed by a volume word and number: "Series Tom 3", "Series Book 2 Title",
    // "Title - Series Tom 3". Group 1 keeps any leading "Title - " so a leading title survives;
    // group 2 is the series, 3 the number, 4 any trailing title.
    private val INLINE_TOM = Regex("""^((?:.*?\s[-–]\s)?)([^-–]+?)\s+(?:Tom|Tome|Vol\.?|Volume|Book|Część|Czesc|Cz\.)\s*(\d{1,3})\b\.?\s*(.*)$""", RegexOption.IGNORE_CASE)
    /**
     * The lookarounds require whitespace or a string edge on both sides, so "T1" inside a word
     * such as "AT10" is ignored.
     */
    private val T_SEQ = Regex("""(?<=\s|^)T(\d{1,2})(?=\s|$)""")
    // English ordinal/word + "of"/"in": "Book One of The Stormlight Archive", "Volume 2 in The Expanse".
    private val BOOK_WORD_OF = Regex("""\s+(?:Book|Tom|Volume|Vol\.?)\s+(One|Two|Three|Four|Five|Six|Seven|Eight|Nine|Ten|Eleven|Twelve|I|II|III|IV|V|VI|VII|VIII|IX|X|\d{1,2})\s+(?:of|in)\s+(.+?)\s*$""", RegexOption.IGNORE_CASE)
    private val WORD_NUMBERS = mapOf(
        "one" to "1", "two" to "2", "three" to "3", "four" to "4", "five" to "5", "six" to "6",
        "seven" to "7", "eight" to "8", "nine" to "9", "ten" to "10", "eleven" to "11", "twelve" to "12",
        "i" to "1", "ii" to "2", "iii" to "3", "iv" to "4", "v" to "5", "vi" to "6",
        "vii" to "7", "viii" to "8", "ix" to "9", "x" to "10")

    // Dotted release form: a single whitespace-free token, optionally ending ".czyt.<narrator>".
    private val DOTTED_FORM = Regex("""^\S+$""")
    private val DOTTED_CZYT = Regex("""[.\-]czyt(?:a)?\.(.+)$""", RegexOption.IGNORE_CASE)
    // A ".T<n>" series marker (e.g. "Title.T1."); <n> becomes the sequence, dropped from title.
    private val DOTTED_TOM = Regex("""[.\-]T(\d{1,2})(?=[.\-]|$)""")

    /**
     * The inner text excludes brackets, so only innermost groups match; opening and closing
     * characters may differ.
     */
    private val GROUP = Regex("""\s*[\[(]([^\[\]()]*)[\])]""")
    private val NOISE_TOKEN = Regex(
        """^(?:audiobook|audio\s*book|audio|unabridged|abridged|mp3|m4b|m4a|aac|flac|ogg|opus|""" +
        """\d+\s*k(?:b|bps|bit)?(?:[_ ]\w+)?|\d+\s*h(?:\s*\d+\s*m)?(?:\s*\d+\s*s)?|\d+(?:\.\d+)?\s*(?:mb|gb)|""" +
        """retail|complete|hq|vbr|cbr|stereo|mono|\d+\s*khz|eng|en|pl|lektor\s*pl|pl\s*lektor)$""",
        RegexOption.IGNORE_CASE)
    // A bracket group that is credit/uploader boilerplate rather than a real title/marker.
    private val NOISE_GROUP = Regex(
        """^(?:(?i:up(?:loaded)?[. _-]?by[. _-].+|rip(?:ped)?[. _-]?by[. _-].+|enc(?:oded)?[. _-]?by[. _-].+)|[a-z0-9]{8,})$""")
    private val BRACES_NARRATOR = Regex("""\s*\{([^}]+)\}""")
    private val PAREN_NARRATOR = Regex("""\s*\((?:czyta(?:ją)?|czyt\.|lektor(?:zy)?|read by|narrated by|narrators?|narr\.)[:\s]+([^)]+)\)""", RegexOption.IGNORE_CASE)
    // "Audiobook" / "AudioBook-256k" / "256kb mp3" / "128kb" left dangling at the folder's end
    // after its bracket was stripped.
    private val TRAILING_NOISE = Regex("""\s+(?:\d{2,3}\s*k(?:b|bps|bit)?(?:[_ ]\w+)?|mp3|m4b|m4a|aac|flac|unabridged|abridged|audiobook)\s*$""", RegexOption.IGNORE_CASE)
    // Generic narrator placeholders ("Lektorzy", "Various", "Full Cast") carry no identity.
    private val GENERIC_NARRATOR = Regex("""^(?:lektorzy|lektor|various|rozni|różni|multi|cast|full cast)$""", RegexOption.IGNORE_CASE)
    // A bracketed 10-character id or ISBN-13.
    private val BRACKET_ID = Regex("""\s*\[([A-Z0-9]{10}|97[89]\d{10})\]""")
    private val ISBN10 = Regex("""^\d{9}[\dX]$""")
    private val ISBN13 = Regex("""^97[89]\d{10}$""")
    val ASIN = Regex("""^B0[A-Z0-9]{8}$""")
    private val A_NOVEL = Regex("""\s*(?:[:\-–]\s*|,\s*|\s+)(?:a|the)\s+novel\b.*$""", RegexOption.IGNORE_CASE)
    private val SPACES = Regex("""\s+""")
    private val DOUBLE_DASH = Regex("""\s+[-–]\s+[-–]\s+""")

    // Junk folder keys that should never become a published title: a date (10.02.2022),
    // a hosting domain, an audio filename ("Book.mp3"), or a number-only name.
    private val DATE_LIKE = Regex("""\b\d{1,2}[./-]\d{1,2}[./-]\d{2,4}\b""")
    private val DOMAIN_LIKE = Regex("""^[\w-]+\.(?:pl|com|net|org|info|eu|ru|de|uk)$""", RegexOption.IGNORE_CASE)
    private val AUDIO_EXT = Regex("""\.(?:mp3|m4b|m4a|flac|ogg|opus|wav|wma|aac)$""", RegexOption.IGNORE_CASE)
}
