/*
 * Reads the ID3v2 header at offset 0 of a random-access source, loads and decodes the tag body,
 * walks its frames and turns each CHAP frame into a Chapter, with the list sorted by start time.
 * `parse` wraps the whole path, so any exception yields an empty list. `frames` does the walking
 * and is reused inside `chapter` to find the TIT2 title sub-frame. `unsync` and `syncsafe` undo
 * ID3 byte encodings, and `v4FrameSize` chooses between syncsafe and plain 32-bit sizes for 2.4
 * frames.
 */
package galvinix.core.probe

import galvinix.core.model.Chapter

/**
 * Parses ID3v2 CHAP chapter frames (ID3 2.3/2.4) in pure Kotlin. This is best-effort:
 * any malformation yields an empty chapter list rather than an exception.
 */
object Id3Chapters {

    /**
     * Caps how much of the tag is read, whatever size the header declares.
     */
    private const val MAX_TAG_BYTES = 64L * 1024 * 1024

    fun parse(ra: RandomAccess): List<Chapter> = try {
        parseOrThrow(ra)
    } catch (e: Exception) {
        emptyList()
    }

    private fun parseOrThrow(ra: RandomAccess): List<Chapter> {
        val h = Fields(ra.read(0, 10))
        if (h.size < 10 || h.ascii(0, 3) != "ID3") return emptyList()

        val version = h.u8(3)
        if (version != 3 && version != 4) return emptyList()

        val flags = h.u8(5)
        val tagSize = syncsafe(h, 6)
        if (tagSize <= 0) return emptyList()

        // The read is clamped to the bytes after the 10-byte header: a declared size of 1000 in a
        // 500-byte file reads 490.
        val toRead = minOf(tagSize.toLong(), minOf(ra.size - 10, MAX_TAG_BYTES)).toInt()
        if (toRead <= 0) return emptyList()

        var tag = ra.read(10, toRead)
        // In 2.3 the unsynchronisation flag (0x80) covers the whole tag, while 2.4 sets it per
        // frame, which `frames` handles.
        if (version == 3 && flags and 0x80 != 0) tag = unsync(tag)

        var off = 0
        if (flags and 0x40 != 0) {
            val ex = Fields(tag)
            // The 2.4 extended-header size is syncsafe and counts itself, while the 2.3 size
            // leaves out its own 4 bytes, hence the +4.
            off += if (version == 4) syncsafe(ex, 0) else (ex.u32(0).toInt() + 4)
        }

        return frames(tag, off, version)
            .filter { it.id == "CHAP" }
            .mapNotNull { chapter(it.body, version) }
            .sortedBy { it.start }
    }

    private class Frame(val id: String, val body: ByteArray)

    private fun frames(tag: ByteArray, start: Int, version: Int): List<Frame> {
        val f = Fields(tag)
        val out = mutableListOf<Frame>()
        var pos = start

        while (pos + 10 <= f.size) {
            val id = f.ascii(pos, 4)
            // A zero byte where an ID should be marks padding, which ends the frame list.
            if (id[0] == '\u0000') break
            if (!id.all { it in 'A'..'Z' || it in '0'..'9' }) break

            val size = if (version == 4) v4FrameSize(f, pos) else f.u32(pos + 4).toInt()
            val fFlags = f.u8(pos + 9)
            pos += 10
            // A negative or overrunning size stops the walk, and the frames already found are
            // kept.
            if (size < 0 || pos + size > f.size) break

            var body = f.slice(pos, size)
            if (version == 4) {
                // Flag 0x01 means a 4-byte data-length indicator precedes the body, so it is
                // dropped.
                if (fFlags and 0x01 != 0 && body.size >= 4) body = body.copyOfRange(4, body.size)
                if (fFlags and 0x02 != 0) body = unsync(body)
            }
            out.add(Frame(id, body))
            pos += size
        }
        return out
    }

