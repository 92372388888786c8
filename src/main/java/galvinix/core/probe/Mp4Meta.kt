package galvinix.core.probe

/**
 * Everything [Mp4Info] can pull out of a `moov` box.
 */
data class Mp4Meta(
    val durationSec: Double?,
    /** iTunes-style tags keyed by a small canonical name (title/artist/album/narrator/...). */
    val tags: Map<String, String>,
    /** True if the `ilst` carries covr art (bytes are fetched separately). */
    val hasCover: Boolean,
) {
    companion object {
        /**
         * Shared result for anything that is not a parseable MP4: no duration, no tags, no cover.
         */
        val EMPTY = Mp4Meta(null, emptyMap(), false)
    }
}
