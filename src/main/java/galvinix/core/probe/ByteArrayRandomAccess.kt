/*
 * Serves reads from an in-memory byte array, clamping instead of throwing.
 */
package galvinix.core.probe

/** [RandomAccess] over an in-memory byte array. */
class ByteArrayRandomAccess(private val bytes: ByteArray) : RandomAccess {

    override val size: Long get() = bytes.size.toLong()

    override fun read(offset: Long, length: Int): ByteArray {
        if (offset < 0 || offset >= bytes.size || length <= 0) return ByteArray(0)
        // Clamped: length 10 at offset 95 of 100 yields 5 bytes.
        val end = minOf(bytes.size.toLong(), offset + length).toInt()
        return bytes.copyOfRange(offset.toInt(), end)
    }
}
