/*
 * Runs book detection over a Snapshot in up to two offline classification passes, with an optional
 * online discovery step between them. detect classifies offline first and seeds a discovery map
 * from the previous run's file. When capability allows, it sends a selected work set through
 * Discoverer and overwrites those map entries. If the map ends non-empty, the snapshot is
 * reclassified with a fresh DiscoveryFile built from it. The results are then mapped to Detection
 * values and counted by DetectionStatus.
 */
package galvinix.core

import galvinix.core.discover.BookSource
import galvinix.core.discover.Discoverer
import galvinix.core.discover.EvidencePack
import galvinix.core.discover.Http
import galvinix.core.discover.Regions
import galvinix.core.discover.SearchPolicy
import galvinix.core.discover.llm.Llm
import galvinix.core.group.Grouper
import galvinix.core.model.BookResult
import galvinix.core.model.Confidence
import galvinix.core.model.ConfirmedFile
import galvinix.core.model.Discovery
import galvinix.core.model.DiscoveryFile
import galvinix.core.model.OverridesFile
import galvinix.core.model.Snapshot
import galvinix.core.model.Status
import java.time.Instant

/**
 * The detection pipeline. Given a [Snapshot] it returns a [DetectionResult]:
 *  `Engine → [selective Discoverer for UNCERTAIN/UNRESOLVED] → Engine`.
 *
 * With [http] = null or no [sources], the discoverer is simply not consulted, so
 * UNCERTAIN/UNRESOLVED books come back as UNKNOWN/CANDIDATES.
 */
