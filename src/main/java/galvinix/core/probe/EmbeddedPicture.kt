package galvinix.core.probe

/**
 * Extracts the cover image bytes from an audio file (tag-embedded picture only).
 */
object EmbeddedPicture {

    /** Hard ceiling on an extracted cover. */
    const val MAX_BYTES = 20 * 1024 * 1024

    fun read(ra: RandomAccess, extension: String): ByteArray? = try {
        val bytes = when (extension.lowercase()) {
            "m4a", "m4b", "mp4" -> Mp4Info.picture(ra, MAX_BYTES)
            "mp3" -> Mp3Info.pictureFrame(ra)?.let { (frame, version) -> fromFrame(frame, version) }
            else -> null
        }
        // A result that is empty or over MAX_BYTES is treated as no cover.
        bytes?.takeIf { it.isNotEmpty() && it.size <= MAX_BYTES }
    } catch (e: Exception) {
        null
    }

    /** Strip an ID3v2 picture frame body down to its raw image bytes. */
    private fun fromFrame(frame: ByteArray, version: Int): ByteArray? {
        if (frame.size < 6) return null
        val encoding = frame[0].toInt() and 0xFF
        var i = 1
        // ID3v2.2 has a fixed three-byte image format; later versions use a zero-terminated MIME
        // string.
        if (version == 2) { i += 3 } else { while (i < frame.size && frame[i] != 0.toByte()) i++; i++ } // MIME
        i++ // picture type
        if (i >= frame.size) return null
        when (encoding) {
            // UTF-16 encodings end the description with two zero bytes, stepping two at a time;
            // other encodings use a single zero.
            1, 2 -> { while (i + 1 < frame.size && !(frame[i] == 0.toByte() && frame[i + 1] == 0.toByte())) i += 2; i += 2 }
            else -> { while (i < frame.size && frame[i] != 0.toByte()) i++; i++ }
        }
        if (i >= frame.size) return null
        return frame.copyOfRange(i, frame.size)
    }
}
