package galvinix.core

import galvinix.core.group.Grouper
import galvinix.core.model.BookResult
import galvinix.core.model.Confidence
import galvinix.core.model.Confirmed
import galvinix.core.model.ConfirmedFile
import galvinix.core.model.Discovery
import galvinix.core.model.DiscoveryFile
import galvinix.core.model.FieldOrigin
import galvinix.core.model.FileKind
import galvinix.core.model.Forms
import galvinix.core.model.OverridesFile
import galvinix.core.model.Snapshot
import galvinix.core.model.Status
import galvinix.core.parse.Evidence
import galvinix.core.parse.Source
import galvinix.core.report.Oracle
import galvinix.core.report.OracleItem
import galvinix.core.report.RunReport
import galvinix.core.resolve.CanonicalPath
import galvinix.core.resolve.KnownAuthors
import galvinix.core.resolve.Resolver
import java.time.Instant
import java.util.Locale

/**
 * The engine: snapshot (+ overrides, + optional oracle + previous report) in,
 * [RunReport] out.
 *
 * The pipeline end to end:
 *   inventory (done) -> group -> resolve -> report.
 *
 * Determinism: the caller passes [now]; everything else is a function of the inputs.
 */
object Engine {

    // The caller passes the run identity and inputs; the engine stays pure.
    @Suppress("LongParameterList")
    fun classify(
        snapshot: Snapshot,
        overrides: OverridesFile = OverridesFile(),
        oracle: Map<String, OracleItem> = emptyMap(),
        previous: RunReport? = null,
        now: String = Instant.now().toString(),
        confirmed: ConfirmedFile = ConfirmedFile(),
        discovery: DiscoveryFile? = null,
    ): RunReport {
        val grouping = Grouper.group(snapshot)
        // Known authors come from every unit before any unit resolves, so each unit can draw on
        // names seen in the others.
        val resolver = Resolver(overrides, KnownAuthors.collect(grouping.units))

        // Human-confirmed identities (confirmed.json) and the online identification
        // results (discovery.json), both looked up by unit id. Discovery only fills in
        // candidates and discovery notes; an id with no matching unit changes nothing.
        val confirmedById = confirmed.confirmed.associateBy { it.id }
        // With no discovery file, no unit gets candidates or notes from it.
        val discoveryById = discovery?.byId() ?: emptyMap()

        // resolve, then discovery, then confirmation: a confirmation replaces the
        // resolved identity unless the unit is pinned.
        var results = grouping.units
            .map { u ->
                var r = resolver.resolve(u)
                // Discovery replaces the resolver's candidates outright and sets the discovery
                // notes beside the resolver's own notes.
                discoveryById[u.id]?.let { d ->
                    r = r.copy(candidates = d.candidates, discoveryNotes = discoveryNotes(d))
                }
                // Runs after discovery, so discovered candidates and notes survive a confirmation;
                // a PINNED result ignores the confirmation entirely.
                confirmedById[u.id]?.let { c ->
                    if (r.status != Status.PINNED) r = applyConfirmed(r, c, u.name)
                }
                r
            }
            // by status, then confidence, then id
            .sortedWith(compareBy({ it.status.ordinal }, { it.confidence.ordinal }, { it.id.lowercase() }))

        // Warnings that are not tied to a unit.
        val warnings = mutableListOf<String>()
        val unitIds = grouping.units.map { it.id }.toSet()
        // Dead confirmations: the unit you confirmed is gone (file renamed, removed) --
        // confirmed.json silently changes nothing, so say so.
        for (c in confirmed.confirmed) {
            if (c.id !in unitIds) warnings += "confirmed.json: no unit with id ${c.id} (renamed or removed?)"
        }

        // coverage: every audio file is either in a unit or in an excluded unit
        val audioAll = snapshot.files.count { it.kind == FileKind.AUDIO }
        val excludedPaths = grouping.excluded.map { it.path }
        val audioExcluded = snapshot.files.count { f ->
            f.kind == FileKind.AUDIO && excludedPaths.any { p -> f.relPath == p || f.relPath.startsWith("$p/") }
        }
        val audioInUnits = grouping.units.sumOf { it.audio.size }

        // Insertion order is kept, so counts appear in the report in this order.
        val counts = linkedMapOf(
            "units" to results.size,
            "audio-files" to audioAll,
            "audio-in-units" to audioInUnits,
            "audio-excluded" to audioExcluded,
            "resolved" to results.count { it.status == Status.RESOLVED },
            "uncertain" to results.count { it.status == Status.UNCERTAIN },
            "unresolved" to results.count { it.status == Status.UNRESOLVED },
            "pinned" to results.count { it.status == Status.PINNED },
            "confirmed" to results.count { it.status == Status.CONFIRMED },
            "with-candidates" to results.count { it.candidates.isNotEmpty() },
            "not-a-book" to grouping.excluded.size,
            "high" to results.count { it.confidence == Confidence.HIGH },
            "medium" to results.count { it.confidence == Confidence.MEDIUM },
            "low" to results.count { it.confidence == Confidence.LOW },
        )

        // oracle comparison: agree / differ / abs-missing, per unit
        val agreement = mutableMapOf<String, String>()
        // The abs-* counts exist only when an oracle was given; without one, agreement stays empty
        // and counts keep only the fixed keys.
        if (oracle.isNotEmpty()) {
            for (r in results) {
                // single files without a dir join the oracle by id, everything else by dir
                val key = if (r.isSingleFile && r.dir.isEmpty()) r.id else r.dir
                agreement[r.id] = Oracle.compare(r, oracle[key])
            }
            counts["abs-agree"] = agreement.values.count { it == "agree" }
            // Any result whose text starts with "differ" counts here, whatever detail follows it.
            counts["abs-differ"] = agreement.values.count { it.startsWith("differ") }
            counts["abs-missing"] = agreement.values.count { it == "abs-missing" }
        }

        val changed = mutableListOf<String>()
        if (previous != null) {
            val prev = previous.results.associateBy { it.id }
            fun authors(r: BookResult) = r.fields.authors.joinToString(", ")
            for (r in results) {
                val p = prev[r.id]
                if (p == null) {
                    changed += "${r.id}: new (${r.status.name.lowercase()})"
                } else if (p.status != r.status
                    || p.fields.title != r.fields.title
                    || p.fields.authors != r.fields.authors
                ) {
                    changed += "${r.id}: ${p.status.name.lowercase()} \"${p.fields.title}\" by ${authors(p)} -> " +
                        "${r.status.name.lowercase()} \"${r.fields.title}\" by ${authors(r)}"
                }
            }
            // Ids present last run but absent now; they are listed after all new or changed ids.
            for (id in (prev.keys - results.map { it.id }.toSet())) changed += "$id: gone"
        }

        return RunReport(
            generatedAt = now,
            root = snapshot.root,
            counts = counts,
            results = results,
            excluded = grouping.excluded,
            oracleAgreement = agreement,
            changedSinceLast = changed,
            warnings = warnings,
        )
    }

