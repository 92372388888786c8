/*
 * Builds MP4 files byte by byte from nested boxes and checks three readers on them. Mp4Info.parse
 * reads duration, tags and a cover flag from moov, Mp4Chapters.parse reads chapters from either a
 * Nero chpl box or a QuickTime text track, and EmbeddedPicture.read returns the covr image. The
 * shared book value serves the metadata, chpl and cover tests, while the text-track test builds
 * its own file with a mdat whose offsets are computed from ftyp.
 */
package galvinix.core.probe

import galvinix.core.model.Chapter
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/** Mp4Info, Mp4Chapters and the M4B cover of EmbeddedPicture, on MP4 files built in bytes. */
class Mp4InfoTest {

    /**
     * Big-endian integer of len bytes.
     */
    private fun n(v: Long, len: Int = 4) = ByteArray(len) { (v shr (8 * (len - 1 - it))).toByte() }

    private fun s(text: String) = text.toByteArray(Charsets.ISO_8859_1)

    /**
     * A box is a 32-bit size that counts its own 8-byte header, then the type, then the body.
     */
    private fun box(type: String, vararg parts: ByteArray): ByteArray {
        val body = parts.fold(ByteArray(0), ByteArray::plus)
        return n(8L + body.size) + s(type) + body
    }

    /**
     * An iTunes data atom with type 1 (UTF-8 text) and locale 0.
     */
    private fun text(value: String) = box("data", n(1), n(0), value.toByteArray())

    /**
     * 16 bytes in all, which places a mdat that follows it at offset 16.
     */
    private val ftyp = box("ftyp", s("M4B "), n(0))
    /**
     * Version and flags, creation, modification, a timescale of 1000 and a duration of 3,600,000,
     * giving 3600 s.
     */
    private val mvhd = box("mvhd", n(0), n(0), n(0), n(1000), n(3_600_000))
    private val cover = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte(), 1, 2, 3)

    /** An M4B with a QuickTime udta tag, iTunes tags, a cover and a Nero chpl chapter list (version 1). */
    private val book = ftyp + box(
        "moov", mvhd,
        box(
            "udta",
            box("\u00A9day", n(4, 2), n(0, 2), s("2020")),
            box("chpl", n(0x01000000), n(0), n(2, 1), n(0, 8), n(5, 1), s("Intro"), n(18_000_000_000, 8), n(6, 1), s("Part 2")),
            box(
                "meta", n(0),
                box(
                    "ilst",
                    box("\u00A9nam", text("The Book")),
                    box("\u00A9ART", text("Ann Author")),
                    box("\u00A9alb", text("Series")),
                    box("trkn", box("data", n(0), n(0), n(0, 2), n(1, 2), n(10, 2), n(0, 2))),
                    box("covr", box("data", n(13), n(0), cover)),
                ),
            ),
        ),
    )

    /**
     * Both chapter sources are expected to give these.
     */
    private val chapters = listOf(Chapter(0.0, 1800.0, "Intro"), Chapter(1800.0, 3600.0, "Part 2"))

    @Test
    fun `reads duration, canonical tags and cover flag from moov`() {
        val meta = Mp4Info.parse(ByteArrayRandomAccess(book))
        assertEquals(3600.0, meta.durationSec)
        // ©nam, ©ART and ©alb map to title, artist and album, and trkn track 1 of 10 gives "1/10";
        // nothing from the udta ©day box appears in the tags.
        assertEquals(mapOf("title" to "The Book", "artist" to "Ann Author", "album" to "Series", "track" to "1/10"), meta.tags)
        assertTrue(meta.hasCover)
    }

    @Test
    fun `nero chpl chapters end at the next start, the last at the movie end`() {
        // Chpl starts count in units of 1/10,000,000 s: 18,000,000,000 gives 1800 s. The last
        // chapter ends at the mvhd duration of 3600 s.
        assertEquals(chapters, Mp4Chapters.parse(ByteArrayRandomAccess(book)))
    }

    @Test
    fun `quicktime text track referenced by tref chap gives the chapters`() {
        // mdat right after ftyp: samples are u16 length + text, at offsets 24 and 31.
        val mdat = box("mdat", n(5, 2), s("Intro"), n(6, 2), s("Part 2"))
        // stts gives 2 samples of 1,800,000 ticks each, stsz gives sizes 7 and 8, stsc puts both
        // samples in chunk 1, and stco places that chunk at 24.
        val stbl = box(
            "stbl",
            box("stts", n(0), n(1), n(2), n(1_800_000)),
            box("stsz", n(0), n(0), n(2), n(7), n(8)),
            box("stsc", n(0), n(1), n(1), n(2), n(1)),
            box("stco", n(0), n(1), n(ftyp.size + 8L)),
        )
        // Track 1 is the sound track, and its tref chap box points at track 2.
        val audio = box("trak", box("tkhd", n(0), n(0), n(0), n(1)), box("tref", box("chap", n(2))), box("mdia", box("hdlr", n(0), n(0), s("soun"))))
        // Track 2 is the text track, with an mdhd timescale of 1000, so each 1,800,000-tick sample
        // lasts 1800 s.
        val textTrak = box(
            "trak", box("tkhd", n(0), n(0), n(0), n(2)),
            box("mdia", box("mdhd", n(0), n(0), n(0), n(1000)), box("hdlr", n(0), n(0), s("text")), box("minf", stbl)),
        )
        val file = ftyp + mdat + box("moov", mvhd, audio, textTrak)
        assertEquals(chapters, Mp4Chapters.parse(ByteArrayRandomAccess(file)))
    }

    @Test
    fun `embedded picture of an m4b is the covr image bytes`() {
        // The "M4B" format returns the covr bytes, while "flac" on the same bytes returns null.
        assertContentEquals(cover, EmbeddedPicture.read(ByteArrayRandomAccess(book), "M4B"))
        assertNull(EmbeddedPicture.read(ByteArrayRandomAccess(book), "flac"))
    }
}
