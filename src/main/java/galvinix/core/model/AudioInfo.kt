package galvinix.core.model

import kotlinx.serialization.Serializable

/**
 * What a probe read from one audio file. Null values could not be determined; [error] says why
 * a probe failed, and [tags] is null when the file could not be read at all.
 */
@Serializable
data class AudioInfo(
    val durationSec: Double? = null,
    val bitRate: Int? = null,
    val codec: String? = null,
    val tags: Map<String, String>? = null,
    val chapters: List<Chapter> = emptyList(),
    val hasCover: Boolean = false,
    val error: String? = null,
) {
    /**
     * Every other field keeps its default, so tags is null and chapters is empty, which marks an
     * unreadable file.
     */
    companion object {
        /** A probe that read nothing, with the reason. */
        fun failed(message: String): AudioInfo = AudioInfo(error = message)
    }
}
