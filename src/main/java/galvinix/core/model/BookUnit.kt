package galvinix.core.model

import kotlinx.serialization.Serializable

/** One playable book. */
@Serializable
data class BookUnit(
    val id: String,
    val dir: String,
    val isSingleFile: Boolean,
    val audio: List<FileEntry>,
    val others: List<FileEntry>,
    val ancestors: List<String>,
    val splitFrom: String? = null,
) {
    /**
     * Files with no audio metadata count as zero seconds, so the total can fall short.
     */
    val durationSec: Double
        get() = audio.sumOf { it.audio?.durationSec ?: 0.0 }

    // A single file without a folder is named after the file, otherwise after the last folder segment.
    val name: String
        get() = if (isSingleFile && dir.isEmpty()) {
            // Throws when audio is empty; drops only the text after the last dot, so "part.1.mp3"
            // gives "part.1".
            audio.first().name.substringBeforeLast('.')
        } else {
            // With no slash the whole dir is returned; a trailing slash gives an empty name.
            dir.substringAfterLast('/')
        }
}
