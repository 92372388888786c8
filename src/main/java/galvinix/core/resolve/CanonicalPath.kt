/*
 * Builds an author-folder/title relative path from parsed fields, substituting defaults for a
 * missing author, a missing title or an empty title part.
 */
package galvinix.core.resolve

import galvinix.core.parse.Fields

/** Canonical relative path: `<Author>/<Series> <Sequence> - <Title>`. */
object CanonicalPath {
    fun of(f: Fields, fallbackTitle: String): String {
        val author = f.authors.firstOrNull() ?: "Unknown Author"
        val title = f.title ?: fallbackTitle
        val titlePart = if (f.series != null && f.sequence != null) "${f.series} ${f.sequence} - $title" else title
        return "${safe(author)}/${safe(titlePart).ifEmpty { "Untitled" }}"
    }
    /**
     * Replaces path-reserved characters with underscores, collapses whitespace runs, then strips
     * trailing dots and spaces.
     */
    private fun safe(s: String): String =
        s.replace(Regex("[<>:\"/\\\\|?*]"), "_").replace(Regex("\\s+"), " ").trim().trimEnd('.', ' ')
}
