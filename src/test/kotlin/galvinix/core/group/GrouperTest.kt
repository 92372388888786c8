/*
 * Checks Grouper.group on in-memory snapshots built with the TestFiles helpers. The first test
 * covers which paths are excluded, and under which kind and file count, and how the remaining
 * audio becomes units. The second covers how a folder holding several books is split. Each test
 * calls group once, then asserts on the excluded list and on the ordered units: their ids, audio,
 * other files, ancestors, splitFrom and single-file flag.
 */
package galvinix.core.group

import galvinix.core.TestFiles.audio
import galvinix.core.TestFiles.file
import galvinix.core.TestFiles.snapshot
import galvinix.core.model.Chapter
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals

/** Grouper.group: exclusions, unit construction and the multi-book split. */
class GrouperTest {
    @Test
    fun `excludes non-books and builds units from book folders`() {
        // Gallery holds a .nomedia marker, Ebooks holds only ebooks, readme.txt is a loose
        // non-audio file at the root, and King/notes.txt sits loose beside King's book folders;
        // these are the four excluded paths expected below.
        val g = Grouper.group(snapshot(
            file("Gallery/.nomedia"), file("Gallery/a.jpg"), audio("Gallery/b.mp3"),
            file("Ebooks/x.epub"), file("Ebooks/y.pdf"),
            file("readme.txt"), audio("loose.mp3"),
            file("King/notes.txt"),
            audio("King/It/CD2/01.mp3"), audio("King/It/CD1/01.mp3"),
            file("King/It/cover.jpg"), file("King/It/CD1/scan.jpg"),
            audio("King/Misery/01.mp3"),
        ))
        // Keyed by path, so each excluded path is checked once; fileCount counts every file under
        // it, so Gallery's audio b.mp3 is counted among its 3 files.
        assertEquals(
            mapOf(
                "Ebooks" to ("ebook-only" to 2), "Gallery" to ("nomedia" to 3),
                "King" to ("loose-in-grouping" to 1), "readme.txt" to ("loose-file" to 1),
            ),
            g.excluded.associate { it.path to (it.kind to it.fileCount) },
        )
        // The root-level loose.mp3 is kept as a unit of its own, listed after the King books.
        assertEquals(listOf("King/It", "King/Misery", "loose.mp3"), g.units.map { it.id })
        val it = g.units[0]
        // The snapshot lists CD2 before CD1, yet the unit's audio comes out CD1 first.
        assertEquals(listOf("King/It/CD1/01.mp3", "King/It/CD2/01.mp3"), it.audio.map { a -> a.relPath })
        // Compared as a set, so the order of others is not pinned; scan.jpg inside CD1 still
        // belongs to the It unit.
        assertEquals(setOf("King/It/cover.jpg", "King/It/CD1/scan.jpg"), it.others.map { o -> o.relPath }.toSet())
        assertEquals(listOf("King"), it.ancestors)
        val loose = g.units[2]
        // A file at the root has an empty dir and is flagged as a single-file unit.
        assertEquals("" to true, loose.dir to loose.isSingleFile)
    }

    @Test
    fun `splits a folder holding several books`() {
        // Three 10-second chapters: 0–10, 10–20 and 20–30, all without titles.
        val chapters = List(3) { Chapter(it * 10.0, it * 10.0 + 10, null) }
        // A complete, chaptered book: album tag, 14,400 s duration and the three chapters above.
        fun book(p: String, album: String) = audio(p, mapOf("album" to album), 14_400.0, chapters)
        // Rule 1: complete, chaptered files with distinct albums; the rest forms one more unit.
        val one = Grouper.group(snapshot(
            book("Shelf/a.m4b", "Alpha"), book("Shelf/b.m4b", "Beta"), audio("Shelf/extra.mp3"),
            file("Shelf/cover.jpg"),
        )).units
        // a.m4b and b.m4b each become a unit named by its path, while extra.mp3 stays in the
        // folder unit "Shelf", which is listed first.
        assertEquals(listOf("Shelf", "Shelf/a.m4b", "Shelf/b.m4b"), one.map { it.id })
        assertEquals(listOf("Shelf"), one.map { it.splitFrom }.distinct())
        // cover.jpg is the single other file of every unit, so the split units all share it.
        assertEquals(listOf(true, true, true), one.map { it.others.size == 1 })
        // The same album twice is one book in parts: no split.
        val parts = Grouper.group(snapshot(book("P/1.m4b", "Alpha"), book("P/2.m4b", "Alpha"))).units
        // Two files with album Alpha stay one unit "P" with a null splitFrom.
        assertEquals(listOf("P" to null), parts.map { it.id to it.splitFrom })
        // Rule 2: two substantial albums; album-less files fold into the largest.
        val two = Grouper.group(snapshot(
            audio("Mix/01.mp3", mapOf("album" to "Alpha")), audio("Mix/02.mp3", mapOf("album" to "Alpha")),
            audio("Mix/03.mp3", mapOf("album" to "Beta"), 7_200.0), audio("Mix/04.mp3", durationSec = 600.0),
            audio("Mix/05.mp3", mapOf("album" to "Gamma"), 600.0),
        )).units
        // Split ids are folder#album. Beta's lone 7,200 s file stands alone. The 600 s Gamma file
        // forms no unit of its own, and it joins Alpha along with album-less 04.
        assertEquals(listOf("Mix#Alpha", "Mix#Beta"), two.map { it.id })
        // The file order is asserted by name stem: Alpha gets 01, 02, 04 and 05.
        assertEquals(listOf(listOf("01", "02", "04", "05"), listOf("03")),
            two.map { u -> u.audio.map { it.name.substringBefore('.') } })
        // Both units record Mix as their source, and only Beta, with one file, is a single-file
        // unit.
        assertEquals(listOf("Mix" to false, "Mix" to true), two.map { it.splitFrom to it.isSingleFile })
    }
}