class DetectionService(
    private val http: Http? = null,
    private val llm: Llm? = null,
    private val sources: List<BookSource> = emptyList(),
    private val overrides: OverridesFile = OverridesFile(),
    private val confirmed: ConfirmedFile = ConfirmedFile(),
    private val previousDiscovery: DiscoveryFile? = null,
    private val refresh: Boolean = false,
    private val verifyMedium: Boolean = false,
    private val verifyResolved: Boolean = false,
    private val skipUnnamed: Boolean = false,
    private val policy: SearchPolicy = Regions.DEFAULT,
    private val now: () -> String = { Instant.now().toString() },
) {
    /** OFFLINE without http or sources; ONLINE_HEURISTIC without an LLM; ONLINE_LLM with one. */
    val capability: Capability =
        when {
            // OFFLINE wins whenever either network prerequisite is missing, even if an LLM is
            // supplied; capability also gates the discovery loop and the offline note added in
            // toDetection.
            http == null || sources.isEmpty() -> Capability.OFFLINE
            llm == null -> Capability.ONLINE_HEURISTIC
            else -> Capability.ONLINE_LLM
        }

    // Returns counts in the order identified, candidates, unknown; onProgress receives a
    // zero-based index before each book is looked up, so three queued books report (0,3), (1,3),
    // (2,3).
    fun detect(
        snapshot: Snapshot,
        onProgress: (done: Int, total: Int, location: String) -> Unit = { _, _, _ -> },
    ): DetectionResult {
        // Offline classification first.
        val offline = Engine.classify(snapshot, overrides, now = now(), confirmed = confirmed, discovery = previousDiscovery)
        // Only these two statuses are looked up as unnamed books; RESOLVED results reach the work
        // set solely through the verify flags below.
        val needy = offline.results.filter { it.status == Status.UNCERTAIN || it.status == Status.UNRESOLVED }
        // Cache merge: start from discoveries carried forward, overlay this run's.
        val discoveries = LinkedHashMap<String, Discovery>(previousDiscovery?.byId() ?: emptyMap())

        if (capability != Capability.OFFLINE) {
            // The non-null assertion holds because any capability other than OFFLINE requires a
            // non-null http.
            val h = http!!
            val discoverer = Discoverer(h, llm, sources, policy = policy)
            // Units are matched by result id, so a result with no matching unit is skipped in the
            // loop below without a progress call.
            val unitsOfBook = Grouper.group(snapshot).units.associateBy { it.id }
            // Work set = uncached/stale unnamed (unless skipped) + uncached MEDIUM (if enabled)
            // + other uncached RESOLVED (if enabled).
            val todo =
                buildList {
                    addAll(
                        if (skipUnnamed) {
                            emptyList()
                        } else {
                            // Unlike the verify filters, this one also redoes entries that isStale
                            // flags, so cached discoveries without a model are looked up again
                            // once an LLM is present.
                            needy.filter { r ->
                                refresh || !discoveries.containsKey(r.id) || isStale(discoveries, r.id)
                            }
                        },
                    )
                    val medium =
                        if (verifyMedium) {
                            offline.results.filter { r ->
                                r.status == Status.RESOLVED &&
                                    r.confidence == Confidence.MEDIUM &&
                                    (refresh || !discoveries.containsKey(r.id))
                            }
                        } else {
                            emptyList()
                        }
                    addAll(medium)
                    if (verifyResolved) {
                        addAll(
                            offline.results.filter { r ->
                                r.status == Status.RESOLVED &&
                                    r !in medium &&
                                    (refresh || !discoveries.containsKey(r.id))
                            },
                        )
                    }
                }
            todo.forEachIndexed { i, r ->
                val unit = unitsOfBook[r.id] ?: return@forEachIndexed
                onProgress(i, todo.size, r.id)
                val pack = EvidencePack.from(unit, r)
                // Each lookup replaces any carried-forward entry for the same id, so this run's
                // outcome supersedes the cache.
                discoveries[r.id] =
                    if (r.status == Status.RESOLVED) {
                        discoverer.verify(r, pack) // MEDIUM review or HIGH spot-check
                    } else {
                        discoverer.discover(pack)
                    }
            }
        }

        // The new file holds carried-forward and fresh entries alike; with an empty map the
        // previous file, possibly null, is passed through unchanged.
        val disc = discoveries.takeIf { it.isNotEmpty() }?.let { DiscoveryFile(now(), it.values.toList()) } ?: previousDiscovery
        // The engine runs a second time only when discoveries exist; otherwise the offline report
        // is reused as it is.
        val report =
            if (discoveries.isEmpty()) {
                offline
            } else {
                Engine.classify(snapshot, overrides, now = now(), confirmed = confirmed, discovery = disc)
            }
        val detections = report.results.map { it.toDetection() }
        val counts =
            linkedMapOf(
                "identified" to detections.count { it.status == DetectionStatus.IDENTIFIED },
                "candidates" to detections.count { it.status == DetectionStatus.CANDIDATES },
                "unknown" to detections.count { it.status == DetectionStatus.UNKNOWN },
            )
        return DetectionResult(capability, llm?.name, policy.region, detections, counts, report, disc)
    }

    private fun BookResult.toDetection(): Detection {
        // RESOLVED, CONFIRMED and PINNED count as identified, and only those expose fields; for
        // example, an UNCERTAIN result with two candidates becomes CANDIDATES, and one with none
        // becomes UNKNOWN.
        val identified = status == Status.RESOLVED || status == Status.CONFIRMED || status == Status.PINNED
        val st =
            when {
                identified -> DetectionStatus.IDENTIFIED
                candidates.isNotEmpty() -> DetectionStatus.CANDIDATES
                else -> DetectionStatus.UNKNOWN
            }
        return Detection(
            location = location,
            locationKind = locationKind,
            status = st,
            identified = if (identified) fields else null,
            form = form,
            confidence = confidence,
            candidates = candidates,
            notes = buildList { add(reason); addAll(discoveryNotes); if (!identified && capability == Capability.OFFLINE) add("online lookup not available in this run (no network module); candidates need it") },
            files = files,
            durationSec = durationSec,
        )
    }

    // When an LLM is configured, an id with no cached entry also counts as stale; without an LLM
    // nothing is ever stale.
    private fun isStale(
        d: Map<String, Discovery>,
        id: String,
    ): Boolean = llm != null && d[id]?.model == null
}
