package galvinix.core.parse

import java.text.Normalizer

/**
 * Person-name rules shared by the parsers, the resolver and the guess check: comparison keys,
 * splitting a credit into people, name order, and how sure a string is to name a person. Kept in
 * one place so every caller reads a name the same way.
 */
object PersonName {

    /** A comparison key with no spaces, so "J.R.R. Tolkien" and "JRR Tolkien" also agree. */
    fun key(s: String): String = spacedKey(s).replace(" ", "")

    /**
     * Lower case, no diacritics (ł too), punctuation gone and words kept apart by single spaces,
     * so callers can test whole-word prefixes: "J.R.R. Tolkien" and "J. R. R. Tolkien" both give
     * "j r r tolkien".
     */
    fun spacedKey(s: String): String {
        // Apostrophes are dropped, not spaced, so "O'Brien" stays one word.
        val folded = fold(s.lowercase()).replace(APOSTROPHES, "")
        // A string with no letter or digit gives the empty key.
        return folded.replace(NON_WORD, " ").trim()
    }

    /**
     * The people in one credit: "A & B", "A, B", "A; B", "A and B", "A i B", "A / B". A
     * "Surname, Given" part stays one person so callers can hand it to [normalizeLastFirst], and
     * separators inside a parenthesis are left alone so the aside stays with its name.
     */
    fun split(s: String): List<String> =
        splitOutside(s, STRONG_SEP)
            .flatMap { p -> if (lastFirst(p) != null) listOf(p) else splitOutside(p, COMMA) }
            .map { it.trim() }
            .filter { it.isNotEmpty() }

    /** "Tolkien, J.R.R." gives "J.R.R. Tolkien"; anything not in that shape comes back unchanged. */
    fun normalizeLastFirst(s: String): String {
        // The aside is split off first so the comma test sees the bare name, then reattached:
        // "Tolkien, J.R.R. (ed.)" gives "J.R.R. Tolkien (ed.)".
        val (name, aside) = splitParenthetical(s)
        val (surname, given) = lastFirst(name) ?: return s
        return "$given $surname" + (aside?.let { " ($it)" } ?: "")
    }

    /** "Name (Aside)" gives ("Name", "Aside"); without an aside, (s, null). */
    fun splitParenthetical(s: String): Pair<String, String?> {
        // Only a single trailing parenthesis with no nesting counts as an aside.
        val m = PAREN.find(s) ?: return s to null
        val name = m.groupValues[1].trim()
        val aside = m.groupValues[2].trim()
        // "(Narrator)" or "King ()" stay whole, with no aside.
        return if (name.isEmpty() || aside.isEmpty()) s to null else name to aside
    }

    /**
     * The display spelling: whitespace collapsed, stray separators trimmed and initials written
     * "J. R. R.", the way TagEvidence writes them, so one person is spelled one way.
     */
    fun canonical(s: String): String {
        var t = s.replace(WS, " ").trim()
        // A dotted capital followed by a letter gets one space: "J.R.R. Tolkien" gives "J. R. R.
        // Tolkien".
        t = t.replace(DOTTED_INITIAL, "$1. ")
        // A bare capital is an initial, except the one-letter articles and prepositions.
        t = t.replace(BARE_INITIAL) { m -> if (m.value.lowercase() in STOP) m.value else m.value + "." }
        // The spaces inserted above can double, so whitespace is collapsed again before the edges
        // are trimmed.
        t = t.replace(WS, " ").replace(" ,", ",").trim(*EDGE_SEPARATORS).trim()
        // A trailing full stop after a whole word is punctuation; after "K." or "Jr." it is not.
        if (t.endsWith('.') && t.substringAfterLast(' ').length > 3) t = t.dropLast(1)
        return t
    }

    /**
     * The stronger test: a known author's key, or every person in the credit a personal name of
     * two to four capitalised words or initials, led by initials or a common given name. Where it
     * fails NameParser falls back to [hasNameShape] and marks the guess as shape-only.
     */
    fun looksLikePerson(s: String, knownAuthors: Set<String> = emptySet()): Boolean {
        if (s.isBlank()) return false
        // The whole credit is tried against the known keys first, so a known pair joined by "&"
        // passes even where a single part would fail; keys must be in spacedKey form.
        if (spacedKey(s) in knownAuthors) return true
        val people = people(s)
        return people.isNotEmpty() && people.all { p ->
            if (spacedKey(p) in knownAuthors) return@all true
            val w = words(p)
            // "Stephen King" passes through the given name; "Dark Matter" fails here but passes
            // hasNameShape.
            w.size in 2..4 && nameWords(w) && (isInitial(w[0]) || isGiven(w[0]))
        }
    }

