package galvinix.core.discover

import java.text.Normalizer

// Results of [named]: EXACT = title and an author are both in the query,
// OTHER_BOOK = title is in the query but the rest of it names none of the
// authors.
internal const val EXACT = 3
/**
 * Ranks below 0, the score for a title that is not in the query.
 */
internal const val OTHER_BOOK = -1

/**
 * Splitting on any non-letter, non-digit run means "Tolkien's" yields "tolkien" and "s";
 * duplicates collapse into the set.
 */
internal fun words(s: String): Set<String> =
    Normalizer.normalize(s, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "")
        // ł and Ł have no NFD decomposition, so they are mapped by hand.
        .replace('ł', 'l').replace('Ł', 'L').lowercase()
        .split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }.toSet()

/**
 * 0 when the words of [title] are not all in [asked]; [EXACT] when they
 * are and so are all the name words of one of [authors]; [OTHER_BOOK] when
 * the query has words beyond the title but none of them belongs to any
 * author; else 2.
 */
internal fun named(title: String, authors: List<String>, asked: Set<String>): Int {
    val t = words(title)
    // An empty title would otherwise count as contained in every query.
    if (t.isEmpty() || !asked.containsAll(t)) return 0
    // Name words of each author, initials left out.
    val names = authors
        .map { a -> words(a).filter { it.length >= 2 }.toSet() }
        .filter { it.isNotEmpty() }
    // Checked before OTHER_BOOK, so an author fully named in the query wins even when extra words
    // remain.
    if (names.any(asked::containsAll)) return EXACT
    val rest = asked - t
    // With no usable author names there is nothing to contradict, so the result stays 2.
    if (names.isNotEmpty() && rest.isNotEmpty() && names.none { it.any(rest::contains) }) {
        return OTHER_BOOK
    }
    return 2
}
