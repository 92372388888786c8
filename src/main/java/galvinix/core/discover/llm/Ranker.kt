package galvinix.core.discover.llm

import galvinix.core.discover.EvidencePack
import galvinix.core.discover.Hit
import galvinix.core.model.Candidate
import galvinix.core.model.Forms
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

/**
 * The read: evidence + hits in, ranking out, in one prompt.
 * Hits the model points to become candidates built from those hits.
 *
 * The model may also volunteer "knowledge": a book it knows of but no hit
 * corroborates. Those candidates carry the source [KNOWLEDGE], sort below
 * every corroborated candidate and are meant to be shown as unverified.
 */
object Ranker {
    /** The `source` value of a candidate with no real-world hit behind it. */
    private const val KNOWLEDGE = "llm-knowledge"

    val SYSTEM = """
        You rank search results for an audiobook a person has on disk. You get the evidence from disk and a numbered list of
        real hits from catalogues. Decide which hits could be THIS audiobook and how likely each is. The strongest signal is a
        runtime within a few minutes of the book's runtime; say so explicitly when it holds. A page count is the next best
        clue (about 30 pages per listening hour): a 100-page book cannot be an 18 h audiobook. Title match in another language
        (a translation) counts when the evidence points to that language. Podcasts, summaries, study guides and other
        authors' books with a similar title are not the book. Reply with one JSON object and nothing else:
        {"ranking": [{"hit": <number from the list>, "score": <0..1>, "reason": "<one line>", "form": null | "summary" | "abridged" | "dramatized" | "excerpt"}],
         "knowledge": [{"title": "...", "authors": ["..."], "language": "xx", "year": "....", "score": <0..1>, "reason": "<why you believe this book exists and fits>", "form": null | "summary" | "abridged" | "dramatized" | "excerpt"}]}
        "ranking" lists only hits that plausibly fit, best first; leave it empty if none fit. "knowledge" is for a book you
        know of that no hit shows (at most 2); it will be shown as unverified. Never invent hits that are not in the list.
        Summaries, abridgements, dramatizations, excerpts: when the copy on disk is one of these (a 0.5 h file of a famous
        13 h book, "summary"/"streszczenie"/"abridged"/"GraphicAudio" in names or tags), identify the ORIGINAL book and its
        real author as the candidate and set "form" accordingly. Never propose the summary's publisher or compiler as the
        author. A runtime mismatch is then expected and is not a reason to lower the score.
    """.trimIndent()

    fun prompt(pack: EvidencePack, hits: List<Hit>, analysis: Analysis?): Pair<String, String> {
        val sb = StringBuilder()
        sb.appendLine("EVIDENCE FROM DISK").appendLine(PackText.render(pack))
        if (analysis != null) {
            val bits = listOfNotNull(
                analysis.language?.let { "language $it" },
                analysis.hint,
            )
            if (bits.isNotEmpty()) sb.appendLine("Analyst notes: " + bits.joinToString("; "))
        }
        sb.appendLine()
        // The book runtime is repeated next to the hits so the model can compare each runtime with
        // it directly.
        sb.appendLine("HITS (book runtime " + PackText.hours(pack.durationSec) + ")")
        // The printed numbers are 1-based positions in this same list. Parse must get the hits in
        // the same order for "hit" numbers to map back.
        hits.forEachIndexed { i, h ->
            sb.append(i + 1).append(". [").append(h.source).append("] \"").append(h.title).append('"')
            h.subtitle?.let { sb.append(": ").append(it) }
            if (h.authors.isNotEmpty()) sb.append(" by ").append(h.authors.joinToString(", "))
            if (h.narrators.isNotEmpty()) sb.append(", read by ").append(h.narrators.joinToString(", "))
            h.series?.let { sb.append(" (").append(it).append(h.sequence?.let { s -> " #$s" } ?: "").append(")") }
            h.year?.let { sb.append(", ").append(it) }
            h.language?.let { sb.append(", lang ").append(it) }
            h.runtimeSec?.let { sb.append(", runtime ").append(PackText.hours(it)) }
            // Without a runtime, tell the model how long the text would
            // take to read aloud instead.
            if (h.runtimeSec == null) h.estimatedRuntimeSec?.let {
                sb.append(", ").append(h.pages).append(" pages (~")
                    .append(PackText.hours(it)).append(" read aloud)")
            }
            sb.appendLine()
        }
        // An explicit marker under the header lets the model see there is nothing to rank, so it
        // should return an empty ranking.
        if (hits.isEmpty()) sb.appendLine("(no hits)")
        // Trailing newlines are trimmed so the user message ends on its last line of content.
        return SYSTEM to sb.toString().trimEnd()
    }

    /** Model output → ranked candidates, best first. */
    fun parse(content: String, hits: List<Hit>): List<Candidate> {
        // If no JSON object can be read from the reply, the result is an empty list rather than an
        // error.
        val root = LenientJson.firstObject(content) ?: return emptyList()
        val ranked = (root["ranking"] as? JsonArray).orEmpty().mapNotNull { item ->
            val o = item as? JsonObject ?: return@mapNotNull null
            val idx = (o["hit"] as? JsonPrimitive)?.intOrNull ?: return@mapNotNull null
            // The model numbers hits from 1 as printed in the prompt. Index 0, negatives and
            // numbers past the list fall out through getOrNull instead of throwing.
            val hit = hits.getOrNull(idx - 1) ?: return@mapNotNull null
            // Entries without a score are dropped; the score is clamped to 0..1.
            val score = (o["score"].asDouble() ?: return@mapNotNull null).coerceIn(0.0, 1.0)
            hit.toCandidate(
                score = score,
                reason = o.text("reason").orEmpty(),
                // A form cue from the model on a ranking hit is passed on
                // with the candidate.
                form = Forms.normalize(o.text("form")),
            )
        }.sortedByDescending { it.score }

        // Unverified "knowledge" entries sort at or below every
        // corroborated ranking: their score is clamped to floor − .01
        // (never below 0). With an empty ranking the floor is 1.0.
        val floor = ranked.lastOrNull()?.score ?: 1.0
        // Knowledge scores are capped just below the lowest ranked score, so with a ranked floor
        // of 0.4 a knowledge entry scored 0.9 becomes 0.39. With a floor of 0.005 or less it
        // becomes 0, which can tie with the last ranked entry rather than sort below it.
        val knowledge = (root["knowledge"] as? JsonArray).orEmpty().mapNotNull { item ->
            val o = item as? JsonObject ?: return@mapNotNull null
            // A knowledge entry needs a title. Authors that are blank or not plain JSON values are
            // skipped, so the list may end up empty.
            val title = o.text("title") ?: return@mapNotNull null
            // A knowledge entry without a score is kept and given 0.3 before clamping, unlike
            // ranking entries, which are dropped without one.
            val score = (o["score"].asDouble() ?: 0.3).coerceIn(0.0, 1.0)
            Candidate(
                title = title,
                authors = (o["authors"] as? JsonArray).orEmpty()
                    .mapNotNull { (it as? JsonPrimitive)?.content?.trim()?.takeIf(String::isNotEmpty) },
                source = KNOWLEDGE,
                language = o.text("language")?.lowercase()?.take(2),
                year = o.text("year"),
                score = minOf(score, floor - 0.01).coerceAtLeast(0.0),
                reason = o.text("reason")
                    ?: "model's own knowledge, no hit behind it",
                verified = false,
                form = Forms.normalize(o.text("form")),
            )
        }.sortedByDescending { it.score }

        // Ranked candidates always come first, so the caller's order stays best first even when a
        // knowledge entry ties on score.
        return ranked + knowledge
    }
}
