/*
 * Feeds Resolver.resolve one loose file whose name says nothing, so each grade comes only from its
 * tags, an optional opf and pinned overrides, and checks the confidence, status and conflicts of
 * each mix.
 */
package galvinix.core.resolve

import galvinix.core.TestFiles.audio
import galvinix.core.TestFiles.file
import galvinix.core.model.BookUnit
import galvinix.core.model.Confidence.HIGH
import galvinix.core.model.Confidence.LOW
import galvinix.core.model.Confidence.MEDIUM
import galvinix.core.model.Confidence.NONE
import galvinix.core.model.Override
import galvinix.core.model.OverridesFile
import galvinix.core.model.Status.PINNED
import galvinix.core.model.Status.RESOLVED
import galvinix.core.model.Status.UNCERTAIN
import galvinix.core.model.Status.UNRESOLVED
import galvinix.core.parse.Fields
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals

/** Resolver.resolve: the confidence and status each kind of evidence earns. */
class ResolverTest {
    private val dune = mapOf("title" to "Dune")
    private val herbert = mapOf("artist" to "Frank Herbert")
    private val asin = mapOf("asin" to "B00ABCDEFG")

    /** A loose "01.mp3" (its name says nothing) with [tags] and an optional Calibre opf. */
    private fun resolve(tags: Map<String, String>, opfTitle: String? = null, pinned: List<Override> = emptyList()) =
        Resolver(OverridesFile(pinned), emptyMap()).resolve(BookUnit(
            "01.mp3", "", true, listOf(audio("01.mp3", tags)),
            listOfNotNull(opfTitle?.let {
                // The opf always names Frank Herbert, so only its title can agree or disagree with
                // the tags.
                file("metadata.opf", "<dc:title>$it</dc:title><dc:creator>Frank Herbert</dc:creator>")
            }),
            emptyList(),
        ))

    @Test
    fun `grades confidence by the evidence`() {
        // A pin for the file's path gives HIGH and PINNED with the pinned title, although the file
        // has no tags.
        val pinned = resolve(emptyMap(), pinned = listOf(Override("01.mp3", Fields(title = "Dune"))))
        assertEquals(Triple(HIGH, PINNED, "Dune"), Triple(pinned.confidence, pinned.status, pinned.fields.title))
        // The tags say Dune but the opf says Foundation: one conflict, graded LOW and UNCERTAIN.
        val conflict = resolve(dune + herbert, opfTitle = "Foundation")
        assertEquals(LOW to UNCERTAIN, conflict.confidence to conflict.status)
        assertEquals(1, conflict.conflicts.size)
        // An author alone resolves nothing, and a title alone is LOW. Title with ASIN is MEDIUM,
        // and adding the author makes it HIGH. Title with author is MEDIUM, and an agreeing opf
        // lifts that to HIGH.
        val cases = listOf(
            resolve(herbert) to (NONE to UNRESOLVED),
            resolve(dune + herbert + asin) to (HIGH to RESOLVED),
            resolve(dune + asin) to (MEDIUM to RESOLVED),
            resolve(dune) to (LOW to UNCERTAIN),
            resolve(dune + herbert, opfTitle = "Dune") to (HIGH to RESOLVED),
            resolve(dune + herbert) to (MEDIUM to RESOLVED),
        )
        // The resolver's reason is the assertion message, so a failing case shows why it got its
        // grade.
        for ((r, want) in cases) assertEquals(want, r.confidence to r.status, r.reason)
    }
}
