package galvinix.core.parse

import galvinix.core.model.BookUnit
import galvinix.core.resolve.Language

/**
 * Reads a book's embedded tags into [Evidence].
 *
 * Defences against tag-tool habits:
 *  - A value repeated in 4+ tags of one file is a "set-everywhere" (the tag tool
 *    stamping one value into every field) regardless of what it says.
 *  - Per-file `title` is often a chapter/episode/track name and must not
 *    become the book title; the majority `album` is preferred.
 *  - Tag values are only used where they are the majority across files.
 *  - Encoder tool tags are noise, never authorship.
 *
 * Returns null when the book carries no usable tags.
 */
object TagEvidence {

    /** Canonical field -> accepted raw tag keys, first non-blank wins per file. */
    private val KEYS: Map<String, List<String>> = mapOf(
        "title" to listOf("title", "tit2", "tt2"),
        "subtitle" to listOf("subtitle", "tit3", "tt3"),
        "album" to listOf("album", "talb", "tal"),
        "artist" to listOf("artist", "tpe1", "tp1"),
        "albumartist" to listOf("albumartist", "album_artist", "tpe2"),
        "date" to listOf("date", "tyer", "tye", "year", "originaldate"),
        "composer" to listOf("composer", "tcom", "tcm", "narrator", "narratedby"),
        "publisher" to listOf("publisher", "tpub", "tpb"),
        "comment" to listOf("comment", "comm", "com"),
        "description" to listOf("description", "desc", "synopsis"),
        "genre" to listOf("genre", "tcon", "tco"),
        "series" to listOf("series", "show", "mvnm", "tvsh"),
        "seriespart" to listOf("series-part", "episode_id", "mvin", "part", "series_part", "tves"),
        "grouping" to listOf("grouping", "grp1"),
        "isbn" to listOf("isbn"),
        "language" to listOf("language", "lang"),
        "asin" to listOf("asin", "audible_asin", "cdek"),
    )

    /** Encoder-tool tags, never identity. */
    private val IGNORED_KEYS = setOf(
        "encoder", "major_brand", "minor_version", "compatible_brands",
        "creation_time", "handler_name", "vendor_id", "itunsmpb", "itunnorm",
        // Tool branding, not identity.
        "encoded_by", "tool",
    )

    /** Values that are nothing but a URL. */
    private val URL = Regex("^(?:https?://|www\\.)\\S+$", RegexOption.IGNORE_CASE)

    /** Comment/description lines that name the narrator. */
    private val NARRATOR_LINE = Regex(
        "^\\s*(?:read by|narrated by|narrators?|narr\\.|czyta(?:\u0105|ja)?|czyt\\.|lektor(?:zy)?)" +
            "\\s*[:\\-]?\\s+(.+?)\\s*\\.?\\s*$",
        RegexOption.IGNORE_CASE,
    )

    private val YEAR = Regex("(?:19|20)\\d{2}")

    // Album-field shapes.
    private val ALBUM_BRACKET_SERIES = Regex("^\\[(.+?)\\s+(\\d{1,3})\\]\\s*[-\u2013:]?\\s*(.+)$") // "[Dragonlance Tales 01] - The Second Chronicles"
    private val ALBUM_SERIES_BOOK_TITLE =                                         // "Ice Dragon Starbridge Book 1 - Ice Flaw"
        Regex("^(.+?),?\\s+(?:Book|Tom|Vol\\.?|Volume|bk)\\s*(\\d+(?:\\.\\d+)?)\\s*[-:\u2013]\\s*(.+)$", RegexOption.IGNORE_CASE)
    private val ALBUM_SERIES_HASH_TITLE =                                        // "Dragonlance Kang Cycle #5: City of Cages"
        Regex("^(.+?)\\s*#(\\d+(?:\\.\\d+)?)\\s*[:\\-\u2013]\\s*(.+)$")
    private val ALBUM_SERIES_N_COLON_TITLE =                                     // "Dragonlance Warrior 01: The Dragon's Son"
        Regex("^(\\D.+?)\\s+(\\d{1,2})\\s*:\\s*(.+)$")
    private val ALBUM_NN_TITLE =                                                  // "01 - The Dark is Rising"
        Regex("^(\\d{1,3})\\s*[-.]\\s*(.+)$")
    private val ALBUM_SERIES_BK =                                                 // "Dragonlance Chronicles Bk 3" / "...Book 3." / "...Tom 3"
        Regex("^([^:\\-\u2013,]*?\\S)\\s+(?:bk|book|tom|vol\\.?|volume)\\s*\\.?\\s*(\\d{1,3})$", RegexOption.IGNORE_CASE)
    private val ALBUM_SERIES_NN =                                                 // "Clive Cussler NUMA Files 03"
        Regex("^(\\D.*?\\S)\\s+(\\d{2})$")
    private val ALBUM_LAST_INITIAL_TITLE =                                        // "Aiken, Joan: The Stolen Lake" (creator tag)
        Regex("^([A-Z][\\p{L}'\u2019-]+),\\s*([A-Z]\\.?(?:\\s?[A-Z]\\.?)*)\\s*:\\s*(.+)$")
    private val ALBUM_IS_SERIES =                                                 // whole album is a series name, not a title
        Regex("^(.+?)\\s+(series|trilogy|saga|cycle|cykl|seria|quartet|duology)(?:\\s+series)?$", RegexOption.IGNORE_CASE)
    private val TITLE_BY_AUTHOR = Regex("^(.+?)\\s+by\\s+(.+)$", RegexOption.IGNORE_CASE) // "Chaos Choreography by Asher Elbein"
    private val GROUPING_SERIES = Regex("^(.+?)\\s+#([^#\\s]+)$")               // "Fated Mates #1"