    /**
     * The lines that explain where the discovery came from: the language guess,
     * the queries it tried, its own notes, and the model with its cost.
     */
    private fun discoveryNotes(d: Discovery): List<String> = buildList {
        d.language?.let { add("online language guess: $it") }
        if (d.queries.isNotEmpty()) add("queries: ${d.queries.joinToString(" | ")}")
        addAll(d.notes)
        d.model?.let {
            // Locale.ROOT keeps a dot as the decimal mark; 0.01234 gives " (cost $0.0123)". With
            // no cost, the suffix is empty.
            val cost = d.costUsd?.let { usd -> " (cost $%.4f)".format(Locale.ROOT, usd) }.orEmpty()
            add("ranked by $it$cost")
        }
    }

    private fun applyConfirmed(r: BookResult, c: Confirmed, unitName: String): BookResult {
        val f = r.fields
        val u = c.fields
        // A confirmed value wins when present; a null value or an empty author or narrator list
        // keeps the resolved value.
        val fields = f.copy(
            title = u.title ?: f.title,
            subtitle = u.subtitle ?: f.subtitle,
            authors = u.authors.ifEmpty { f.authors },
            narrators = u.narrators.ifEmpty { f.narrators },
            series = u.series ?: f.series,
            sequence = u.sequence ?: f.sequence,
            year = u.year ?: f.year,
            asin = u.asin ?: f.asin,
            isbn = u.isbn ?: f.isbn,
            language = u.language ?: f.language,
            publisher = u.publisher ?: f.publisher,
            description = u.description ?: f.description,
        )
        // Only these fields are recorded as replaced in origins.
        val changed = listOfNotNull(
            "title".takeIf { u.title != null },
            "authors".takeIf { u.authors.isNotEmpty() },
            "series".takeIf { u.series != null },
            "sequence".takeIf { u.sequence != null },
            "year".takeIf { u.year != null },
            "asin".takeIf { u.asin != null },
            "isbn".takeIf { u.isbn != null },
        )
        // Each replaced field loses its earlier origins and gets exactly one CONFIRMED origin, so
        // a field never carries both a resolved and a confirmed origin.
        val origins = r.origins.filter { it.field !in changed } +
            changed.map { FieldOrigin(it, Source.CONFIRMED, "confirmed.json") }
        // A blank note or a blank confirmedAt adds no line.
        val notes = listOfNotNull(
            c.note.takeIf { it.isNotBlank() },
            c.url?.let { "url: $it" },
            c.confirmedAt.takeIf { it.isNotBlank() }?.let { "confirmed $it" },
        )
        // When source and url are both null, provenance is empty and the reason gets no
        // parentheses.
        val provenance = listOfNotNull(c.source, c.url).joinToString(" ")
        // The reason keeps the earlier reason after "before:". The language is cut to two
        // characters, so "en-US" gives "en". The path is rebuilt from the merged fields, and the
        // confirmed form wins only when it normalizes to a value.
        return r.copy(
            fields = fields,
            status = Status.CONFIRMED,
            confidence = Confidence.HIGH,
            reason = "confirmed by you" +
                (if (provenance.isNotEmpty()) " ($provenance)" else "") +
                "; before: ${r.reason}",
            origins = origins,
            evidence = r.evidence + Evidence(Source.CONFIRMED, "confirmed.json", u, notes = notes),
            language = fields.language?.take(2) ?: r.language,
            canonicalPath = CanonicalPath.of(fields, unitName),
            form = Forms.normalize(c.form) ?: r.form,
        )
    }
}