    /** The weaker test: two or three capitalised words or initials, so "Dark Matter" passes and "The Shining" does not. */
    fun hasNameShape(s: String): Boolean {
        val people = people(s)
        return people.isNotEmpty() && people.all { p -> words(p).let { it.size in 2..3 && nameWords(it) } }
    }

    /** "King Stephen", "Sapkowski Andrzej", "Tolkien J. R. R.": a surname followed by a given name or initials. */
    fun isSurnameFirst(s: String): Boolean {
        if (lastFirst(s) != null) return true
        val w = words(s)
        if (w.size !in 2..4 || !nameWords(w)) return false
        val first = w[0]
        // A leading initial, given name or particle means given-first order: "Stephen King" is
        // false, "King Stephen" true.
        if (isInitial(first) || isGiven(first) || first.lowercase() in PARTICLES) return false
        val rest = w.drop(1)
        return rest.all { isInitial(it) } ||
            (isGiven(rest[0]) && rest.drop(1).all { isInitial(it) || isGiven(it) })
    }

    /** Moves the leading surname to the end: "Sapkowski Andrzej" gives "Andrzej Sapkowski". */
    fun swapOrder(s: String): String {
        val w = s.replace(WS, " ").trim().split(' ')
        if (w.size < 2) return s.trim()
        // The comma is dropped from the moved surname: "King, Stephen" gives "Stephen King".
        return (w.drop(1) + w[0].trimEnd(',')).joinToString(" ")
    }

    /**
     * One person written two ways: the same key, swapped order, "Surname, Given", or initials
     * against full given names under the same surname. Clashing given names or different surnames
     * are different people.
     */
    fun samePerson(a: String, b: String): Boolean {
        val ta = tokens(a)
        val tb = tokens(b)
        if (ta.isEmpty() || tb.isEmpty()) return false
        if (ta == tb) return true
        // Rotating one side at a time lets "King Stephen" meet "Stephen King".
        return compatible(ta, tb) || compatible(rotate(ta), tb) || compatible(ta, rotate(tb))
    }

    /** The fullest spelling of one person: full given names over initials, diacritics over none; otherwise the first. */
    fun preferForm(forms: List<String>): String =
        forms.maxWithOrNull(compareBy<String>({ f -> tokens(f).count { it.length > 1 } }, { f -> diacritics(f) })) ?: ""

    /** Publisher and label shapes, so an artist tag naming one is taken as the publisher. */
    fun looksLikeOrganisation(s: String): Boolean = ORGANISATION.containsMatchIn(s)

    private fun fold(s: String): String {
        // NFD splits accented letters and the marks are dropped: "é" gives "e".
        val plain = Normalizer.normalize(s, Normalizer.Form.NFD).replace(MARKS, "")
        // NFD leaves ł, ø, đ, ß and the ligatures whole, so they are mapped by hand.
        return buildString { for (c in plain) append(NO_DECOMPOSITION[c] ?: c) }
    }

    /**
     * Counts characters that decompose or need the hand map; preferForm uses it as the tiebreak.
     */
    private fun diacritics(s: String): Int =
        s.count { it in NO_DECOMPOSITION || Normalizer.normalize(it.toString(), Normalizer.Form.NFD).length > 1 }

    /** Splits [s] at [sep] matches that sit outside any parenthesis. */
    private fun splitOutside(s: String, sep: Regex): List<String> {
        // Characters inside parentheses, the brackets included, are masked with a placeholder of
        // the same length, so separator matches there are skipped while indexes still cut the
        // original string. An unclosed "(" masks the rest; a stray ")" never takes depth below
        // zero.
        var depth = 0
        val masked = String(CharArray(s.length) { i ->
            val c = s[i]
            if (c == '(') depth++
            val out = if (depth > 0) '\u0001' else c
            if (c == ')' && depth > 0) depth--
            out
        })
        val out = mutableListOf<String>()
        var from = 0
        for (m in sep.findAll(masked)) {
            out += s.substring(from, m.range.first)
            from = m.range.last + 1
        }
        // The tail is always added, so a string with no separator gives one element.
        out += s.substring(from)
        return out
    }

