/*
 * Percent-encodes UTF-8 bytes, keeping only ASCII letters, digits and - . _ ~ as they are.
 */
package galvinix.core.discover.sources

/** URL-encoding for query strings, UTF-8. */
internal object Url {
    fun encode(s: String): String {
        val out = StringBuilder()
        for (b in s.encodeToByteArray()) {
            // Masking turns signed bytes into 0..255, so é, bytes C3 A9, becomes %C3%A9.
            val c = b.toInt() and 0xFF
            val keep = c in 0x30..0x39 || c in 0x41..0x5A || c in 0x61..0x7A ||
                c == 0x2D || c == 0x2E || c == 0x5F || c == 0x7E
            if (keep) out.append(c.toChar()) else out.append('%').append(HEX[c shr 4]).append(HEX[c and 0xF])
        }
        return out.toString()
    }

    private const val HEX = "0123456789ABCDEF"
}
