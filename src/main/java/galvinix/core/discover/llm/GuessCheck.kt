package galvinix.core.discover.llm

import galvinix.core.parse.Fields
import galvinix.core.parse.PersonName
import java.text.Normalizer

/**
 * How well the LLM's analysis agrees with a source's own answer.
 *
 * A field comparison is tri-state: `true`/`false` when the source had something to say on that
 * field and the LLM's guess matched it or not; `null` when the source was silent, so there's
 * nothing to corroborate.
 */
data class GuessCheck(val titleOk: Boolean?, val authorOk: Boolean?, val languageOk: Boolean?) {
    companion object {
        private val ARTICLES = setOf("the", "a", "an")

        /**
         * Compares the LLM guess against the source's own known fields. Each of
         * [GuessCheck.titleOk]/[GuessCheck.authorOk]/[GuessCheck.languageOk] is `true`/`false` when
         * the source had an answer on that field and the guess matched it or not, or `null` when the
         * source had no such field. An empty author list or an empty/"und" language counts as
         * "nothing from the source", not a disagreement.
         */
        fun of(a: Analysis, known: Fields, knownLanguage: String?): GuessCheck = GuessCheck(
            titleOk = known.title?.let { k -> sameTitle(a.titleGuess, k) },
            authorOk = known.authors.takeIf { it.isNotEmpty() }?.let { k -> sameAuthor(a.authorGuess, k) },
            languageOk = knownLanguage?.takeIf { it.isNotEmpty() && it != "und" }
                ?.let { k -> a.language.equals(k, ignoreCase = true) },
        )

        /** Title match after lowercase/strip-punct/strip-articles, also trying the part before any
         *  ':' (subtitle) since sources and guesses each cut it differently. */
        fun sameTitle(guess: String?, known: String?): Boolean {
            if (guess == null || known == null) return false
            // Both sides keep only the part before the first ':', so "Dune: Part One" and "Dune"
            // compare equal; a title with no ':' is kept whole.
            val k = norm(known.substringBefore(':'))
            val kFull = norm(known)
            // A guess may give one title or several - "Twenty Thousand Leagues Under The Sea (20000
            // lieues sous les mers)" is one work under two names - so any of them matching counts.
            return variants(guess).any { v ->
                val g = norm(v.substringBefore(':'))
                // An empty normalized guess never matches, so a guess made only of articles or
                // punctuation can't equal a known title that also normalizes to "".
                g.isNotEmpty() && (g == k || norm(v) == k || g == kFull)
            }
        }

        /** A guess's likely titles: itself, then the pieces it joins with a slash or parens. */
        private fun variants(s: String): List<String> {
            val out = mutableListOf(s)
            // Only a trailing parenthesized group splits: "Dune (Der Wüstenplanet)" adds "Dune"
            // and "Der Wüstenplanet"; parentheses in the middle leave the guess whole.
            Regex("""^(.*?)\s*\(([^)]+)\)\s*$""").find(s.trim())?.let {
                out += it.groupValues[1]
                out += it.groupValues[2]
            }
            if (" / " in s) out += s.split(" / ")
            // Trimming before filtering drops blank pieces such as the empty left side of " / X",
            // and distinct removes repeats once they are trimmed.
            return out.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        }

        /** True if any person named in the guess is the same person as one the source named. */
        fun sameAuthor(guess: String?, known: List<String>): Boolean {
            // Unlike a missing source answer, a blank guess against a known author list counts as
            // a mismatch, so of() reports false here rather than null.
            if (guess.isNullOrBlank()) return false
            val guessed = PersonName.split(guess)
            return guessed.any { g -> known.any { k -> PersonName.samePerson(g, k) } }
        }

        /** Letters with no canonical decomposition - the ones stripping combining marks misses.
         *  Normalizer decomposes é and ñ into base+combining so stripping the marks leaves the bare
         *  letter, but ł/Ł, ø/Ø, đ/Đ don't decompose at all, so without mapping them a name written
         *  with and without them wouldn't match. The German sharp s (ß) and the ligatures æ/œ also
         *  pass through Normalizer unchanged, so they're written out as their two-letter forms. */
        private val NO_DECOMPOSITION = mapOf(
            'ł' to "l", 'Ł' to "L", 'ø' to "o", 'Ø' to "O",
            'đ' to "d", 'Đ' to "D",
            'ß' to "ss", 'æ' to "ae", 'œ' to "oe",
        )

        /**
         * The order matters: lowercase first so the ARTICLES check sees "the", and strip
         * diacritics before the punctuation regex so marks are gone, not turned into spaces.
         */
        private fun norm(s: String): String = s.lowercase()
            .let { stripDiacritics(it) }      // accents don't count against a match
            .replace(Regex("[^\\p{L}\\p{N}\\s]"), " ")
            .split(Regex("\\s+"))
            .filter { it.isNotEmpty() && it !in ARTICLES }
            .joinToString(" ")

        /** Drops combining diacritics (NFD then a strip of the marks) and maps the letters listed in
         *  [NO_DECOMPOSITION]. */
        fun stripDiacritics(s: String): String {
            // NFD must come before the map lookup; "é" becomes "e" plus a mark, and the mark is
            // removed here, so NO_DECOMPOSITION only has to cover letters that never split.
            val decomposed = Normalizer.normalize(s, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "")
            return buildString(decomposed.length) {
                for (c in decomposed) append(NO_DECOMPOSITION[c] ?: c.toString())
            }
        }
    }
}
