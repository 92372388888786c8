/*
 * Turns ffprobe JSON text into an AudioInfo, taking codec and fallback duration and bit rate from
 * the first audio stream and merging stream and format tags into one lowercase-keyed map.
 * Malformed JSON yields a failed AudioInfo instead of an exception, and absent objects or arrays
 * read as null or empty.
 */
package galvinix.core.probe

import galvinix.core.model.AudioInfo
import galvinix.core.model.Chapter
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

/** Maps ffprobe JSON output to [AudioInfo]. */
object FfprobeJson {

    /**
     * Lenient mode accepts ffprobe output that is not strictly valid JSON.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    private val COVER_CODECS = setOf("mjpeg", "png", "bmp", "gif", "webp")

    fun parse(text: String): AudioInfo {
        val root = try {
            json.parseToJsonElement(text).jsonObject
        } catch (e: Exception) {
            return AudioInfo.failed("unparseable ffprobe output: ${e.message?.take(120)}")
        }

        val format = root.obj("format")
        val streams = root.arr("streams").mapNotNull { it as? JsonObject }
        val audioStream = streams.firstOrNull { it.str("codec_type") == "audio" }

        // Tags: audio-stream tags first, then format tags (format wins on conflicts).
        val tags = mutableMapOf<String, String>()
        audioStream?.obj("tags")?.forEach { (k, v) -> v.textOrNull()?.let { tags[k.lowercase()] = it } }
        // Format tags are written second, so a key present in both keeps the format value.
        format?.obj("tags")?.forEach { (k, v) -> v.textOrNull()?.let { tags[k.lowercase()] = it } }

        val chapters = root.arr("chapters").mapNotNull { el ->
            val c = el as? JsonObject ?: return@mapNotNull null
            // Chapters without a numeric start are dropped; a missing or unparsable end falls back
            // to the start, giving a zero-length chapter.
            val start = c.str("start_time")?.toDoubleOrNull() ?: return@mapNotNull null
            val end = c.str("end_time")?.toDoubleOrNull() ?: start
            Chapter(start, end, c.obj("tags")?.str("title"))
        }

        // A stream counts as a cover if flagged attached_pic or if it is a video stream in an
        // image codec.
        val hasCover = streams.any { s ->
            s.obj("disposition")?.str("attached_pic") == "1" ||
                (s.str("codec_type") == "video" && s.str("codec_name") in COVER_CODECS)
        }

        // Format-level values win; the audio stream's are used only when the format's are absent
        // or unparsable.
        val duration = format?.str("duration")?.toDoubleOrNull()
            ?: audioStream?.str("duration")?.toDoubleOrNull()
        val bitRate = format?.str("bit_rate")?.toIntOrNull()
            ?: audioStream?.str("bit_rate")?.toIntOrNull()

        return AudioInfo(
            duration,
            bitRate,
            audioStream?.str("codec_name"),
            tags,
            chapters,
            hasCover,
            if (audioStream == null) "no audio stream" else null,
        )
    }

    private fun JsonObject.obj(key: String): JsonObject? = this[key] as? JsonObject
    private fun JsonObject.arr(key: String): JsonArray = this[key] as? JsonArray ?: JsonArray(emptyList())
    private fun JsonObject.str(key: String): String? = this[key]?.textOrNull()
    private fun JsonElement.textOrNull(): String? =
        (this as? JsonPrimitive)?.contentOrNull
}
