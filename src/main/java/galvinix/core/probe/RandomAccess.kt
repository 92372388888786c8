package galvinix.core.probe

/**
 * Bounded random-access view of an audio file.
 */
interface RandomAccess {
    /**
     * Total byte length of the file. The top-level atom scan covers 0 until size.
     */
    val size: Long

    /** Reads up to [length] bytes at [offset]; may return fewer at EOF. Never null. */
    fun read(offset: Long, length: Int): ByteArray
}
