/*
 * Checks Tokenizer.tokenize, which splits a name into a remaining title plus series, sequence,
 * year, ids, narrators and the noise it removed. The expected Tokenized values show sequences
 * reduced to plain numbers, word numbers read as digits, and brackets, braces and parentheses each
 * yielding their own kind of field. The last test pins which strings isJunkTitle rejects.
 */
package galvinix.core.parse

import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** Tokenizer: series, sequence, ids, years, narrators and noise pulled out of names. */
class TokenizerTest {
    /**
     * Shorthand so that each case reads as input and expected Tokenized.
     */
    private fun t(s: String) = Tokenizer.tokenize(s)

    @Test
    fun `extracts series and sequence`() {
        assertEquals(Tokenized("The Way of Kings", series = "Stormlight Archive", sequence = "1"),
            t("The Way of Kings (Stormlight Archive #1)"))
        // "Book 02" gives sequence "2", without the leading zero.
        assertEquals(Tokenized("Dune", series = "Dune Chronicles", sequence = "2"), t("Dune (Dune Chronicles, Book 02)"))
        // The word "Three" becomes "3", and "Book N of Series" yields the series with its "The".
        assertEquals(Tokenized("Oathbringer", series = "The Stormlight Archive", sequence = "3"),
            t("Oathbringer Book Three of The Stormlight Archive"))
        assertEquals(Tokenized("The Second Chronicles", series = "Dragonlance Tales", sequence = "1"),
            t("[Dragonlance Tales 01] - The Second Chronicles"))
        // A ", Book 4" tail gives a sequence without a series.
        assertEquals(Tokenized("Elantris", sequence = "4"), t("Elantris, Book 4"))
        // A leading "03 - " is read as a sequence.
        assertEquals(Tokenized("Title", sequence = "3"), t("03 - Title"))
        // "Tom 2" after the dash gives series "Saga" and sequence 2; the dash and the rest are
        // removed from the title.
        assertEquals(Tokenized("Wiedzmin", series = "Saga", sequence = "2"), t("Wiedzmin - Saga Tom 2"))
    }

    @Test
    fun `strips noise, ids, years and narrators`() {
        // The bracketed format and bitrate are kept verbatim in removedNoise, and the year in
        // parentheses is taken out.
        assertEquals(Tokenized("Dune", year = "1965", removedNoise = listOf("MP3, 128kbps")),
            t("Dune (1965) [MP3, 128kbps]"))
        // A year between two dashes is removed, and the dashes around it merge into one.
        assertEquals(Tokenized("Herbert - Dune", year = "1965"), t("Herbert - 1965 - Dune"))
        assertEquals(Tokenized("Dune", asin = "B00ABCDEFG"), t("Dune [B00ABCDEFG]"))
        // Braces give a narrator, and the trailing word "audiobook" is dropped.
        assertEquals(Tokenized("Dune", narrators = listOf("Scott Brick")), t("Dune {Scott Brick} audiobook"))
        assertEquals(Tokenized("Solaris", narrators = listOf("Jan Kowalski")), t("Solaris (czyta Jan Kowalski)"))
        // Dotted release form: ".T<n>" is the sequence, ".czyt.<name>" the narrator.
        assertEquals(Tokenized("Lem.Solaris", sequence = "1", narrators = listOf("Jan K.")),
            t("Lem.Solaris.T1.czyt.Jan.K"))
        // An all-digit ISBN must not be swallowed as an uploader hash before the id step.
        assertEquals(Tokenized("Dune", isbn = "9780441172719"), t("Dune [9780441172719]"))
    }

    @Test
    fun `flags junk titles`() {
        // Dates, domain names, file names with an extension, a bare "#1" and whitespace are
        // rejected as titles.
        listOf("10.02.2022", "chomikuj.pl", "Book.mp3", "#1", " ").forEach { assertTrue(Tokenizer.isJunkTitle(it), it) }
        // "1984" looks like a year but is accepted as a title.
        listOf("1984", "Dune").forEach { assertFalse(Tokenizer.isJunkTitle(it), it) }
    }
}
