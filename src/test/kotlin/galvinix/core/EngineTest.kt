/*
 * Runs Engine.classify on a small snapshot with a fixed clock and checks the RunReport it returns.
 * The companion's snapshot, ids and candidate are shared with DetectionServiceTest, so a change
 * here moves that test's expectations too. Each test varies one input of classify (overrides,
 * confirmations, a previous report, an oracle or a discovery file) and reads the affected book
 * through the of helper.
 */
package galvinix.core

import galvinix.core.TestFiles.audio
import galvinix.core.TestFiles.file
import galvinix.core.model.Candidate
import galvinix.core.model.Confirmed
import galvinix.core.model.ConfirmedFile
import galvinix.core.model.Discovery
import galvinix.core.model.DiscoveryFile
import galvinix.core.model.Override
import galvinix.core.model.OverridesFile
import galvinix.core.model.Status
import galvinix.core.parse.Fields
import galvinix.core.report.OracleItem
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/** Engine.classify end to end: grouping, counts, overrides, confirmations, previous run, oracle, discovery. */
class EngineTest {
    companion object {
        const val B = "Peter Watts/Blindsight (2006)"
        const val I = "Stephen King/It"
        const val U = "123.mp3"
        /**
         * The tags agree with the folder's author and title, but their year differs from the one
         * in the folder name.
         */
        private val bt = mapOf("album" to "Blindsight", "artist" to "Peter Watts", "date" to "2008")

        /** Resolved (B, 2 files), uncertain (I, tags and folder disagree), unresolved (U), ebook-only and .nomedia folders. */
        val lib = TestFiles.snapshot(
            audio("$B/01.mp3", bt), audio("$B/02.mp3", bt),
            audio("$I/01.mp3", mapOf("album" to "Carrie <1>", "artist" to "Stephen King")),
            audio(U),
            file("Ebooks/Dune.epub"),
            file("Covers/.nomedia"), audio("Covers/a.mp3"),
        )
        val cand = Candidate("Blindsight", listOf("Peter Watts"), source = "audible", score = 0.9, reason = "runtime fits")

        /**
         * Classifies with only the confirmed and discovery inputs varied; every other input is
         * left out.
         */
        fun run(confirmed: ConfirmedFile = ConfirmedFile(), discovery: DiscoveryFile? = null) =
            Engine.classify(lib, now = "T", confirmed = confirmed, discovery = discovery)
    }

    /**
     * Fails unless exactly one result has this id.
     */
    private fun galvinix.core.report.RunReport.of(id: String) = results.single { it.id == id }

    @Test
    fun `groups books and counts them`() {
        val r = run()
        assertEquals(listOf(B to Status.RESOLVED, I to Status.UNCERTAIN, U to Status.UNRESOLVED), r.results.map { it.id to it.status })
        // Five audio files: four in the three units, plus Covers/a.mp3, which the .nomedia marker
        // excludes. Covers and Ebooks are the two not-a-book folders.
        assertEquals(
            mapOf("units" to 3, "audio-files" to 5, "audio-in-units" to 4, "audio-excluded" to 1,
                "resolved" to 1, "uncertain" to 1, "unresolved" to 1, "pinned" to 0, "confirmed" to 0,
                "with-candidates" to 0, "not-a-book" to 2, "high" to 1, "medium" to 0, "low" to 1),
            r.counts,
        )
        // Covers comes first here, although the snapshot lists Ebooks first.
        assertEquals(listOf("Covers" to "nomedia", "Ebooks" to "ebook-only"), r.excluded.map { it.path to it.kind })
    }

    @Test
    fun `an override makes a book pinned`() {
        val pin = OverridesFile(listOf(Override(I, Fields(title = "It", authors = listOf("Stephen King")))))
        // A pinned book ignores a confirmation.
        val c = ConfirmedFile(listOf(Confirmed(I, Fields(title = "Carrie"))))
        // The override's fields win over both the disagreeing tags and the "Carrie" confirmation.
        val it = Engine.classify(lib, pin, now = "T", confirmed = c).of(I)
        assertEquals(Status.PINNED, it.status)
        assertEquals("It", it.fields.title)
    }

    @Test
    fun `a confirmation replaces fields and warns on a missing id`() {
        val c = ConfirmedFile(listOf(
            Confirmed(U, Fields(title = "Echopraxia", authors = listOf("Peter Watts")), source = "audible"),
            Confirmed("Gone/Book", Fields(title = "X")),
        ))
        val r = run(confirmed = c)
        val u = r.of(U)
        assertEquals(Status.CONFIRMED, u.status)
        assertEquals(listOf("Peter Watts"), u.fields.authors)
        // The canonical path is rebuilt from the confirmed author and title.
        assertEquals("Peter Watts/Echopraxia", u.canonicalPath)
        // The reason keeps the confirmation's source and, after "before:", the engine's earlier
        // reason.
        assertTrue(u.reason.startsWith("confirmed by you (audible); before: no source gives a title"))
        assertEquals(1, r.counts["confirmed"])
        // A confirmation whose id matches no unit gives a warning, not an error.
        assertEquals(listOf("confirmed.json: no unit with id Gone/Book (renamed or removed?)"), r.warnings)
    }

    @Test
    fun `a previous report gives the changes`() {
        val now = run()
        val b = now.of(B)
        val prev = now.copy(results = listOf(b.copy(fields = b.fields.copy(title = "Echopraxia")), now.of(I), b.copy(id = "Old/Book")))
        assertEquals(
            listOf(
                "$B: resolved \"Echopraxia\" by Peter Watts -> resolved \"Blindsight\" by Peter Watts",
                "$U: new (unresolved)",
                "Old/Book: gone",
            ),
            Engine.classify(lib, now = "T", previous = prev).changedSinceLast,
        )
    }

    @Test
    fun `oracle agreement`() {
        // A folder book joins the oracle by dir, a loose root file by its id.
        val oracle = mapOf(
            B to OracleItem(B, "Blindsight", listOf("Peter Watts")),
            U to OracleItem(U, "Echopraxia"),
        )
        val r = Engine.classify(lib, oracle = oracle, now = "T")
        assertEquals(listOf(1, 1, 1), listOf("abs-agree", "abs-differ", "abs-missing").map { r.counts[it] })
        assertEquals("agree", r.oracleAgreement[B])
        assertEquals("abs-missing", r.oracleAgreement[I])
        assertTrue(r.oracleAgreement[U]!!.startsWith("differ: title"))
        // Without an oracle, the abs counts are left out entirely rather than set to zero.
        assertNull(run().counts["abs-agree"])
    }

    @Test
    fun `a discovery gives candidates and notes`() {
        val d = Discovery(B, language = "en", queries = listOf("blindsight", "watts"), candidates = listOf(cand),
            notes = listOf("one hit"), model = "m1", costUsd = 0.01234)
        val plain = run().of(B)
        val b = run(discovery = DiscoveryFile("T", listOf(d))).of(B)
        assertEquals(listOf(cand), b.candidates)
        // The notes come in this order: the language guess, the queries joined with " | ", the
        // discovery's own notes, then the model with its cost rounded to four places, so 0.01234
        // shows as 0.0123.
        assertEquals(
            listOf("online language guess: en", "queries: blindsight | watts", "one hit", "ranked by m1 (cost $0.0123)"),
            b.discoveryNotes,
        )
        assertTrue(plain.notes.isNotEmpty())
        // Discovery writes only to discoveryNotes; the engine's own notes stay as they were.
        assertEquals(plain.notes, b.notes)
    }
}
