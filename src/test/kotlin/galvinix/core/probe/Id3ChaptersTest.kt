/*
 * Builds ID3v2 tags byte by byte and checks the two readers on them. Id3Chapters.parse turns CHAP
 * frames into sorted chapters, and EmbeddedPicture.read returns the image bytes of an APIC or v2.2
 * PIC frame. The helpers compose from the inside out: u32 and syncsafe encode sizes, frame wraps a
 * body, chap nests a TIT2 in a CHAP frame, and tag prefixes the ID3 header.
 */
package galvinix.core.probe

import galvinix.core.model.Chapter
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/** ID3v2 readers on tags built in bytes: CHAP chapters (Id3Chapters) and the MP3 cover (EmbeddedPicture). */
class Id3ChaptersTest {

    /**
     * Big-endian 32-bit integer.
     */
    private fun u32(v: Int) = ByteArray(4) { (v shr (24 - 8 * it)).toByte() }

    /**
     * ID3 syncsafe integer: 7 bits per byte with the high bit clear.
     */
    private fun syncsafe(v: Int) = ByteArray(4) { (v shr (21 - 7 * it) and 0x7F).toByte() }

    /**
     * A 10-byte frame header: the 4-character id, the size (syncsafe in v2.4, plain otherwise) and
     * two flag bytes.
     */
    private fun frame(id: String, body: ByteArray, v: Int = 3) =
        id.toByteArray() + (if (v == 4) syncsafe(body.size) else u32(body.size)) + byteArrayOf(0, 0) + body

    /**
     * The ID3 header: "ID3", the major version, revision 0, flags 0 and a syncsafe size of the
     * frames.
     */
    private fun tag(v: Int, vararg frames: ByteArray): ByteArray {
        val body = frames.fold(ByteArray(0), ByteArray::plus)
        return "ID3".toByteArray() + byteArrayOf(v.toByte(), 0, 0) + syncsafe(body.size) + body
    }

    /**
     * CHAP body: a null-terminated element id, start and end in ms, two offsets of all ones, then
     * a TIT2 with encoding byte 0.
     */
    private fun chap(id: String, startMs: Int, endMs: Int, title: String, v: Int = 3) = frame(
        "CHAP",
        "$id\u0000".toByteArray() + u32(startMs) + u32(endMs) + u32(-1) + u32(-1) +
            frame("TIT2", byteArrayOf(0) + title.toByteArray(), v),
        v,
    )

    private val image = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte(), 0xE0.toByte(), 7, 8)

    @Test
    fun `v2_3 CHAP frames give chapters sorted by start with TIT2 titles`() {
        // The chapters are given out of order and followed by 16 zero bytes; 125,500 ms is read as
        // 125.5 s.
        val mp3 = tag(3, frame("TIT2", byteArrayOf(0) + "Book".toByteArray()), chap("ch1", 60_000, 125_500, "Two"), chap("ch0", 0, 60_000, "One"), ByteArray(16))
        assertEquals(
            listOf(Chapter(0.0, 60.0, "One"), Chapter(60.0, 125.5, "Two")),
            Id3Chapters.parse(ByteArrayRandomAccess(mp3)),
        )
        // Without an ID3 header the result is an empty list.
        assertTrue(Id3Chapters.parse(ByteArrayRandomAccess(ByteArray(64) { 'x'.code.toByte() })).isEmpty())
    }

    @Test
    fun `v2_4 frame sizes over 127 are read as syncsafe`() {
        // The TIT2 body is 201 bytes; syncsafe writes it as 0,0,1,0x49, while a plain read would
        // see 0x149 = 329, so only a syncsafe reader gets the title right.
        val title = "L".repeat(200)
        assertEquals(listOf(Chapter(1.0, 2.0, title)), Id3Chapters.parse(ByteArrayRandomAccess(tag(4, chap("c", 1000, 2000, title, 4)))))
    }

    @Test
    fun `mp3 cover is the image bytes of the APIC or v2_2 PIC frame`() {
        // APIC body: encoding 0, the null-terminated MIME type, picture type 3, an empty
        // description terminator, then the image.
        val apic = byteArrayOf(0) + "image/jpeg\u0000".toByteArray() + byteArrayOf(3, 0) + image
        val v3 = tag(3, frame("TIT2", byteArrayOf(0) + "Book".toByteArray()), frame("APIC", apic))
        assertContentEquals(image, EmbeddedPicture.read(ByteArrayRandomAccess(v3), "mp3"))

        val pic = byteArrayOf(0) + "JPG".toByteArray() + byteArrayOf(3, 0) + image
        // A v2.2 frame has a 3-character id and a 3-byte size; PIC carries the 3-letter image
        // format in place of a MIME type.
        val v2 = tag(2, "PIC".toByteArray() + u32(pic.size).copyOfRange(1, 4) + pic)
        // The format name is matched regardless of case: "mp3" and "MP3" both work.
        assertContentEquals(image, EmbeddedPicture.read(ByteArrayRandomAccess(v2), "MP3"))
    }
}