    /** (surname, given) for "Surname, Given" with one name or initials on each side, else null. */
    private fun lastFirst(s: String): Pair<String, String>? {
        val t = splitParenthetical(s).first.trim()
        // Exactly one comma and no digits: "Smith, 1999" and "A, B, C" are rejected.
        if (t.count { it == ',' } != 1 || t.any { it.isDigit() }) return null
        val surname = t.substringBefore(',').trim()
        val given = t.substringAfter(',').trim()
        val sw = surname.split(' ')
        val surnameOk = sw.all { CAP_WORD.matches(it) } &&
            (sw.size == 1 || (sw.size == 2 && sw[0].lowercase() in PARTICLES))
        val gw = words(given)
        val givenOk = gw.isNotEmpty() && gw.size <= 4 &&
            (gw.all { isInitial(it) } || (CAP_WORD.matches(gw[0]) && gw.drop(1).all { isInitial(it) }))
        // The stop check keeps "The, End" from reading as a name.
        return if (surnameOk && givenOk && spacedKey(surname) !in STOP) surname to given else null
    }

    private fun people(s: String): List<String> =
        split(s).map { normalizeLastFirst(splitParenthetical(it).first) }

    /**
     * Through canonical, "J.R.R." becomes the three words "J.", "R.", "R.".
     */
    private fun words(s: String): List<String> = canonical(s).split(' ').filter { it.isNotEmpty() }

    /** Capitalised words or initials, no digits, no article or preposition; particles only inside. */
    private fun nameWords(w: List<String>): Boolean = w.withIndex().all { (i, t) ->
        isInitial(t) || (CAP_WORD.matches(t) && spacedKey(t) !in STOP) ||
            (t in PARTICLES && i in 1 until w.size - 1)
    }

    private fun isInitial(t: String) = INITIAL.matches(t)

    /**
     * Only the first word of the key is tested: "Mary-Ann" gives "mary".
     */
    private fun isGiven(t: String) = spacedKey(t).substringBefore(' ') in GIVEN

    /**
     * "King, Stephen (narrator)" gives ["stephen", "king"].
     */
    private fun tokens(s: String): List<String> =
        spacedKey(normalizeLastFirst(splitParenthetical(s).first)).split(' ').filter { it.isNotEmpty() }

    private fun rotate(t: List<String>) = if (t.size < 2) t else t.drop(1) + t[0]

    /** Same surname (last token), compatible first given names, the shorter given names found in order in the longer. */
    private fun compatible(x: List<String>, y: List<String>): Boolean {
        if (x == y) return true
        // The surname must be the last token on both sides; a one-token name only matches an equal
        // one, which the line above handles.
        if (x.size < 2 || y.size < 2 || x.last() != y.last()) return false
        val gx = x.dropLast(1)
        val gy = y.dropLast(1)
        if (!matches(gx[0], gy[0])) return false
        val (short, long) = if (gx.size <= gy.size) gx to gy else gy to gx
        var j = 1
        for (t in short.drop(1)) {
            // Each remaining given name of the shorter side must match a later one of the longer,
            // in order: ["j","r","r"] fits ["john","ronald","reuel"].
            while (j < long.size && !matches(t, long[j])) j++
            if (j == long.size) return false
            j++
        }
        return true
    }

    /**
     * A one-letter token matches any token it starts; two full names must be equal, so "jon" and
     * "john" differ.
     */
    private fun matches(p: String, q: String) =
        p == q || (p.length == 1 && q.startsWith(p)) || (q.length == 1 && p.startsWith(q))