    /**
     * Any key containing "sort", such as "albumsort", is treated as noise like the encoder tags.
     */
    private fun ignored(key: String) = key in IGNORED_KEYS || "sort" in key

    fun from(unit: BookUnit): Evidence? {
        val tagMaps = unit.audio.mapNotNull { it.audio?.tags }.filter { it.isNotEmpty() }
        if (tagMaps.isEmpty()) return null
        val notes = mutableListOf<String>()

        // A value repeated in 4+ tags of one file is a set-everywhere regardless
        // of what it says (see class KDoc) -- true for any field.
        val junk = HashSet<String>()
        // Counting is per file, so a value stamped into four fields of one file is junk for every
        // file. A value in one field of four files is not junk. Values are trimmed before
        // counting, and blank values never count.
        for (m in tagMaps) {
            m.filterKeys { !ignored(it) }.values
                .groupingBy { it.trim() }.eachCount()
                .filter { it.value >= 4 && it.key.isNotEmpty() }
                .keys.forEach { junk.add(it) }
        }
        if (junk.isNotEmpty()) {
            notes.add("junk value dropped: ${junk.joinToString(", ")}")
        }

        // Usable means some file has a key that is not ignored and some accepted key holds a
        // cleaned value. The check runs over all groups flattened, so it can pass on a key from
        // one map and a value from another key of the same map.
        val usable = tagMaps.any { m ->
            m.keys.any { !ignored(it) } &&
                KEYS.values.flatten().any { cleanValue(junk, m[it]) != null }
        }
        if (!usable) {
            // If every value was junk, the result is still non-null, so callers can see in the
            // notes that tags existed but were dropped. With no junk and no usable value the book
            // counts as untagged.
            return if (junk.isNotEmpty()) {
                Evidence(source = Source.TAGS, pattern = "tags-junk-dropped", fields = Fields(), notes = notes)
            } else {
                null
            }
        }

        var pattern = "tags"
        val authorsFromTitle = mutableListOf<String>()

        // --- series (explicit tags first, then a "Name #N" grouping tag) ----
        var series = majorityValue(tagMaps, junk, "series")
        var sequence: String? = null
        if (series != null) {
            // Only the first number is kept from the part tag, so "Book 3 of 5" gives "3". A part
            // tag without digits leaves the sequence null.
            sequence = majorityValue(tagMaps, junk, "seriespart")
                ?.let { Regex("""\d+(?:\.\d+)?""").find(it)?.value }
        }
        // The grouping tag is read only when no series tag won the majority. Its "#N" token may be
        // any run of characters that are not spaces, so "#1a" gives sequence "1a".
        if (series == null) {
            majorityValue(tagMaps, junk, "grouping")?.let { v ->
                GROUPING_SERIES.find(v)?.let {
                    series = it.groupValues[1].trim()
                    sequence = it.groupValues[2]
                }
            }
        }

        // --- album = the book --- Sometimes the tool grabbed the series name
        // as the album tag ("The Dragonlance Legends"); then the per-file title
        // tag is the book.
        var title: String? = null
        var albumSubtitle: String? = null
        val album = majorityValue(tagMaps, junk, "album")

        /** Applies an album split: series and sequence only fill gaps; the title is replaced. */
        fun setSplit(s: String?, q: String?, t: String?, why: String) {
            if (series == null && s != null) series = s.trim()
            // Leading zeros are stripped, so "01" becomes "1", and "00" becomes "0" rather than
            // empty. The title is always overwritten, even with null, so the series-only shapes
            // clear any title.
            if (sequence == null && q != null) sequence = q.trimStart('0').ifEmpty { "0" }
            title = t?.trim()?.ifEmpty { null }
            pattern = "tags-album-split"
            notes.add(why)
        }

        if (album != null) {
            // Keys are compared, not raw strings, so case or punctuation differences between album
            // and series still count as the same name.
            val albumIsSeriesTag = series != null &&
                PersonName.key(album) == PersonName.key(series)
            // The order of these branches matters because several patterns overlap. The bracket,
            // "Book N -" and "#N:" shapes must win over the looser "Series N: title" and "NN"
            // shapes. The bare "Series Bk N" and "Series NN" shapes come after every shape that
            // carries a title.
            when {
                albumIsSeriesTag -> notes.add("album equals the series tag; title taken from the title tag")

                ALBUM_BRACKET_SERIES.find(album) != null -> {
                    val m = ALBUM_BRACKET_SERIES.find(album)!!
                    setSplit(m.groupValues[1], m.groupValues[2], m.groupValues[3],
                        "album \"$album\" = [series N] - title")
                }

                ALBUM_SERIES_BOOK_TITLE.find(album) != null -> {
                    val m = ALBUM_SERIES_BOOK_TITLE.find(album)!!
                    setSplit(m.groupValues[1], m.groupValues[2], m.groupValues[3],
                        "album \"$album\" = series, Book N - title")
                }

                ALBUM_SERIES_HASH_TITLE.find(album) != null -> {
                    val m = ALBUM_SERIES_HASH_TITLE.find(album)!!
                    setSplit(m.groupValues[1], m.groupValues[2], m.groupValues[3],
                        "album \"$album\" = series #N: title")
                }

                // This must run before ALBUM_SERIES_N_COLON_TITLE, which needs a non-digit start
                // and "N:". It also keeps a "Last, I.: Title" creator tag from ever reaching the
                // tokenizer as a title.
                ALBUM_LAST_INITIAL_TITLE.find(album) != null -> {
                    val m = ALBUM_LAST_INITIAL_TITLE.find(album)!!
                    title = m.groupValues[3].trim()
                    pattern = "tags-album-split"
                    // The initials are reformatted, so "J" or "J.R." becomes "J. R." and the hint
                    // reads "J. R. Tolkien"-style, with the initials first.
                    val init = m.groupValues[2].replace(Regex("""([A-Z])\.?\s?"""), "$1. ").trim()
                    authorsFromTitle.add("$init ${m.groupValues[1]}")
                    notes.add("album \"$album\" = Last, Initial: title \u2014 author hint ${m.groupValues[1]}, ${m.groupValues[2]}")
                }

                ALBUM_SERIES_N_COLON_TITLE.find(album) != null -> {
                    val m = ALBUM_SERIES_N_COLON_TITLE.find(album)!!
                    setSplit(m.groupValues[1], m.groupValues[2], m.groupValues[3],
                        "album \"$album\" = series N: title")
                }

                ALBUM_NN_TITLE.find(album) != null -> {
                    val m = ALBUM_NN_TITLE.find(album)!!
                    setSplit(null, m.groupValues[1], m.groupValues[2], "album \"$album\" = NN - title")
                }

                ALBUM_SERIES_BK.find(album) != null -> {
                    // Bare "Series Bk N" albums: adopt series+sequence but NEVER
                    // the album as title (series names are not titles).
                    val m = ALBUM_SERIES_BK.find(album)!!
                    setSplit(m.groupValues[1], m.groupValues[2], null,
                        "album \"$album\" names a series and number, not the title")
                }

                ALBUM_SERIES_NN.find(album) != null -> {
                    val m = ALBUM_SERIES_NN.find(album)!!
                    setSplit(m.groupValues[1], m.groupValues[2], null,
                        "album \"$album\" names a series and number, not the title")
                }

                ALBUM_IS_SERIES.find(album) != null -> {
                    // Whole album is a series name -- series only, no title.
                    val m = ALBUM_IS_SERIES.find(album)!!
                    val name = if (m.groupValues[2].equals("series", true)) m.groupValues[1].trim()
                    else "${m.groupValues[1].trim()} ${m.groupValues[2]}"
                    setSplit(name, null, null,
                        "album \"$album\" is a series name, not the title")
                }

                else -> {
                    // The tokenized album is the title; its series and
                    // sequence only fill gaps.
                    val t = Tokenizer.tokenize(album)
                    title = t.core.takeIf { it.isNotEmpty() }
                    if (series == null && t.series != null) {
                        series = t.series
                        sequence = t.sequence
                    }
                    // This fills a sequence that the tokenizer found when the series came from
                    // tags but the part tag gave no number.
                    if (sequence == null && t.sequence != null) sequence = t.sequence
                    // When the album contains the title tag as whole words, the
                    // title tag wins; a tail after a separator following the
                    // title tag becomes the subtitle.
                    val titleTag = majorityValue(tagMaps, junk, "title")
                        ?.let { Tokenizer.tokenize(it).core.takeIf { c -> c.isNotEmpty() } }
                    if (titleTag != null && title != null &&
                        PersonName.spacedKey(titleTag) != PersonName.spacedKey(title!!)
                    ) {
                        val ak = PersonName.spacedKey(title!!)
                        val tk = PersonName.spacedKey(titleTag)
                        // The title tag must have at least four characters of key and sit at a
                        // word boundary, which stops short tags like "One" matching inside longer
                        // albums. The subtitle is taken only when the text before the first
                        // separator is exactly the title tag.
                        if (tk.length >= 4 && (ak.startsWith("$tk ") || ak.endsWith(" $tk") || " $tk " in ak)) {
                            albumSubtitle = Regex("""^(.+?)\s*[:\-\u2013]\s*(.+)$""").find(title!!)
                                ?.takeIf { PersonName.spacedKey(it.groupValues[1]) == tk }
                                ?.let { it.groupValues[2].trim() }
                            notes.add("album \"$album\" contains the title tag \"$titleTag\"; title tag wins")
                            title = titleTag
                        }
                    }
                }
            }
        }

        // --- fallback title --- (no album, or it was the series name). The
        // per-file title tag is taken from a single-file book, or when all
        // files share one title; otherwise it is chapter naming.
        if (title == null && (album == null || notes.any { it.startsWith("album equals the series tag") })) {
            val titles = valuesOf(tagMaps, junk, "title")
                .map { Tokenizer.tokenize(it).core }
                .filter { it.isNotEmpty() }
            // A single-file book takes its first cleaned title. With several files, the title is
            // taken only when every tokenized title agrees, because differing titles are chapter
            // names.
            if (unit.audio.size == 1 && titles.isNotEmpty()) {
                title = titles.first()
            } else if (titles.isNotEmpty() && titles.distinct().size == 1) {
                title = titles.first()
            } else if (titles.isNotEmpty()) {
                notes.add("no album tag; per-file titles look like chapter names")
            }
        }

        // A title tag that is a date, domain or file name is never the book; drop it.
        title?.let {
            if (Tokenizer.isJunkTitle(it)) {
                notes.add("title \"$it\" looks like junk (date/domain/filename) and was dropped")
                title = null
            }
        }

        // "Chaos Choreography by Asher Elbein" in the title is the author.
        title?.let { t ->
            TITLE_BY_AUTHOR.find(t)?.let { m ->
                val possibleAuthor = m.groupValues[2].trim()
                // When the tail after "by" does not look like a name, the title is left whole, as
                // in "Stand by Me".
                if (PersonName.looksLikePerson(possibleAuthor) || PersonName.hasNameShape(possibleAuthor)) {
                    title = m.groupValues[1].trim()
                    authorsFromTitle.addAll(PersonName.split(possibleAuthor))
                    notes.add("title named the author: \"$possibleAuthor\"")
                }
            }
        }

        // --- people --- the composer tag names the narrators; without it, a
        // narrator credit line in the comment or description is used.
        val narrators = mutableSetOf<String>()
        val composer = majorityValue(tagMaps, junk, "composer")
        composer?.let { c ->
            narrators.addAll(PersonName.split(c).map { normName(it) })
        }
        if (narrators.isEmpty()) {
            for (v in valuesOf(tagMaps, junk, "comment") + valuesOf(tagMaps, junk, "description")) {
                for (line in v.lines()) {
                    val m = NARRATOR_LINE.find(line)
                    if (m != null) {
                        narrators.addAll(PersonName.split(m.groupValues[1]).map { normName(it) })
                    }
                    // Only the first comment or description line that names a narrator is used,
                    // and later values are not scanned.
                    if (narrators.isNotEmpty()) break
                }
                if (narrators.isNotEmpty()) break
            }
        }

        var publisher = majorityValue(tagMaps, junk, "publisher")
        val authors = mutableListOf<String>()
        val artist = majorityValue(tagMaps, junk, "artist")
        val albumArtist = majorityValue(tagMaps, junk, "albumartist")
        // Sets of canonical names are compared, so order and duplicates in either tag do not
        // matter.
        val artistIsComposer = artist != null && composer != null &&
            PersonName.split(artist).map { normName(it) }.toSet() ==
                PersonName.split(composer).map { normName(it) }.toSet()

        if (authorsFromTitle.isNotEmpty()) {
            // Identity came from the title; an artist naming none of those
            // authors is the narrator.
            for (a in authorsFromTitle) {
                val n = normName(a)
                if (authors.none { PersonName.samePerson(it, n) }) authors.add(n)
            }
            artist?.let {
                val names = PersonName.split(it).map { p -> normName(p) }
                when {
                    // An artist sharing no person with the title-derived authors is taken as the
                    // narrator. Narrators already found from the composer tag or a credit line are
                    // kept.
                    names.none { p -> authors.any { PersonName.samePerson(it, p) } } -> {
                        if (narrators.isEmpty()) narrators.addAll(names)
                        notes.add("artist tag holds the narrator (title names the author)")
                    }
                    else -> addAuthors(artist, artistIsComposer, narrators, notes,
                        { if (publisher == null) publisher = it }, authors)
                }
            }
        } else {
            // Person-shaped album_artist names and the artist names.
            val aa = albumArtist?.let { PersonName.split(it).map { p -> normName(p) }
                    .filter { person -> PersonName.looksLikePerson(person) || PersonName.hasNameShape(person) } }.orEmpty()
            val art = artist?.let { PersonName.split(it).map { p -> normName(p) } }.orEmpty()
            when {
                // Both lists must be non-empty, and they must name no common person, for the
                // album_artist to be taken as the author.
                aa.isNotEmpty() && art.isNotEmpty() &&
                    aa.none { a -> art.any { PersonName.samePerson(a, it) } } -> {
                    // album_artist and artist name different people: the
                    // album_artist is the author, the artist the narrator.
                    for (a in aa) if (authors.none { PersonName.samePerson(it, a) }) authors.add(a)
                    if (narrators.isEmpty()) narrators.addAll(art)
                    notes.add("album_artist \"$albumArtist\" is the author; artist \"$artist\" taken as narrator")
                }

                else -> {
                    // The publisher callback sets the publisher only when none is known yet, so a
                    // publisher tag or an earlier organisation wins.
                    artist?.let { addAuthors(it, artistIsComposer, narrators, notes, { if (publisher == null) publisher = it }, authors) }
                    // The album_artist is used only when the artist yielded no author.
                    if (authors.isEmpty()) {
                        albumArtist?.let { addAuthors(it, artistIsComposer, narrators, notes, { if (publisher == null) publisher = it }, authors) }
                    }
                }
            }
        }
        if (artistIsComposer) {
            pattern = "tags-artist-is-composer"
            notes.add("artist and composer are the same: author may narrate, or the composer tag is wrong")
        }

        // --- description -- first description/comment value that is a real
        // prose blurb (skipping a narrator-credit line).
        val description = (valuesOf(tagMaps, junk, "description") + valuesOf(tagMaps, junk, "comment"))
            .firstOrNull { it.length >= 40 && !NARRATOR_LINE.matches(it) }

        // --- identifiers ---
        val year = majorityValue(tagMaps, junk, "date")?.let { YEAR.find(it)?.value }
        val language = majorityValue(tagMaps, junk, "language")?.let { Language.normalize(it) }
        val asinRaw = majorityValue(tagMaps, junk, "asin")
            ?.uppercase()?.replace("-", "")
        // The ASIN is upper-cased with its hyphens removed before checking. An ISBN-shaped value
        // found in an ASIN tag is kept as the ISBN when there is no ISBN tag.
        val asin = asinRaw?.takeIf { it.matches(Tokenizer.ASIN) }
        val isbn = majorityValue(tagMaps, junk, "isbn")?.replace("-", "")
            ?: asinRaw?.takeIf { Tokenizer.isIsbn(it) }

        val fields = Fields(
            title = title,
            subtitle = majorityValue(tagMaps, junk, "subtitle") ?: albumSubtitle,
            authors = authors,
            narrators = narrators.toList(),
            series = series,
            sequence = sequence,
            year = year,
            asin = asin,
            isbn = isbn,
            language = language,
            publisher = publisher,
            description = description,
        )
        // This path is taken only when every field came out empty and something was junked.
        return if (fields.isEmpty() && junk.isNotEmpty()) {
            Evidence(source = Source.TAGS, pattern = "tags-junk-dropped", fields = fields, notes = notes)
        } else {
            Evidence(source = Source.TAGS, pattern = pattern, fields = fields, notes = notes)
        }
    }

