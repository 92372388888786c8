/*
 * Holds MP3 probe results: optional duration and bitrate, tags and cover presence.
 */
package galvinix.core.probe

data class Mp3Meta(
    val durationSec: Double?,
    val bitrate: Int?,
    val tags: Map<String, String>,
    val hasCover: Boolean,
)
