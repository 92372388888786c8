package galvinix.core.resolve

import galvinix.core.model.BookResult
import galvinix.core.model.BookUnit
import galvinix.core.model.Confidence
import galvinix.core.model.FieldOrigin
import galvinix.core.model.Override
import galvinix.core.model.OverridesFile
import galvinix.core.model.Status
import galvinix.core.parse.Evidence
import galvinix.core.parse.Fields
import galvinix.core.parse.NameParser
import galvinix.core.parse.PersonName
import galvinix.core.parse.SidecarEvidence
import galvinix.core.parse.Source
import galvinix.core.parse.TagEvidence
import galvinix.core.parse.Tokenizer

/**
 * Combines the evidence from every source into one set of metadata, while remembering
 * where each value came from. It also decides how confident to be in the result. This is
 * done without looking anything up online: it relies only on grouping the evidence by
 * source and counting how many of them agree.
 */
class Resolver(
    /** Hand-decided answers that override everything else. */
    private val overrides: OverridesFile,
    /** Known author names; the keys go to the name parser, the values are the authors' names. */
    private val knownAuthors: Map<String, String>,
) {
    // Trust ladder, most trusted first. Filename heuristics are the weakest kind of evidence.
    private val priority = listOf(
        Source.OVERRIDE, Source.OPF, Source.TAGS, Source.NFO, Source.TXT, Source.CUE,
        Source.FOLDER, Source.ANCESTOR, Source.FILENAME,
    )
    private val weakSources = setOf(Source.FILENAME, Source.ANCESTOR)

    private val overrideById: Map<String, Override> = overrides.pinned.associateBy { it.id }

    /** Note marker for an author guessed only from the shape of the text. */
    private val SHAPE_ONLY = "name shape only"

    // Separators between the parts of a written title.
    private val TITLE_SEPARATORS = Regex("\\s*[:\\-–(\\[,;.]\\s*")

    /**
     * Is this evidence only a guess for the field? Guessy sources — names read off
     * the filename or one from an ancestor directory — always are; for authors, so
     * are a composer read from the artist tag and a name guessed by shape only.
     */
    private fun isWeak(field: String, ev: Evidence): Boolean {
        if (ev.source in weakSources) return true
        if (field == "authors") {
            if (ev.pattern == "tags-artist-is-composer") return true
            if (ev.notes.any { SHAPE_ONLY in it }) return true
        }
        return false
    }

    fun resolve(unit: BookUnit): BookResult {
        val evidence = mutableListOf<Evidence>()

        TagEvidence.from(unit)?.let { evidence.add(it) }
        evidence += SidecarEvidence.from(unit)

        // One language guess for the whole book, used when parsing the folder and filenames.
        val language = Language.guess(unit, evidence)
        // Authors the tags and sidecars already name, compared with punctuation ignored.
        val authorHints = evidence.flatMap { it.fields.authors }.map { PersonName.spacedKey(it) }.toSet()
        val parser = NameParser(knownAuthors.keys, language, authorHints)
        // A unit with an empty dir is a loose file and has no folder name to parse.
        if (unit.dir.isNotEmpty()) evidence += parser.parseFolder(unit.name, unit.ancestors)

        if (unit.isSingleFile) {
            evidence += parser.parseFilename(unit.audio.first().name)
        } else {
            // A folder with several files often has one shared title spread across the track
            // names (the title is whatever is common to them all).
            val common = parser.commonPrefix(unit.audio.map { it.name })
            if (common != null) {
                val t = Tokenizer.tokenize(common)
                evidence += Evidence(
                    Source.FILENAME, "common-prefix",
                    Fields(title = t.core.ifEmpty { null }, series = t.series, sequence = t.sequence),
                    notes = listOf("shared stem of ${unit.audio.size} filenames"),
                )
            }
        }

        // The override is added last, but its rank on the trust ladder, not list order, makes it
        // win.
        overrideById[unit.id]?.let {
            evidence += Evidence(Source.OVERRIDE, "pinned", it.fields, notes = listOfNotNull(it.note.ifBlank { null }))
        }

        // A sensible title never STARTS with an author's name; such a prefix is
        // moved from the title to the authors.
        val normalized = stripAuthorFromTitles(repairShapeOnlyGuesses(evidence))

        val merged = merge(normalized)
        val f = merged.fields

        val hasOverride = evidence.any { it.source == Source.OVERRIDE }
        // Counts of agreeing independent sources; 0 when the field was never picked.
        val titleSources = merged.origins.firstOrNull { it.field == "title" }?.agreeing ?: 0
        val authorSources = merged.origins.firstOrNull { it.field == "authors" }?.agreeing ?: 0
        val hasId = f.asin != null || f.isbn != null
        // Used only when hasId holds, so with no ASIN an ISBN is present and the label never shows
        // "ISBN null".
        val idLabel = f.asin?.let { "ASIN $it" } ?: "ISBN ${f.isbn}"

        // Branch order matters: an override beats everything, a missing title beats conflicts, and
        // conflicts beat identifiers.
        val (confidence, reason) = when {
            // An override is a human saying "I checked, this is right" — top of the trust ladder.
            hasOverride -> Confidence.HIGH to "pinned by hand in overrides.json"
            f.title == null -> Confidence.NONE to
                "no source gives a title" + (if (f.authors.isNotEmpty()) "; author known: ${f.authors.joinToString()}" else "")
            // An unresolved contradiction outranks every positive signal below.
            merged.conflicts.isNotEmpty() -> Confidence.LOW to "sources disagree: ${merged.conflicts.first()}"
            hasId && f.authors.isNotEmpty() -> Confidence.HIGH to
                "has $idLabel, title from ${origin(merged, "title")}, author from ${origin(merged, "authors")}"
            hasId -> Confidence.MEDIUM to
                "has $idLabel and a title from ${origin(merged, "title")}; no author offline (online lookup will fill it)"
            f.authors.isEmpty() -> Confidence.LOW to
                "title from ${origin(merged, "title")} but no source gives an author"
            titleSources >= 2 && authorSources >= 2 -> Confidence.HIGH to
                "title and author agree across ${describeSources(merged)}"
            titleSources < 2 && authorSources < 2 -> Confidence.MEDIUM to
                "title and author from ${origin(merged, "title")} only, no contradiction"
            else -> Confidence.MEDIUM to
                "${(if (titleSources >= 2) "title" else "author")} confirmed by two sources; " +
                    "${(if (titleSources >= 2) "author" else "title")} only from ${origin(merged, if (titleSources >= 2) "authors" else "title")}"
        }

        val status = when {
            hasOverride -> Status.PINNED
            confidence == Confidence.NONE -> Status.UNRESOLVED
            confidence == Confidence.LOW -> Status.UNCERTAIN
            else -> Status.RESOLVED // HIGH and MEDIUM
        }

        return BookResult(
            id = unit.id, dir = unit.dir, isSingleFile = unit.isSingleFile, fileCount = unit.audio.size,
            durationSec = unit.durationSec, fields = f, status = status, confidence = confidence,
            reason = reason, origins = merged.origins, conflicts = merged.conflicts,
            evidence = normalized, language = f.language ?: language,
            canonicalPath = canonicalPath(f, unit), splitFrom = unit.splitFrom, files = unit.audio.map { it.relPath },
            notes = merged.notes,
            // Where it is: a loose or split file is located by its own path,
            // anything else by its directory.
            location = if (locatedByFile(unit)) unit.audio.first().relPath else unit.dir,
            locationKind = if (locatedByFile(unit)) "file" else "dir",
            others = unit.others.map { it.relPath },
        )
    }

    /** Filed as a single file: loose files and split chapters, organised individually. */
    private fun locatedByFile(unit: BookUnit): Boolean =
        unit.isSingleFile && (unit.dir.isEmpty() || (unit.splitFrom != null && unit.id == unit.audio.first().relPath))

    /**
     * An author guessed only by shape, which strong evidence gives as (the start of)
     * the title, is not an author: that evidence is reread as Title - Subtitle.
     * Strong evidence only — weak sources are never allowed to set the direction.
     */
    private fun repairShapeOnlyGuesses(evidence: List<Evidence>): List<Evidence> {
        val strong = evidence
            .filter { it.source !in weakSources && it.notes.none { n -> SHAPE_ONLY in n } }
            .mapNotNull { it.fields.title }
            .map { PersonName.spacedKey(it) }
        // Without any strong title there is nothing to check shape-only guesses against.
        if (strong.isEmpty()) return evidence
        return evidence.map { ev ->
            if (ev.notes.none { SHAPE_ONLY in it } || ev.fields.authors.size != 1) return@map ev
            val guess = ev.fields.authors.single()
            val g = PersonName.spacedKey(guess)
            // The guess must equal a strong title or be its first whole word(s), so "Dune" matches
            // "Dune Messiah" but not "Dunes".
            if (strong.none { it == g || it.startsWith("$g ") }) return@map ev
            ev.copy(
                pattern = "title-dash-subtitle",
                fields = ev.fields.copy(title = guess, subtitle = ev.fields.title, authors = emptyList()),
                notes = ev.notes + "\"$guess\" looked like an author by shape but is a title elsewhere; read as Title - Subtitle",
            )
        }
    }

    /**
     * A track title sometimes carries the author's name at its head. The name is
     * removed from the title and the author is taken from it.
     */
    private fun stripAuthorFromTitles(evidence: List<Evidence>): List<Evidence> {
        // Known authors: whoever non-weak evidence names, plus the multi-word
        // names of the known-authors list.
        val strong = evidence.filter { !isWeak("authors", it) }.flatMap { it.fields.authors }.distinct()
        // Single-word library names are left out; a one-word prefix is too likely to be an
        // ordinary title word.
        val libraryAuthors = knownAuthors.values.filter { " " in PersonName.spacedKey(it) }
        val known = (strong + libraryAuthors).distinct()
        if (known.isEmpty()) return evidence
        return evidence.map { ev ->
            val title = ev.fields.title ?: return@map ev
            val t = PersonName.spacedKey(title)
            val author = known.firstOrNull { a ->
                val k = PersonName.spacedKey(a)
                // Names under six key characters are skipped to avoid cutting short words off
                // titles, and at least four characters must remain after the name and its space.
                k.length >= 6 && t.startsWith("$k ") && t.length > k.length + 3
            } ?: return@map ev
            // Keep title separators in the MIDDLE ("Title: Subtitle"), drop them at the started edge.
            val rest = title.trim().split(Regex("\\s+")).drop(PersonName.spacedKey(author).split(' ').size)
                .joinToString(" ").trim().trimStart(':', '-', '–', ' ')
            // If removing the name leaves under three characters, the title stays as it was.
            if (rest.length < 3) return@map ev
            // If the evidence already names that author, its authors stay. Otherwise
            // the name at the head becomes the author, and the former authors become
            // the narrators when no narrators are given.
            val sameAsAuthor = ev.fields.authors.any { PersonName.samePerson(it, author) }
            val kept = if (sameAsAuthor) ev.fields.authors else listOf(author)
            // The replaced authors become narrators only when the head name is a different person.
            val asNarrator = ev.fields.authors.takeIf { !sameAsAuthor && it.isNotEmpty() }.orEmpty()
            ev.copy(
                fields = ev.fields.copy(
                    title = rest,
                    authors = kept,
                    narrators = if (ev.fields.narrators.isEmpty() && asNarrator.isNotEmpty()) asNarrator else ev.fields.narrators,
                ),
                notes = ev.notes + "title started with the author's name \"$author\"; removed" +
                    (if (asNarrator.isNotEmpty()) listOf("artist \"${asNarrator.joinToString(", ")}\" taken as narrator because the title names the author") else emptyList()),
            )
        }
    }

    private class Merged(
        val fields: Fields,
        val origins: List<FieldOrigin>,
        val conflicts: List<String>,
        val notes: List<String>,
    )

    private fun merge(evidence: List<Evidence>): Merged {
        val origins = mutableListOf<FieldOrigin>()
        val conflicts = mutableListOf<String>()
        val notes = mutableListOf<String>()

        // People some evidence names as a narrator but not as an author, with that evidence.
        val assignedPeople = evidence.flatMap { ev ->
            ev.fields.narrators
                .filter { n -> ev.fields.authors.none { PersonName.samePerson(it, n) } }
                .map { it to ev }
        }

        // An author that other evidence names as the narrator is dropped, unless
        // some other evidence also names that person as an author.
        fun keepAuthor(e: Evidence, a: String): Boolean {
            val assigned = assignedPeople
                .firstOrNull { (p, src) -> src !== e && PersonName.samePerson(a, p) } ?: return true
            // Another author credit for the same person, from any other evidence, keeps the name
            // even against a narrator claim.
            if (evidence.any { o -> o !== e && o.fields.authors.any { PersonName.samePerson(it, a) } }) return true
            notes.add("authors: \"$a\" (${e.source.name.lowercase()}) dropped — " +
                "${assigned.second.source.name.lowercase()} names this person as the narrator")
            return false
        }

        val titlePick = pick(evidence, origins, conflicts, notes, "title", { it.fields.title }, { a, b -> sameTitle(a, b) },
            choose = { group ->
                // Several readings of one title: the shortest one that the others
                // contain is the title itself, unless only a weak source gives it.
                var short = group.first()
                for (c in group.drop(1)) {
                    // A shorter reading only wins when it appears whole in the current pick and is
                    // not a weak source replacing a strong one; a weak pick may be replaced by
                    // anything shorter.
                    if (PersonName.spacedKey(c.value).length < PersonName.spacedKey(short.value).length &&
                        containsWords(short.value, c.value) && (!isWeak("title", c.ev) || isWeak("title", short.ev))
                    ) short = c
                }
                short.value
            },
            show = { it },
        )
        val title = titlePick?.value

        val subtitle = pick(evidence, origins, conflicts, notes, "subtitle", { it.fields.subtitle }, { a, b -> PersonName.key(a.value) == PersonName.key(b.value) }, { it.first().value }, { it })?.value
            // With no subtitle from any source, take it from a written form of the
            // title shaped "Title: Subtitle".
            ?: titlePick?.let { tp ->
                val t = PersonName.spacedKey(tp.value)
                // The title forms are tried in cluster order; the first "Head: tail" form whose
                // head equals the chosen title supplies the subtitle, and tails under three
                // characters are ignored.
                tp.forms.firstNotNullOfOrNull { form ->
                    val m = Regex("^(.+?)\\s*[:\\-–]\\s*(.+)$").find(form) ?: return@firstNotNullOfOrNull null
                    if (PersonName.spacedKey(m.groupValues[1]) != t) return@firstNotNullOfOrNull null
                    m.groupValues[2].trim().takeIf { it.length >= 3 }
                }
            }
        /**
         * Authors that keepAuthor rejects are removed before clustering; evidence left with no
         * authors offers no candidate at all.
         */
        val authors = pick(evidence, origins, conflicts, notes, "authors", { e -> e.fields.authors.filter { a -> keepAuthor(e, a) }.takeIf { it.isNotEmpty() } }, { a, b -> sameAuthors(a.value, b.value) }, choose = { alts ->
            // The longest reading gives the authors; each name takes the preferred
            // form among all the readings that name the same person.
            val forms = alts.map { it.value }
            val best = forms.maxBy { it.size }
            val others = forms.flatten()
            best.map { a -> PersonName.preferForm(others.filter { PersonName.samePerson(it, a) }.ifEmpty { listOf(a) }) }.distinct()
        }, show = { it.joinToString(", ") })?.value.orEmpty()
        val narrators = pick(evidence, origins, conflicts, notes, "narrators", { e -> e.fields.narrators.takeIf { it.isNotEmpty() } }, { a, b -> sameAuthors(a.value, b.value) }, choose = { alts -> alts.maxBy { it.value.size }.value }, show = { it.joinToString(", ") })?.value.orEmpty()

        val series = pick(evidence, origins, conflicts, notes, "series", { it.fields.series }, { a, b -> sameTitle(a, b) }, { it.first().value }, { it })?.value
        /**
         * Sequences compare without leading zeros, so "03" and "3" agree; the first, most trusted
         * form is kept as written.
         */
        val sequence = pick(evidence, origins, conflicts, notes, "sequence", { it.fields.sequence }, { a, b -> a.value.trim().trimStart('0') == b.value.trim().trimStart('0') }, { it.first().value }, { it })?.value
        val year = pick(evidence, origins, conflicts, notes, "year", { it.fields.year }, { a, b -> a.value == b.value }, { it.first().value }, { it })?.value
        val asin = pick(evidence, origins, conflicts, notes, "asin", { it.fields.asin }, { a, b -> a.value.equals(b.value, ignoreCase = true) }, { it.first().value }, { it })?.value
        val isbn = pick(evidence, origins, conflicts, notes, "isbn", { it.fields.isbn }, { a, b -> a.value == b.value }, { it.first().value }, { it })?.value
        val language = pick(evidence, origins, conflicts, notes, "language", { it.fields.language }, { a, b -> a.value.equals(b.value, ignoreCase = true) }, { it.first().value }, { it })?.value
        val publisher = pick(evidence, origins, conflicts, notes, "publisher", { it.fields.publisher }, { a, b -> PersonName.key(a.value) == PersonName.key(b.value) }, { it.first().value }, { it })?.value
        // Descriptions never disagree; the most trusted one is taken.
        val description = pick(evidence, origins, conflicts, notes, "description", { it.fields.description }, { _, _ -> true }, { it.first().value }, { it.take(30) + "…" })?.value

        val fields = Fields(title, subtitle, authors, narrators, series, sequence, year, asin, isbn, language, publisher, description)
        return Merged(fields, origins, conflicts, notes)
    }

    /**
     * The same title given two ways — one fuller than the other — is agreement,
     * not a conflict. A genuine disagreement is for a human to settle.
     */
    internal fun sameTitle(a: Cand<String>, b: Cand<String>): Boolean {
        val ka = PersonName.spacedKey(a.value)
        val kb = PersonName.spacedKey(b.value)
        if (ka == kb) return true
        val (shorter, longer) = if (ka.length <= kb.length) a to b else b to a
        val s = PersonName.spacedKey(shorter.value)
        val l = PersonName.spacedKey(longer.value)
        // Titles shorter than four key characters are too generic to match by containment, for
        // example "one" inside "one more day".
        if (s.length < 4) return false
        // The shorter key must sit on word boundaries in the longer one; a bare substring match
        // would equate "war" with "warlock".
        if (l.startsWith("$s ") || l.endsWith(" $s") || l.contains(" $s ")) {
            // The shorter title is one whole separated part of the longer one.
            val seriesInFront = longer.value.split(TITLE_SEPARATORS)
                .any { PersonName.spacedKey(it) == s }
            if (seriesInFront) return true
            // With a sequence number on either side, the fuller title is the same book.
            if (longer.ev.fields.sequence != null || shorter.ev.fields.sequence != null) return true
            // A weak source adding words does not make a different book.
            if (isWeak("title", longer.ev)) return true
            // When the shorter title sits in the middle, removeSuffix leaves l unchanged, so extra
            // is then the whole longer key.
            val extra = if (l.startsWith("$s ")) l.removePrefix("$s ").trim() else l.removeSuffix(" $s").trim()
            // The extra words are what one of the sources gives as the subtitle.
            val inSubtitle = listOfNotNull(shorter.ev.fields.subtitle, longer.ev.fields.subtitle)
                .map { PersonName.spacedKey(it) }.any { sub -> extra == sub || sub.startsWith(extra) || extra.startsWith(sub) }
            if (inSubtitle) return true
            // A fuller title of the same book adds at least three words after it.
            return l.startsWith("$s ") && extra.split(' ').size >= 3
        }
        // The shorter title's words appear in order within the longer one, and
        // make up most of it.
        val sw = s.split(' ')
        val lw = l.split(' ')
        // The shorter title needs at least two words and must be at least 60% of the longer one's
        // word count: 3 words against 5 passes (30 >= 30), 3 against 6 does not.
        if (sw.size >= 2 && sw.size * 10 >= lw.size * 6) {
            var it = 0
            // Greedy in-order subsequence check; the words need not be adjacent.
            for (w in lw) if (it < sw.size && sw[it] == w) it++
            return it == sw.size
        }
        return false
    }

    /** Whether a shorter title survives entirely inside a longer one. */
    private fun containsWords(whole: String, part: String): Boolean {
        val l = PersonName.spacedKey(whole)
        val s = PersonName.spacedKey(part)
        return s.length >= 4 && (l.startsWith("$s ") || l.endsWith(" $s") || l.contains(" $s "))
    }

    /** Two author lists agree when every person in the shorter one is in the longer one. */
    private fun sameAuthors(a: List<String>, b: List<String>): Boolean {
        val (few, many) = if (a.size <= b.size) a to b else b to a
        return few.isNotEmpty() && few.all { x -> many.any { y -> PersonName.samePerson(x, y) } }
    }

    private fun origin(m: Merged, field: String): String =
        m.origins.firstOrNull { it.field == field }?.let { "${it.source.name.lowercase()} (${it.pattern})" } ?: "nothing"

    private fun describeSources(m: Merged): String {
        val srcs = m.origins.filter { it.field == "title" || it.field == "authors" }
            .map { it.source.name.lowercase() }.distinct()
        return srcs.joinToString(" and ")
    }

    /** Delegates to [CanonicalPath]. */
    private fun canonicalPath(f: Fields, unit: BookUnit): String = CanonicalPath.of(f, unit.name)

    /** The outcome of choosing one field from the evidence that offers it. */
    private class Picked<T>(val value: T, val forms: List<T>)

    internal class Cand<T>(val value: T, val ev: Evidence)

    // Weak evidence for the field ranks below every source on the trust ladder.
    internal fun rank(field: String, c: Cand<*>): Int = if (isWeak(field, c.ev)) priority.size else priority.indexOf(c.ev.source)

    private fun sourceTags(field: String, cl: List<Cand<*>>): List<String> = cl.map { "${it.ev.source.name.lowercase()}${if (isWeak(field, it.ev)) "*" else ""}" }.distinct()

    private fun <T> independentSources(field: String, cl: List<Cand<T>>): Int {
        // Composer artists and shape-only guesses do not count as support for authors.
        val kept = cl.filter {
            // For fields other than authors every candidate counts.
            field != "authors" || (it.ev.pattern != "tags-artist-is-composer" && it.ev.notes.none { n -> SHAPE_ONLY in n })
        }
        val srcs = kept.map { it.ev.source }.toMutableSet()
        // A filename next to the folder is not counted as a second voice.
        if (Source.FOLDER in srcs) srcs.remove(Source.FILENAME)
        return srcs.size
    }

    /**
     * Choose one field among the sources that offer it. Disagreements are recorded
     * as conflicts (title and authors) or as notes.
     */
    private fun <T> pick(
        ev: List<Evidence>,
        origins: MutableList<FieldOrigin>,
        conflicts: MutableList<String>,
        notes: MutableList<String>,
        field: String,
        get: (Evidence) -> T?,
        same: (Cand<T>, Cand<T>) -> Boolean,
        choose: (List<Cand<T>>) -> T,
        show: (T) -> String,
    ): Picked<T>? {
        // Evidence whose getter yields null offers nothing for this field and is not a candidate;
        // with no candidates the field stays unset and no origin is recorded.
        val cands = ev.mapNotNull { e -> get(e)?.let { Cand<T>(it, e) } }
        if (cands.isEmpty()) return null
        val clusters = mutableListOf<MutableList<Cand<T>>>()
        for (c in cands) {
            val host = clusters.firstOrNull { cl -> cl.any { same(it, c) } }
            if (host != null) host.add(c) else clusters.add(mutableListOf(c))
        }
        // Start from the best individual candidate on the trust ladder. If another
        // cluster has at least two sources and the leader has only one, the
        // majority wins. Otherwise the most trusted side stays and every other
        // cluster is reported.
        val top = cands.minBy { rank(field, it) }
        // The leader's cluster is found by identity of the candidate object; clustering is greedy
        // in evidence order, so a candidate joins the first cluster holding any matching member,
        // and "same" need not be transitive.
        val topCluster = clusters.first { top in it }
        // The challenger is the other cluster backed by the most distinct source tags; a weak
        // source is tagged with "*", so "filename" and "filename*" would count separately.
        val challenger = clusters.filter { it !== topCluster }.maxByOrNull { sourceTags(field, it).size }
        // Majority only overrides when the leader stands alone: leader with one tag and a
        // challenger with two or more. Two tags against two keeps the leader and reports the rest.
        val chosen = if (challenger != null && sourceTags(field, topCluster).size == 1 && sourceTags(field, challenger).size >= 2) {
            notes.add("$field: ${show(top.value)} (${sourceTags(field, topCluster).joinToString("+")}) vs ${show(challenger.first().value)} (${sourceTags(field, challenger).joinToString("+")}); majority wins")
            challenger
        } else {
            for (cl in clusters) if (cl !== topCluster) {
                val msg = "$field: ${show(top.value)} (${sourceTags(field, topCluster).joinToString("+")}) vs ${show(cl.first().value)} (${sourceTags(field, cl).joinToString("+")})"
                // A contradiction among nothing but weak evidence is only a note,
                // and only title and authors disagreements are conflicts.
                val trivial = cl.all { isWeak(field, it.ev) }
                if (!trivial && (field == "title" || field == "authors")) conflicts.add(msg) else notes.add(msg)
            }
            topCluster
        }
        val ordered = chosen.sortedBy { rank(field, it) }
        // Agreement is never reported below 1, even when every candidate in the chosen cluster is
        // filtered out by independentSources.
        origins.add(FieldOrigin(field, ordered.first().ev.source, ordered.first().ev.pattern, maxOf(1, independentSources(field, chosen))))
        // The value comes from the cluster sorted by trust, so choose() sees the most trusted
        // candidate first; forms keep the original evidence order.
        return Picked(choose(ordered), chosen.map { it.value })
    }
}
