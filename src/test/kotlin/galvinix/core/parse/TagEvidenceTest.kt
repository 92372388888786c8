/*
 * Checks TagEvidence.from on units that Grouper builds from one folder of tagged mp3s. It asserts
 * how album, title and series-like tags become title, subtitle, series and sequence, and how ids,
 * dates and languages are normalized. It also covers how a title shared across files is chosen,
 * and which junk values are dropped, down to returning no Evidence when nothing is left.
 */
package galvinix.core.parse

import galvinix.core.TestFiles.audio
import galvinix.core.TestFiles.snapshot
import galvinix.core.group.Grouper
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** TagEvidence.from: titles, series, identifiers and junk handling (person names are tested elsewhere). */
class TagEvidenceTest {
    /**
     * Map i becomes file B/0i.mp3, so every call yields a single unit; the result stays nullable
     * so that empty readings can be asserted.
     */
    private fun tags(vararg files: Map<String, String>): Evidence? =
        TagEvidence.from(Grouper.group(snapshot(*files.mapIndexed { i, t -> audio("B/0$i.mp3", t) }.toTypedArray())).units.single())

    @Test
    fun `reads series, sequence and identifiers`() {
        // The mvnm and mvin keys give series and sequence, with "Book 1 of 6" reduced to "1". The
        // full date gives year 1965, the ASIN loses its hyphen and is upper-cased, and "English"
        // becomes "en".
        val f = tags(mapOf(
            "album" to "Dune", "mvnm" to "Dune Chronicles", "mvin" to "Book 1 of 6", "date" to "1965-08-01",
            "asin" to "b00-abcdefg", "isbn" to "978-0-441-17271-9", "language" to "English",
        ))!!.fields
        assertEquals(Fields(title = "Dune", series = "Dune Chronicles", sequence = "1", year = "1965",
            asin = "B00ABCDEFG", isbn = "9780441172719", language = "en"), f)
        // An ISBN in the ASIN tag is kept as the ISBN.
        val g = tags(mapOf("title" to "Dune", "asin" to "044117271X"))!!.fields
        // A ten-character value that reads as an ISBN is moved from asin to isbn.
        assertEquals(null to "044117271X", g.asin to g.isbn)
    }

    @Test
    fun `splits series-shaped albums`() {
        // Returns title, subtitle, series and sequence, in that order.
        fun f(vararg t: Pair<String, String>) = tags(t.toMap())!!.fields.let { listOf(it.title, it.subtitle, it.series, it.sequence) }
        assertEquals(listOf("The Second Chronicles", null, "Dragonlance Tales", "1"),
            f("album" to "[Dragonlance Tales 01] - The Second Chronicles"))
        // The album "Series NN" supplies series and sequence, while the chapter-like title "Ch 1"
        // is not used, so the title stays null.
        assertEquals(listOf(null, null, "NUMA Files", "3"), f("album" to "NUMA Files 03", "title" to "Ch 1"))
        // The album equals the series tag, so the title comes from the title tag and no sequence
        // is found.
        assertEquals(listOf("Time of the Twins", null, "Dragonlance Legends", null),
            f("album" to "Dragonlance Legends", "series" to "Dragonlance Legends", "title" to "Time of the Twins"))
        // The album's text after the colon becomes the subtitle when the part before it matches
        // the title tag.
        assertEquals(listOf("Dune", "Deluxe Edition", null, null), f("album" to "Dune: Deluxe Edition", "title" to "Dune"))
    }

    @Test
    fun `prefers the shared album over per-file titles`() {
        val chapters = Array(3) { mapOf("title" to "Chapter ${it + 1}") }
        // The shared album wins over the differing chapter titles.
        assertEquals("The Hobbit", tags(*chapters.map { it + ("album" to "The Hobbit") }.toTypedArray())!!.fields.title)
        val noAlbum = tags(*chapters)!!
        // Without an album, differing per-file titles give no title, only a note about chapter
        // names.
        assertNull(noAlbum.fields.title)
        assertTrue(noAlbum.notes.any { "chapter names" in it })
        // A title that is identical in every file is taken as the book title.
        assertEquals("Dune", tags(*Array(3) { mapOf("title" to "Dune") })!!.fields.title)
    }

    @Test
    fun `drops junk values`() {
        // One value stamped into 4+ fields, a URL, encoder tags and a date-like title carry no identity.
        val junk = mapOf("title" to "x", "album" to "x", "genre" to "x", "comment" to "x")
        // The "x" repeated in four fields, the URL publisher and the encoder tag are all dropped,
        // leaving only the year from date.
        val e = tags(junk + mapOf("date" to "2001", "publisher" to "https://example.com", "encoder" to "Lavf"))!!
        assertEquals(Fields(year = "2001"), e.fields)
        assertTrue(e.notes.any { it.startsWith("junk value dropped: x") })
        // When every identity field is dropped, the pattern still records that junk was removed.
        assertEquals("tags-junk-dropped", tags(junk)!!.pattern)
        // Only technical tags give no Evidence at all.
        assertNull(tags(mapOf("encoder" to "Lavf", "major_brand" to "M4A")))
        // A date-shaped album is not used as a title.
        assertNull(tags(mapOf("album" to "12.03.2020"))!!.fields.title)
    }
}
