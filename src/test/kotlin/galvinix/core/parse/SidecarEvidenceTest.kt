/*
 * Checks SidecarEvidence.from on a unit that Grouper builds from one folder holding an mp3, a
 * cover and several text sidecars. It asserts that each sidecar kind with content yields one
 * Evidence under its own Source. It also pins the normalized Fields each one gives: ids without
 * hyphens and upper-cased, two-letter language codes, descriptions stripped of markup, and
 * narrators kept apart from authors.
 */
package galvinix.core.parse

import galvinix.core.TestFiles.audio
import galvinix.core.TestFiles.file
import galvinix.core.TestFiles.snapshot
import galvinix.core.group.Grouper
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals

/** SidecarEvidence.from: opf, nfo, txt and cue files each give their own Evidence. */
class SidecarEvidenceTest {
    /**
     * A bare run of dc and meta elements with no package wrapper; the creators are told apart only
     * by their opf:role.
     */
    private val opf = """
        <dc:title>Dune</dc:title>
        <dc:creator opf:role="aut">Frank Herbert</dc:creator>
        <dc:creator opf:role="nrt">Scott Brick</dc:creator>
        <dc:identifier opf:scheme="ISBN">978-0-441-17271-9</dc:identifier>
        <dc:identifier opf:scheme="AMAZON">B00ABCDEFG</dc:identifier>
        <dc:language>eng</dc:language>
        <dc:description><p>A desert planet &amp; its   spice.</p></dc:description>
        <meta name="calibre:series" content="Dune Chronicles"/>
        <meta name="calibre:series_index" content="1.0"/>
    """.trimIndent()
    /**
     * "Key: value" lines, then a blank line and free prose, which the expected Fields take as the
     * description.
     */
    private val nfo = """
        Title: Dune (Dune Chronicles #1)
        Author: Frank Herbert
        Narrator: Scott Brick
        Publisher: Macmillan Audio
        Release date: March 2007
        Language: English
        ASIN: b00abcdefg

        A long prose blurb about the desert planet that runs on.
    """.trimIndent()
    /**
     * The top-level PERFORMER and TITLE give author and title; the track's "Chapter 1" title is
     * not taken as the book title.
     */
    private val cue = "PERFORMER \"Frank Herbert\"\nTITLE \"Dune\"\nTRACK 01 AUDIO\n  TITLE \"Chapter 1\"\n"

    @Test
    fun `reads each sidecar into its own evidence`() {
        // All the files sit in one folder, so exactly one unit is expected; cover.jpg and the
        // empty empty.nfo are part of it.
        val unit = Grouper.group(snapshot(
            audio("Dune/01.mp3"), file("Dune/metadata.opf", opf), file("Dune/info.nfo", nfo),
            file("Dune/notes.txt", "Tytuł: Solaris\nISBN: 83-08-04905-X\nWydawnictwo: n/a\n"),
            file("Dune/disc.cue", cue), file("Dune/cover.jpg"), file("Dune/empty.nfo"),
        )).units.single()
        val ev = SidecarEvidence.from(unit).associateBy { it.source }
        // No Source beyond these four is produced: the jpg and the mp3 add none.
        assertEquals(setOf(Source.OPF, Source.NFO, Source.TXT, Source.CUE), ev.keys)
        // The series_index "1.0" becomes "1", "eng" becomes "en", and ISBN hyphens are removed. In
        // the description, the p tags are stripped, &amp; is decoded and runs of spaces collapse
        // to one.
        assertEquals(Fields(
            title = "Dune", authors = listOf("Frank Herbert"), series = "Dune Chronicles", sequence = "1",
            asin = "B00ABCDEFG", isbn = "9780441172719", language = "en", description = "A desert planet & its spice.",
        ), ev.getValue(Source.OPF).fields)
        // The note names the sidecar file the evidence came from.
        assertEquals(listOf("from metadata.opf"), ev.getValue(Source.OPF).notes)
        // The "(Dune Chronicles #1)" suffix is split off the title into series and sequence,
        // "March 2007" gives year 2007, the lowercase ASIN is upper-cased and "English" becomes
        // "en".
        assertEquals(Fields(
            title = "Dune", authors = listOf("Frank Herbert"), narrators = listOf("Scott Brick"),
            series = "Dune Chronicles", sequence = "1", year = "2007", asin = "B00ABCDEFG", language = "en",
            publisher = "Macmillan Audio", description = "A long prose blurb about the desert planet that runs on.",
        ), ev.getValue(Source.NFO).fields)
        // The txt names a different book than the folder, yet its fields are kept as read. Its
        // ISBN keeps the X check character, and the "n/a" line adds nothing.
        assertEquals(Fields(title = "Solaris", isbn = "830804905X"), ev.getValue(Source.TXT).fields)
        assertEquals(Fields(title = "Dune", authors = listOf("Frank Herbert")), ev.getValue(Source.CUE).fields)
    }
}
