/*
 * Exercises NameParser on folder and file names. For folders, the first reading parseFolder
 * returns is checked; for files, the reading parseFilename returns. Cases cover which side of a
 * dash is the author, "by" in a file name, dotted surname-first names, and how a language hint or
 * a known-author set changes the reading of a surname-first name.
 */
package galvinix.core.parse

import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/** NameParser's readings of author and title in folder and file names, by the person-name rules. */
class NameParserTest {
    /**
     * Reads with a default parser unless one is passed, taking only the first of the folder
     * readings and packing its pattern, authors and title.
     */
    private fun read(name: String, p: NameParser = NameParser()) =
        p.parseFolder(name, emptyList()).first().let { Triple(it.pattern, it.fields.authors, it.fields.title) }

    @Test
    fun `dash side that names a person is the author`() {
        assertEquals(Triple("author-dash-title", listOf("Stephen King"), "The Shining"), read("Stephen King - The Shining"))
        assertEquals(Triple("title-dash-author", listOf("Stephen King"), "The Shining"), read("The Shining - Stephen King"))
        // Both sides person-shaped: author first, unless only the right side is a known author.
        assertEquals("Anna Karenina", read("Anna Karenina - Leo Tolstoy").second.single())
        // The known-author set holds lowercase names; listing "leo tolstoy" flips the reading to
        // title-dash-author.
        assertEquals(Triple("title-dash-author", listOf("Leo Tolstoy"), "Anna Karenina"),
            read("Anna Karenina - Leo Tolstoy", NameParser(setOf("leo tolstoy"))))
    }

    @Test
    fun `title by author in a file name`() {
        // The ".mp3" extension does not end up in the title, and "by" splits title from author.
        val e = NameParser().parseFilename("Pet Sematary by Stephen King.mp3")
        assertEquals("title-by-author", e.pattern)
        assertEquals(listOf("Stephen King"), e.fields.authors)
        assertEquals("Pet Sematary", e.fields.title)
    }

    @Test
    fun `dotted surname first name is swapped`() {
        // The first two dotted parts are read as surname then first name and written first name
        // first; the remaining dots become spaces in the title.
        assertEquals(Triple("dotted-surname-firstname", listOf("Andrzej Sapkowski"), "Ostatnie Zyczenie"),
            read("Sapkowski.Andrzej.Ostatnie.Zyczenie"))
    }

    @Test
    fun `surname first is taken with the pl hint or a known author, else shape only`() {
        val name = "Kraszewski Józef Ignacy - Stara baśń"
        // Without a hint the author is kept in written order, and a note marks it as a guess from
        // the name's shape.
        val shape = NameParser().parseFolder(name, emptyList()).first()
        assertEquals(listOf("Kraszewski Józef Ignacy"), shape.fields.authors)
        assertTrue(shape.notes.contains("author assumed from name shape only"))
        val swapped = Triple("surname-firstname-dash-title", listOf("Józef Ignacy Kraszewski"), "Stara baśń")
        // The "pl" hint, passed as the second constructor argument, makes the parser write the
        // name given names first.
        assertEquals(swapped, read(name, NameParser(emptySet(), "pl")))
        // The hint is written without the accent on "Józef", yet it still matches the accented
        // folder name.
        assertEquals(swapped, read(name, NameParser(authorHints = setOf("jozef ignacy kraszewski"))))
    }
}
