/*
 * Checks the single map KnownAuthors.collect returns for three units: keys are lowercased,
 * accent-free names with punctuation turned to spaces, and values keep the first spelling met in
 * unit order.
 */
package galvinix.core.resolve

import galvinix.core.TestFiles
import galvinix.core.model.BookUnit
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test

/** KnownAuthors.collect: people named by ancestor folders, artist tags and "Title by Author" folders. */
class KnownAuthorsTest {
    @Test
    fun `collects people from folders and artist tags, first spelling wins`() {
        fun unit(dir: String, ancestors: List<String>, tags: Map<String, String> = emptyMap()) =
            BookUnit(dir, dir, false, listOf(TestFiles.audio("$dir/01.mp3", tags)), emptyList(), ancestors)
        val units = listOf(
            unit("Fantasy/Andrzej Sapkowski/Wiedzmin", listOf("Fantasy", "Andrzej Sapkowski")),
            unit("Solaris by Stanisław Lem", emptyList(), mapOf("artist" to "Stephen King & Penguin Audio")),
            unit("Lem/Eden", listOf("Lem"), mapOf("artist" to "Stanislaw Lem", "album_artist" to "J.R.R. Tolkien")),
        )
        // The test expects the genre folder, the lone "Lem" folder and the publisher after "&" to
        // add nobody, "Stanisław Lem" from the second unit's folder to beat the later "Stanislaw
        // Lem" tag, and "J.R.R. Tolkien" to be spaced out.
        assertEquals(
            mapOf(
                "andrzej sapkowski" to "Andrzej Sapkowski",
                "stephen king" to "Stephen King",
                "stanislaw lem" to "Stanisław Lem",
                "j r r tolkien" to "J. R. R. Tolkien",
            ),
            KnownAuthors.collect(units),
        )
    }
}
