/*
 * Checks a book's parsed title and first author against reference entries decoded from a JSON list
 * and keyed by relative path. load builds that lookup once, and compare takes one result with its
 * looked-up entry. Both sides are normalized with cleanTitle and cleanAuthor. The result is
 * "agree", "abs-missing", or a "differ" line naming the failing fields and both values.
 */
package galvinix.core.report

import galvinix.core.model.BookResult
import galvinix.core.parse.PersonName
import java.text.Normalizer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

object Oracle {
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Backslashes become forward slashes so that Windows-style paths hit the same key; if two
     * items share a path, the later one wins.
     */
    fun load(text: String): Map<String, OracleItem> =
        json.decodeFromString(ListSerializer(OracleItem.serializer()), text).associateBy { it.relPath.replace('\\', '/') }

    fun compare(result: BookResult, item: OracleItem?): String {
        if (item == null) return "abs-missing"
        val ourTitle = result.fields.title?.let(::cleanTitle)
        val absTitle = item.title?.let(::cleanTitle)
        // A missing title on either side fails. Otherwise the titles must be equal, or one must
        // contain the other when both are over four characters, so "dune" never matches "dune
        // messiah".
        val titleOk = ourTitle != null && absTitle != null && (
            ourTitle == absTitle ||
            (minOf(ourTitle.length, absTitle.length) > 4 && (ourTitle.contains(absTitle) || absTitle.contains(ourTitle))))

        // An ABS entry without authors never fails the author check.
        val ourAuthor = result.fields.authors.firstOrNull()?.let(::cleanAuthor)
        val absAuthors = item.authors.map(::cleanAuthor)
        // Only our first author is checked. Containment in either direction counts as a match.
        val authorOk = absAuthors.isEmpty() || (ourAuthor != null && absAuthors.any { it == ourAuthor || it.contains(ourAuthor) || ourAuthor.contains(it) })

        if (titleOk && authorOk) return "agree"
        val what = buildList { if (!titleOk) add("title"); if (!authorOk) add("author") }.joinToString("+")
        val detail = "differ: $what (ours: ${result.fields.title ?: "—"} / ${result.fields.authors.joinToString(", ").ifEmpty { "—" }}; abs: ${item.title ?: "—"} / ${item.authors.joinToString(", ").ifEmpty { "—" }})"
        // Flag entries whose ABS title just echoes the folder name ("Blindsight")
        val folderTitle = item.relPath.replace('\\', '/').substringAfterLast('/').substringBeforeLast('.')
        return if (item.title?.equals(folderTitle, ignoreCase = true) == true) "$detail — ABS title is just the folder name" else detail
    }

    private fun key(s: String): String = PersonName.key(s)

    fun cleanTitle(t: String): String {
        var title = t.replace(Regex("\\s+"), " ").trim()
        // Only the text before the first ": " or " - " is kept, so "Foundation: Book One" becomes
        // "Foundation".
        title = title.split(": ", " - ").first()  // subtitle cut
        title = title.replace(Regex("\\([^)]*\\)"), "").replace("'", "").replace("\u2019", "")
        // NFD splits accented letters so their combining marks can be dropped; ł has no
        // decomposition and is mapped by hand.
        title = Normalizer.normalize(title, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "")
            .replace('ł', 'l').replace('Ł', 'L')
        // Spaces are collapsed again because removing the parentheses can leave double or trailing
        // spaces.
        return title.lowercase().replace(Regex("\\s+"), " ").trim()
    }

    fun cleanAuthor(a: String): String {
        // Diacritics are folded the same way as in cleanTitle, but no subtitle or parentheses are
        // removed.
        var name = Normalizer.normalize(a, Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "").replace('ł', 'l').replace('Ł', 'L').lowercase()
        name = name.replace(Regex("([a-z])\\.([a-z])"), "$1. $2")            // "A.Wolf" -> "A. Wolf"
        name = name.replace(Regex("(?<=\\w\\w)(\\s+[a-z]\\.?)+(?=\\s+\\w\\w)"), "") // drop middle initials: "Arthur C. Clarke" -> "Arthur Clarke"
        name = name.replace(Regex(" et al\\.?(?= |$)"), "")                   // "Ben Bova, et al." -> "Ben Bova"
        return name.replace(Regex("\\s+"), " ").trim()
    }
}
