package galvinix.core.probe

/**
 * Reads the cover picture frame out of an MP3's ID3v2 tag, in pure Kotlin.
 */
object Mp3Info {

    /**
     * Caps the bytes read for a tag, so a damaged size field cannot make the reader load more than
     * 64 MiB.
     */
    private const val MAX_TAG_BYTES = 64L * 1024 * 1024

    /**
     * The body of the first picture frame (PIC in ID3v2.2, APIC in 2.3 and 2.4) paired with the
     * tag's major version, or null when there is no tag or no picture.
     */
    fun pictureFrame(ra: RandomAccess): Pair<ByteArray, Int>? {
        // A file shorter than the header gives fewer than 10 bytes, hence the size check.
        val h = Fields(ra.read(0, 10))
        if (h.size < 10 || h.ascii(0, 3) != "ID3") return null
        val version = h.u8(3)
        if (version !in 2..4) return null
        val flags = h.u8(5)
        // The declared size is syncsafe, then capped by what the file holds after the header and
        // by the limit.
        val toRead = minOf(Id3Chapters.syncsafe(h, 6).toLong(), minOf(ra.size - 10, MAX_TAG_BYTES)).toInt()
        if (toRead <= 0) return null
        var tag = ra.read(10, toRead)
        // Before 2.4 unsynchronisation applies to the whole tag; in 2.4 it is per frame.
        if (version < 4 && flags and 0x80 != 0) tag = Id3Chapters.unsync(tag)
        val f = Fields(tag)
        var pos = 0
        // In 2.2 this flag means compression, which no reader handles; later it marks an
        // extended header, whose size includes itself in 2.4 and excludes its 4 bytes in 2.3.
        if (flags and 0x40 != 0) {
            if (version == 2) return null
            pos += if (version == 4) Id3Chapters.syncsafe(f, 0) else f.u32(0).toInt() + 4
        }
        // ID3v2.2 frames have a 3-byte id and a 3-byte size; later ones 4 + 4 + 2 flag bytes.
        val header = if (version == 2) 6 else 10
        val wanted = if (version == 2) "PIC" else "APIC"
        while (pos + header <= f.size) {
            val id = f.ascii(pos, wanted.length)
            // Padding or an unreadable id ends the scan with no picture rather than reading on.
            if (!id.all { it in 'A'..'Z' || it in '0'..'9' }) return null
            val size = when (version) {
                2 -> f.u24(pos + 3)
                3 -> f.u32(pos + 4).toInt()
                else -> Id3Chapters.v4FrameSize(f, pos)
            }
            val frameFlags = if (version == 2) 0 else f.u8(pos + 9)
            pos += header
            // A frame claiming more than the tag holds stops the scan instead of slicing past the
            // end.
            if (size < 0 || pos + size > f.size) return null
            if (id == wanted) {
                var body = f.slice(pos, size)
                if (version == 4) {
                    // Data-length indicator first, then per-frame unsynchronisation.
                    if (frameFlags and 0x01 != 0 && body.size >= 4) body = body.copyOfRange(4, body.size)
                    // In 2.4 these are bits of the frame's second flag byte, read above at offset
                    // 9.
                    if (frameFlags and 0x02 != 0) body = Id3Chapters.unsync(body)
                }
                return body to version
            }
            pos += size
        }
        return null
    }
}
