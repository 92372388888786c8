package galvinix.core.probe

/**
 * Reads multi-byte big-endian fields out of a byte buffer. Out-of-range reads yield zero or empty results.
 */
class Fields(val b: ByteArray) {
    val size: Int get() = b.size

    fun u8(at: Int): Int = if (at < 0 || at >= b.size) 0 else b[at].toInt() and 0xFF

    fun u16(at: Int): Int = (u8(at) shl 8) or u8(at + 1)

    fun u24(at: Int): Int = (u16(at) shl 8) or u8(at + 2)

    /**
     * Built as Long so a top bit of 1 stays positive, e.g. FF FF FF FF gives 4294967295.
     */
    fun u32(at: Int): Long =
        ((u16(at).toLong() shl 16) or u16(at + 2).toLong())

    /**
     * Only the top u32 is shifted, so values with the top bit set come out negative.
     */
    fun u64(at: Int): Long = (u32(at) shl 32) or u32(at + 4)

    /**
     * ISO-8859-1 maps each byte to one char, so the string length always equals len.
     */
    fun ascii(at: Int, len: Int): String =
        if (at < 0 || at + len > b.size) "" else String(b, at, len, Charsets.ISO_8859_1)

    fun slice(at: Int, len: Int): ByteArray =
        if (at < 0 || at >= b.size || len <= 0) ByteArray(0)
        else b.copyOfRange(at, minOf(b.size, at + len))
}