    private fun normName(s: String): String = PersonName.canonical(s)

    private fun cleanValue(junk: Set<String>, v: String?): String? {
        val t = v?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        // A value that is only a URL is dropped just like junk. The junk set is built from trimmed
        // values, so it is checked against the trimmed value.
        return t.takeIf { it !in junk && !t.matches(URL) }
    }

    /** Cleaned tag values for a field group, one per tagged file (null-filtered). */
    private fun valuesOf(
        tagMaps: List<Map<String, String>>,
        junk: Set<String>,
        group: String,
    ): List<String> = tagMaps.mapNotNull { m ->
        KEYS.getValue(group).firstNotNullOfOrNull { cleanValue(junk, m[it]) }
    }

    /** The most common value across files, or null when fewer than [minShare] of the values are it. */
    private fun majorityValue(
        tagMaps: List<Map<String, String>>,
        junk: Set<String>,
        group: String,
        minShare: Double = 0.5,
    ): String? {
        val vs = valuesOf(tagMaps, junk, group)
        if (vs.isEmpty()) return null
        // Ties go to the first value to reach the top count in file order, because eachCount keeps
        // insertion order. The default share of 0.5 lets an even split win: values
        // ["A","A","B","B"] give A with 2 >= 4*0.5. Values ["A","B","C"] give A with 1 < 1.5, so
        // null.
        val (value, count) = vs.groupingBy { it }.eachCount().maxByOrNull { it.value } ?: return null
        return if (count >= vs.size * minShare) value else null
    }

