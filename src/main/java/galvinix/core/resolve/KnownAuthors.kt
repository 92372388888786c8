package galvinix.core.resolve

import galvinix.core.model.BookUnit
import galvinix.core.parse.NameParser
import galvinix.core.parse.PersonName
import galvinix.core.parse.Tokenizer

/**
 * The library's known author vocabulary: people named by an ancestor folder, by an embedded
 * audio tag, or by the author slot of a `Title by Author` book name.
 *
 * Stored as `spaced key -> canonical display spelling`, first spelling seen wins.
 */
object KnownAuthors {
    /** Build the index from all [units]. */
    fun collect(units: List<BookUnit>): Map<String, String> {
        // Insertion order follows the units, so the order of the input decides which spelling
        // wins.
        val out = LinkedHashMap<String, String>()
        val parser = NameParser()
        for (u in units) {
            // Ancestor folders whose core segment looks like one or more people.
            for (a in u.ancestors) {
                val core = Tokenizer.tokenize(a).core
                // The core is split only when it looks like a person as a whole, so a series or
                // publisher folder adds nothing.
                if (PersonName.looksLikePerson(core)) for (p in PersonName.split(core)) collectAdd(out, p)
            }
            // Embedded artist tags naming people.
            for (f in u.audio) {
                val a = f.audio ?: continue
                val tags = a.tags ?: continue
                for (key in listOf("artist", "album_artist", "albumartist")) {
                    val who = tags[key] ?: continue
                    for (p in PersonName.split(who)) {
                        // Tag values are canonicalized before the person check, unlike folder
                        // names, which are checked raw.
                        val canon = PersonName.canonical(p)
                        if (PersonName.looksLikePerson(canon)) collectAdd(out, canon)
                    }
                }
            }
            // `Title by Author` folder and single-file names.
            if (u.dir.isNotEmpty()) {
                // Folder names are parsed with no ancestor context; only title-by-author readings
                // feed the index.
                for (e in parser.parseFolder(u.name, emptyList()).filter { it.pattern == "title-by-author" })
                    for (p in e.fields.authors) collectAdd(out, p)
            }
            if (u.isSingleFile) {
                // A single-file unit is assumed to hold at least one audio file; first() throws on
                // an empty list.
                val e = parser.parseFilename(u.audio.first().name)
                if (e.pattern == "title-by-author") for (p in e.fields.authors) collectAdd(out, p)
            }
        }
        return out
    }

    private fun collectAdd(out: LinkedHashMap<String, String>, p: String) {
        val canon = PersonName.canonical(p)
        // Keys use the spaced form, so differently spaced spellings of one name share a key, and
        // putIfAbsent keeps the earliest spelling.
        if (canon.isNotEmpty()) out.putIfAbsent(PersonName.spacedKey(canon), canon)   // first spelling wins
    }
}