    internal fun v4FrameSize(f: Fields, pos: Int): Int {
        val plain = f.u32(pos + 4).toInt()
        // Any high bit set rules out a syncsafe size, so the plain reading is used.
        if ((0 until 4).any { f.u8(pos + 4 + it) and 0x80 != 0 }) return plain

        val sync = syncsafe(f, pos + 4)
        if (sync == plain) return sync
        // When the readings differ, the first size whose end lands on the tag end, padding or a
        // valid frame ID wins, with syncsafe tried first; bytes 00 00 01 00 give 128 syncsafe and
        // 256 plain.
        return when {
            validAfter(pos, f, sync) -> sync
            validAfter(pos, f, plain) -> plain
            else -> sync
        }
    }

    private fun validAfter(pos: Int, f: Fields, size: Int): Boolean {
        val next = pos + 10 + size
        if (next == f.size) return true
        if (next + 4 > f.size) return false
        if (f.u8(next) == 0) return true
        return f.ascii(next, 4).all { it in 'A'..'Z' || it in '0'..'9' }
    }

    private fun chapter(body: ByteArray, version: Int): Chapter? {
        val b = Fields(body)
        var p = 0
        // Skips the null-terminated element ID, then steps past the terminator.
        while (p < b.size && b.u8(p) != 0) p++
        p += 1
        // Start time, end time, start offset and end offset take 16 bytes.
        if (p + 16 > b.size) return null

        // Times are milliseconds, divided into seconds when the Chapter is built.
        val startMs = b.u32(p).toDouble()
        val endMs = b.u32(p + 4).toDouble()

        val sub = frames(body, p + 16, version)
        val title = sub.firstOrNull { it.id == "TIT2" }?.let { text(it.body) }
        return Chapter(start = startMs / 1000.0, end = endMs / 1000.0, title = title)
    }

    /** Decodes an ID3 text frame body: 1 encoding byte then the string. */
    internal fun text(body: ByteArray): String? {
        if (body.isEmpty()) return null
        var s = body.copyOfRange(1, body.size).let {
            // UTF-16 encodings drop a trailing odd byte that cannot form a code unit.
            if ((body[0] == 1.toByte() || body[0] == 2.toByte()) && it.size % 2 == 1) {
                it.copyOf(it.size - 1)
            } else {
                it
            }
        }
        val str = when (body[0].toInt()) {
            0 -> String(s, Charsets.ISO_8859_1)
            1 -> when {
                s.size >= 2 && s[0] == 0xFF.toByte() && s[1] == 0xFE.toByte() -> {
                    String(s, 2, s.size - 2, Charsets.UTF_16LE)
                }
                s.size >= 2 && s[0] == 0xFE.toByte() && s[1] == 0xFF.toByte() -> {
                    String(s, 2, s.size - 2, Charsets.UTF_16BE)
                }
                else -> String(s, Charsets.UTF_16)
            }
            2 -> String(s, Charsets.UTF_16BE)
            3 -> String(s, Charsets.UTF_8)
            else -> String(s, Charsets.ISO_8859_1)
        }
        val stripped = str.trimEnd('\u0000').trim()
        return stripped.ifBlank { null }
    }

    /**
     * Each byte gives 7 bits, so 00 00 02 01 decodes to 2*128+1 = 257.
     */
    internal fun syncsafe(f: Fields, at: Int): Int =
        ((f.u8(at) and 0x7f) shl 21) or
            ((f.u8(at + 1) and 0x7f) shl 14) or
            ((f.u8(at + 2) and 0x7f) shl 7) or
            (f.u8(at + 3) and 0x7f)

    /** Decode ID3 unsynchronisation: 0xFF 0x00 -> 0xFF. */
    internal fun unsync(b: ByteArray): ByteArray {
        val out = ByteArray(b.size)
        var n = 0
        var i = 0
        while (i < b.size) {
            out[n++] = b[i]
            // The zero after 0xFF is skipped, so FF 00 E0 becomes FF E0.
            if (b[i] == 0xFF.toByte() && i + 1 < b.size && b[i + 1] == 0.toByte()) {
                i++
            }
            i++
        }
        return out.copyOf(n)
    }
}
