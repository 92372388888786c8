/*
 * Runs Resolver.resolve on one-file units whose folder name and tags name the same people
 * differently, and checks that each person appears once among the authors.
 */
package galvinix.core.resolve

import galvinix.core.TestFiles
import galvinix.core.model.BookUnit
import galvinix.core.model.OverridesFile
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/** Resolver.resolve on the authors: one spelling per person, narrators not kept as authors. */
class ResolverPeopleTest {
    /**
     * Resolves one 01.mp3 under [dir] with [tags], with no overrides, no extra files and no
     * ancestor folders.
     */
    private fun resolve(dir: String, vararg tags: Pair<String, String>) = Resolver(OverridesFile(), emptyMap())
        .resolve(BookUnit(dir, dir, false, listOf(TestFiles.audio("$dir/01.mp3", mapOf(*tags))), emptyList(), emptyList()))

    @Test
    fun `fullest spelling of the author is chosen across sources`() {
        // In both cases the folder holds the fuller form, a whole first name over "A." and "ł"
        // over "l", and that form is expected.
        assertEquals(listOf("Andrzej Sapkowski"),
            resolve("Andrzej Sapkowski - Wiedzmin", "album" to "Wiedzmin", "artist" to "A. Sapkowski").fields.authors)
        assertEquals(listOf("Stanisław Lem"),
            resolve("Stanisław Lem - Solaris", "album" to "Solaris", "artist" to "Stanislaw Lem").fields.authors)
    }

    @Test
    fun `author that the tags name as narrator is dropped`() {
        // The folder's second half would be read as an author, but the composer tag names the same
        // person, so it is dropped with a note rather than raising a conflict.
        val r = resolve("Wiedźmin - Krzysztof Gosztyła",
            "album" to "Wiedźmin", "artist" to "Andrzej Sapkowski", "composer" to "Krzysztof Gosztyła")
        assertEquals(listOf("Andrzej Sapkowski"), r.fields.authors)
        assertEquals(emptyList(), r.conflicts)
        assertTrue(r.notes.any { "Krzysztof Gosztyła\" (folder) dropped — tags names this person as the narrator" in it })
    }
}
