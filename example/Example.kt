// Example caller of galvinix.core: reads a Snapshot, runs detection, prints it and writes the report; see README.
package galvinix.example

import galvinix.core.DetectionService
import galvinix.core.discover.Regions
import galvinix.core.discover.llm.LlmClient
import galvinix.core.discover.sources.DefaultSources
import galvinix.core.model.ConfirmedFile
import galvinix.core.model.OverridesFile
import galvinix.core.model.Snapshot
import galvinix.core.report.HtmlReport
import galvinix.core.report.Report
import galvinix.stubs.StubHttp
import kotlinx.serialization.json.Json
import java.io.File

/**
 * The caller's part, which the library leaves out: it owns the files and the network.
 *
 * Usage: `SNAPSHOT.json [--overrides F] [--confirmed F] [--online] [--llm] [--locale pl-PL] [--out DIR]`.
 * Offline by default; `--online` hands in the stand-in network ([StubHttp]) with the stock sources
 * of the locale's policy, `--llm` also an [LlmClient] over it. The stand-in only answers requests
 * that carry a key, so the placeholder key below is all it needs.
 */
fun main(args: Array<String>) {
    // The word after the flag's first occurrence, or null when the flag is absent or is the last
    // argument.
    val value = { flag: String -> args.indexOf(flag).takeIf { it >= 0 }?.let { args.getOrNull(it + 1) } }
    val valued = setOf("--overrides", "--confirmed", "--locale", "--out")
    // The snapshot is the first bare argument that is not the value of a valued flag; "--online"
    // and "--llm" take no value, so a path right after them still counts.
    val path = args.filterIndexed { i, a -> !a.startsWith("--") && args.getOrNull(i - 1) !in valued }.firstOrNull()
        ?: error("usage: SNAPSHOT.json [--overrides F] [--confirmed F] [--online] [--llm] [--locale pl-PL] [--out DIR]")
    val json = Json { ignoreUnknownKeys = true }
    val snapshot = json.decodeFromString(Snapshot.serializer(), File(path).readText())
    val overrides = value("--overrides")?.let { json.decodeFromString(OverridesFile.serializer(), File(it).readText()) }
    val confirmed = value("--confirmed")?.let { json.decodeFromString(ConfirmedFile.serializer(), File(it).readText()) }
    val llm = "--llm" in args
    // "--llm" implies online, so http is never null when the LlmClient is built below, which is
    // what lets "http!!" hold.
    val online = llm || "--online" in args
    val policy = Regions.forLocale(value("--locale") ?: "pl-PL")

    // Offline, no Http goes in and the source list stays empty.
    val http = if (online) StubHttp() else null
    val service = DetectionService(
        http = http,
        llm = if (llm) LlmClient(http!!, apiKey = "stand-in", models = LlmClient.DEFAULT_MODELS) else null,
        sources = if (online) DefaultSources.forPolicy(policy) else emptyList(),
        overrides = overrides ?: OverridesFile(),
        confirmed = confirmed ?: ConfirmedFile(),
        // Online, the books the engine settled with medium confidence are checked against the catalogues too.
        verifyMedium = online,
        policy = policy,
    )
    val result = service.detect(snapshot)

    // The LLM part is appended only when the result carries one.
    println("${result.capability} (region ${result.region}${result.llm?.let { ", $it" } ?: ""})")
    for (d in result.detections) {
        val f = d.identified
        val best = d.candidates.firstOrNull()
        println("%-10s %s".format(d.status, d.location))
        when {
            f != null -> println("    \"${f.title}\" by ${f.authors.joinToString(", ")}" +
                (if (f.narrators.isNotEmpty()) ", read by ${f.narrators.joinToString(", ")}" else "") +
                (f.series?.let { " ($it${f.sequence?.let { s -> " #$s" } ?: ""})" } ?: "") + " [${d.confidence}]")
            best != null -> println("    best: \"${best.title}\" by ${best.authors.joinToString(", ")}, " +
                "${best.year ?: "?"}, ${best.source} %.2f: ${best.reason}".format(best.score))
        }
        // The notes say what the run did: the engine's reason, then the online lookup's own lines.
        d.notes.forEach { println("    - $it") }
    }
    result.report.excluded.forEach { println("%-10s %s: %s".format("EXCLUDED", it.path, it.reason)) }
    println("counts: " + result.counts.entries.joinToString(", ") { "${it.key} ${it.value}" })

    // mkdirs creates the folder and its parents before the writes; the default is relative to the
    // working directory.
    val out = File(value("--out") ?: "target/example").apply { mkdirs() }
    File(out, "report.json").writeText(Report.toJson(result.report))
    File(out, "report.html").writeText(HtmlReport.render(result.report))
    println("wrote ${File(out, "report.json")} and ${File(out, "report.html")}")
}
