/*
 * Checks FfprobeJson.parse, which maps ffprobe's JSON output to an AudioInfo. The first test pins
 * how format and stream values are chosen and merged into duration, bit rate, codec, tags,
 * chapters and the cover flag. The second shows that bad input gives an AudioInfo with error set
 * rather than an exception.
 */
package galvinix.core.probe

import galvinix.core.model.Chapter
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/** FfprobeJson: mapping of ffprobe's JSON output to AudioInfo. */
class FfprobeJsonTest {

    @Test
    fun `maps format, audio stream, cover stream and chapters`() {
        // The input holds one audio stream, one video stream marked as an attached picture, two
        // chapters and a format section with its own tags.
        val info = FfprobeJson.parse(
            """
            {"streams": [
              {"index": 0, "codec_name": "aac", "codec_type": "audio", "duration": "99.0", "bit_rate": "63000",
               "disposition": {"attached_pic": 0}, "tags": {"Title": "Stream Title", "language": "eng"}},
              {"index": 1, "codec_name": "mjpeg", "codec_type": "video", "disposition": {"attached_pic": 1}}],
             "chapters": [
              {"id": 0, "start_time": "0.000000", "end_time": "1800.000000", "tags": {"title": "Intro"}},
              {"id": 1, "start_time": "1800.000000", "end_time": "3600.500000", "tags": {"title": "Part 2"}}],
             "format": {"format_name": "mov,mp4,m4a", "duration": "3600.500000", "bit_rate": "64123",
              "tags": {"title": "The Book", "ARTIST": "Ann Author"}}}
            """,
        )
        // The format's 3600.5 s wins over the stream's 99.0 s, and in the same way the format bit
        // rate 64123 wins over the stream's 63000.
        assertEquals(3600.5, info.durationSec)
        assertEquals(64123, info.bitRate)
        assertEquals("aac", info.codec)
        // The tag keys are lowercased and the format and stream tags merged: language comes from
        // the stream, while the stream's "Title" does not replace the format's "The Book".
        assertEquals(mapOf("title" to "The Book", "language" to "eng", "artist" to "Ann Author"), info.tags)
        // Start and end strings become doubles, and titles come from each chapter's tags.
        assertEquals(listOf(Chapter(0.0, 1800.0, "Intro"), Chapter(1800.0, 3600.5, "Part 2")), info.chapters)
        assertTrue(info.hasCover)
        assertEquals(null, info.error)
    }

    @Test
    fun `unparseable output and missing audio stream are errors`() {
        // Non-JSON text gives an error, not an exception.
        assertNotNull(FfprobeJson.parse("ffprobe: No such file").error)
        val video = FfprobeJson.parse("""{"streams": [{"codec_type": "video", "codec_name": "png"}], "format": {}}""")
        assertEquals("no audio stream", video.error)
    }
}