    private val WS = Regex("""\s+""")
    private val MARKS = Regex("""\p{M}+""")
    private val APOSTROPHES = Regex("""['’ʼ`]""")
    private val NON_WORD = Regex("""[^\p{L}\p{N}]+""")
    /**
     * The Polish " i " is matched in lower case only; "and" in three casings.
     */
    private val STRONG_SEP = Regex("""\s*[&;/]\s*|\s+(?:and|AND|And|i)\s+""")
    private val COMMA = Regex("""\s*,\s*""")
    private val PAREN = Regex("""^(.*?)\s*\(([^()]*)\)\s*$""")
    private val DOTTED_INITIAL = Regex("""(?<![\p{L}'’])(\p{Lu})\.\s*(?=\p{L})""")
    /**
     * A capital that follows a letter, digit, apostrophe, dot or hyphen is part of a word, not an
     * initial.
     */
    private val BARE_INITIAL = Regex("""(?<![\p{L}\p{N}'’.-])\p{Lu}(?=\s|$)""")
    private val INITIAL = Regex("""\p{Lu}\.""")
    /**
     * Needs at least two characters, so a lone capital is never a word; the optional dot admits
     * "Jr.".
     */
    private val CAP_WORD = Regex("""\p{Lu}[\p{L}'’-]+\.?""")
    private val EDGE_SEPARATORS = charArrayOf(',', ';', ':', '&', '/', '|', '+', '-', '–', '—', ' ')
    /**
     * The letter and digit lookarounds keep "Mediaeval" or "Brooks" from matching "media" or
     * "books".
     */
    private val ORGANISATION = Regex(
        """(?<![\p{L}\p{N}])(?:audio|audiobooks?|publishing|publishers?|publications|books|media|studios?|records|press|""" +
            """productions|ltd|inc|llc|gmbh|verlag|wydawnictwo|audioteka|storytel|audible)(?![\p{L}\p{N}])""",
        RegexOption.IGNORE_CASE,
    )

    private val NO_DECOMPOSITION = mapOf(
        'ł' to "l", 'Ł' to "L", 'ø' to "o", 'Ø' to "O", 'đ' to "d", 'Đ' to "D",
        'ß' to "ss", 'æ' to "ae", 'Æ' to "AE", 'œ' to "oe", 'Œ' to "OE",
    )

    /** Articles and prepositions (English and Polish), which a personal name never holds. */
    private val STOP = setOf(
        "the", "a", "an", "of", "in", "on", "at", "to", "for", "with", "from", "by", "into", "onto",
        "about", "over", "under", "after", "before", "without", "through", "between", "against",
        "upon", "among", "and", "or", "i", "w", "we", "z", "ze", "na", "do", "od", "po", "o", "u",
        "za", "przez", "dla", "pod", "nad", "przy", "bez", "oraz",
    )

    /** Lower-case surname particles, allowed inside a name ("Ursula K. le Guin"), never at its ends. */
    private val PARTICLES = setOf("de", "da", "di", "del", "della", "van", "von", "der", "den", "ten", "ter", "du", "le", "la", "y")

    /** Common English and Polish given names, keyed without diacritics. */
    private val GIVEN = (
        "aaron adam adrian agatha alan albert alex alexander alice amanda amy andrew andy ann anna anne " +
        "anthony arthur barbara ben benjamin bernard betty bill blake bob brandon brian bruce carl carol " +
        "caroline catherine charles charlotte chris christine christopher clive colin craig dan daniel " +
        "david dean dennis diana donald dorothy douglas edward elizabeth ellen emily emma eric ernest " +
        "frank fred frederick gary george gordon graham greg gregory harold harry helen henry howard hugh " +
        "ian isaac jack jacob james jane janet jason jeff jeffrey jennifer jessica jim joan joe john " +
        "jonathan joseph judith julia julie karen kate katherine kathleen kevin kurt larry laura lee leo " +
        "lewis linda lisa louis louise lucy margaret mark martin mary matthew megan michael mike nancy " +
        "neil nicholas oliver patricia patrick paul peter philip rachel ray raymond rebecca richard rick " +
        "robert robin roger ronald ruth ryan sam samuel sarah scott sean sharon simon stephanie stephen " +
        "steve steven stuart susan suzanne terry thomas tim timothy tom tony ursula victor virginia " +
        "walter william " +
        "agata agnieszka aleksander aleksandra andrzej bartosz beata bogdan boleslaw czeslaw dariusz " +
        "dorota elzbieta ewa grzegorz hanna henryk irena jacek jadwiga jakub jan janina janusz jaroslaw " +
        "jerzy joanna jozef julian juliusz kamil karol katarzyna kazimierz krystyna krzysztof leszek " +
        "lukasz maciej magdalena malgorzata marcin marek maria marian mariusz marta mateusz michal " +
        "miroslaw olga pawel piotr przemyslaw rafal remigiusz roman ryszard slawomir stanislaw stefan " +
        "szczepan szymon tadeusz teresa tomasz urszula wieslaw wislawa witold wladyslaw wojciech " +
        "zbigniew zofia zygmunt"
        ).split(' ').toSet()
}
