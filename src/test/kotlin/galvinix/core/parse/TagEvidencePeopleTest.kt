/*
 * Checks how TagEvidence.from gives the names in album_artist, artist and album tags the roles of
 * author, narrator or publisher. The unit is a one-file BookUnit built by hand. Each test reads
 * the Fields of the returned Evidence and asserts which names land among the authors, the
 * narrators and the publisher, including the reordering of surname-first forms.
 */
package galvinix.core.parse

import galvinix.core.TestFiles
import galvinix.core.model.BookUnit
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test

/** TagEvidence's reading of the people in tags: author, narrator and publisher. */
class TagEvidencePeopleTest {
    /**
     * Builds one unit holding b/01.mp3 with the given tags, without going through Grouper; the !!
     * requires that every case here yields evidence.
     */
    private fun tags(vararg t: Pair<String, String>) =
        TagEvidence.from(BookUnit("b", "b", false, listOf(TestFiles.audio("b/01.mp3", mapOf(*t))), emptyList(), emptyList()))!!.fields

    @Test
    fun `album_artist is the author when the artist names someone else`() {
        // An album_artist that differs from the artist is taken as the author, and the artist
        // becomes the narrator.
        val f = tags("album" to "Wiedźmin", "album_artist" to "Andrzej Sapkowski", "artist" to "Krzysztof Gosztyła")
        assertEquals(listOf("Andrzej Sapkowski"), f.authors)
        assertEquals(listOf("Krzysztof Gosztyła"), f.narrators)
    }

    @Test
    fun `publisher-like artist is the publisher`() {
        // "&" joins a person and a publisher-like name, which are split into author and publisher.
        val f = tags("album" to "It", "artist" to "Stephen King & Penguin Audio")
        assertEquals(listOf("Stephen King"), f.authors)
        assertEquals("Penguin Audio", f.publisher)
        // A lone publisher-like artist gives a publisher and no author at all.
        val pl = tags("album" to "Solaris", "artist" to "Wydawnictwo Znak")
        assertEquals(emptyList(), pl.authors)
        assertEquals("Wydawnictwo Znak", pl.publisher)
    }

    @Test
    fun `Last, Initial album names the author and the artist narrates`() {
        // The part before the colon is read as "Last, Initial" and rewritten to "J. Aiken"; the
        // rest is the title, and the artist narrates.
        val f = tags("album" to "Aiken, J.: The Stolen Lake", "artist" to "Patricia Routledge")
        assertEquals("The Stolen Lake", f.title)
        assertEquals(listOf("J. Aiken"), f.authors)
        assertEquals(listOf("Patricia Routledge"), f.narrators)
    }

    @Test
    fun `a Surname, Given artist is written given name first`() {
        // The initials are also spaced apart: "J.R.R." becomes "J. R. R.".
        val f = tags("album" to "The Hobbit", "artist" to "Tolkien, J.R.R.")
        assertEquals(listOf("J. R. R. Tolkien"), f.authors)
    }
}
