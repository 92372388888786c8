package galvinix.core.discover

import java.text.Normalizer

/**
 * Picks, from several databases' answers, the one about *this* book. A title alone can’t
 * decide: a Dickens and a Diderot both called “Kubuś” are different books. So a hit only
 * passes when its author is also the same person, and matching is on whole words — “brontë”
 * and “charlotte bronte” are one name, a surname and a first name that merely begin the same
 * are not.
 */
internal object DescriptionMatch {

    /** The first hit that is this book, or null. Ordered the way the sources were asked. */
    fun pick(hits: List<DescriptionHit>, title: String, authors: List<String>): DescriptionHit? =
        hits.firstOrNull { sameBook(title, authors, it.title, it.authors) }

    /** The same title and an author matching on whole words. Title alone is not trusted: a
     *  popular title shared by another author must not receive this book’s description. */
    fun sameBook(
        title: String, authors: List<String>,
        otherTitle: String, otherAuthors: List<String>,
    ): Boolean {
        val key = fold(title)
        val mine = authors.map(::words).filter { it.isNotEmpty() }
        // An empty title or no usable author name can never match, so nothing is picked on title
        // alone.
        if (key.isEmpty() || mine.isEmpty()) return false
        if (fold(otherTitle) != key) return false
        val theirs = otherAuthors.map(::words).filter { it.isNotEmpty() }
        // A match needs one author's word set to contain the other's, so "bronte" and "charlotte
        // bronte" match while "charles" and "charlotte" never do.
        return theirs.any { t -> mine.any { m -> m.containsAll(t) || t.containsAll(m) } }
    }

    /**
     * Single-letter words such as initials are dropped, so "C. Bronte" compares as just "bronte".
     */
    private fun words(name: String): Set<String> =
        fold(name).split(' ').filter { it.length >= 2 }.toSet()

    private fun fold(s: String): String {
        // Decomposing and dropping combining marks turns "brontë" into "bronte"; "ł" has no
        // decomposition, so it is mapped by hand.
        val stripped = Normalizer.normalize(s, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "")
            .replace('ł', 'l').replace('Ł', 'L')
        return stripped.lowercase().replace(Regex("[^\\p{L}\\p{N}]+"), " ").trim()
    }
}