    private fun addAuthors(
        artist: String,
        artistIsComposer: Boolean,
        narrators: MutableSet<String>,
        notes: MutableList<String>,
        orgFound: (String) -> Unit,
        authors: MutableList<String>,
    ) {
        // Each name in the artist tag is a narrator (a parenthetical aside or a
        // known narrator), a publisher (organisation) or an author.
        for (chunk in PersonName.split(artist)) {
            // The aside is tested before the name, so "Author (Narrator)" marks the narrator
            // first. The author in the same chunk is then kept as an author.
            val (name, aside) = PersonName.splitParenthetical(PersonName.normalizeLastFirst(chunk))
            if (aside != null && (PersonName.looksLikePerson(aside) || PersonName.hasNameShape(aside))) {
                narrators.add(normName(aside))
                notes.add("\"$aside\" in parentheses after the artist taken as narrator")
            }
            val a = normName(name)
            when {
                // When the artist and composer are the same people, a name that is also a narrator
                // is still kept as an author, since the author may narrate.
                !artistIsComposer && narrators.any { PersonName.samePerson(it, a) } ->
                    notes.add("\"$a\" in the artist tag is the narrator")

                PersonName.looksLikeOrganisation(a) && !PersonName.looksLikePerson(a) -> {
                    orgFound(a)
                    notes.add("artist \"$a\" looks like a publisher, not an author")
                }

                // An empty name after canonicalisation is never added.
                a.isNotEmpty() && authors.none { PersonName.samePerson(it, a) } -> authors.add(a)
            }
        }
    }
}
