package galvinix.core.group

import galvinix.core.model.BookUnit
import galvinix.core.model.Excluded
import galvinix.core.model.FileEntry
import galvinix.core.model.FileKind
import galvinix.core.model.Grouping
import galvinix.core.model.Snapshot

/**
 * Pure transformation: Snapshot → Grouping. Performs no I/O. Covers exclusion, unit
 * construction, the multi-book rule, and deterministic ordering.
 */
object Grouper {

    fun group(snapshot: Snapshot): Grouping {
        val excluded = mutableListOf<Excluded>()
        val files = snapshot.files

        // --- 1. Exclusion of cover galleries / app data (per-path reason tracking) ---
        val nomediaDirs = files.filter { it.name == ".nomedia" }.map { it.dir }.toSet()
        val excludedPrefix = LinkedHashMap<String, Excluded>() // prefix → its exclusion record
        val live = mutableListOf<FileEntry>()
        val excludedCounts = HashMap<String, Int>()

        for (f in files) {
            // Only the shallowest excluded prefix is recorded and counted, so a hidden folder
            // inside a .nomedia folder adds nothing of its own.
            val under = excludedUnder(nomediaDirs, excludedPrefix, f.dir)
            if (under != null) {
                excludedCounts[under] = (excludedCounts[under] ?: 0) + 1
                continue
            }
            // Hidden files in live folders, including the .nomedia marker itself, are dropped
            // without an exclusion record.
            if (f.name.startsWith(".")) continue // .nomedia / hidden files themselves
            live += f
        }
        for (ex in excludedPrefix.values) {
            // The count is filled in after the walk because excludedPrefix only holds the first
            // record created for each prefix, and that record starts with no count.
            excluded += ex.copy(fileCount = excludedCounts[ex.path] ?: 0)
        }

        // --- 2. Unit construction ---
        // A folder is a candidate unit only if it contains audio. Disc subfolders fold into their
        // book folder; audio files lying directly in the root become single-file units.
        val audioByUnit = LinkedHashMap<String, MutableList<FileEntry>>()
        val rootSingles = mutableListOf<FileEntry>()
        for (f in live) {
            if (f.kind != FileKind.AUDIO) continue
            // Root-level audio uses relPath as its id and "" as its dir. It never enters unitDirs,
            // so no non-audio file is attached to it.
            if (f.dir.isEmpty()) rootSingles += f
            else audioByUnit.getOrPut(unitDirFor(f.dir)) { mutableListOf() } += f
        }
        val unitDirs = audioByUnit.keys.toList()

        val othersByUnit = HashMap<String, MutableList<FileEntry>>()
        val orphanOthers = mutableListOf<FileEntry>()
        for (f in live) {
            if (f.kind == FileKind.AUDIO) continue
            // Nested units can both match, so the longest match wins. For example, a cover in
            // "A/B/art" with units "A" and "A/B" goes to "A/B".
            val owner = unitDirs
                .filter { f.dir == it || f.dir.startsWith("$it/") }
                .maxByOrNull { it.length } // most specific
            if (owner != null) othersByUnit.getOrPut(owner) { mutableListOf() } += f
            else orphanOthers += f
        }

        val units = mutableListOf<BookUnit>()
        for (f in rootSingles) {
            units += BookUnit(f.relPath, "", true, listOf(f), emptyList(), emptyList())
        }
        for ((dir, audioFiles) in audioByUnit) {
            units += split(
                dir = dir,
                ancestors = dir.split("/").dropLast(1),
                audio = TrackOrder.sort(audioFiles),
                others = othersByUnit[dir] ?: emptyList(),
            )
        }

        // --- 3. Non-audio files outside any unit ---
        // Walk every prefix of the file's folder: the first prefix with no unit anywhere beneath it
        // is reported (ebook-only / no-audio). If every prefix has a unit beneath it, the file sits
        // in an author/series folder and is listed as a stray file of that folder.
        val reported = LinkedHashMap<String, MutableList<FileEntry>>()
        val looseInGrouping = LinkedHashMap<String, MutableList<FileEntry>>()
        for (f in orphanOthers) {
            if (f.dir.isEmpty()) {
                excluded += Excluded(f.relPath, "loose non-audio file in the root", "loose-file", 1)
                continue
            }
            val segs = f.dir.split("/")
            var groupingBeneath = true
            var report = f.dir
            for (i in segs.indices) {
                val prefix = segs.subList(0, i + 1).joinToString("/")
                // A prefix counts as having a unit if it is that unit's folder or an ancestor of
                // it. The "/" suffix stops "A/Bo" from matching "A/Book".
                val hasUnit = unitDirs.any { it == prefix || it.startsWith("$prefix/") }
                if (!hasUnit) {
                    report = prefix
                    groupingBeneath = false
                    break
                }
            }
            // If no prefix lacks a unit, report stays f.dir, so each loose file is keyed by its
            // own folder.
            if (groupingBeneath) looseInGrouping.getOrPut(report) { mutableListOf() } += f else reported.getOrPut(report) { mutableListOf() } += f
        }
        // skipped (in-grouping) leftovers → one per distinct folder, explaining the stray ext(s)
        for ((path, fs) in looseInGrouping) {
            val exts = fs.map { it.extension }.distinct().joinToString(", ")
            excluded += Excluded(
                path,
                "stray files ($exts) in an author/series folder whose books are listed separately",
                "loose-in-grouping",
                fs.size,
            )
        }
        // reported leftovers → nearest-folder entries
        for ((path, fs) in reported) {
            val ebooks = fs.count { it.kind == FileKind.EBOOK }
            excluded += if (ebooks > 0) {
                Excluded(path, "ebook only ($ebooks ebook file${if (ebooks > 1) "s" else ""}), no audio", "ebook-only", fs.size)
            } else {
                val exts = fs.map { it.extension }.distinct().joinToString(", ")
                Excluded(path, "no audio files ($exts)", "no-audio", fs.size)
            }
        }

        // Sorting ignores case so the order does not depend on the filesystem walk. Ties keep
        // insertion order.
        return Grouping(
            units.sortedBy { it.id.lowercase() },
            excluded.sortedBy { it.path.lowercase() },
        )
    }

    /**
     * Multi-book rule. Splits a single audio folder into several units when its content clearly
     * holds more than one book:
     *  1. if at least two files are complete+chaptered and all of them carry distinct, non-empty
     *     album tags, each is its own book (remaining files form one more unit);
     *  2. otherwise, if at least two non-empty albums are each substantial (≥2 files or 1h+),
     *     split one book per album (files of the other albums fold into the largest).
     * Anything else stays one aggregated unit.
     */
    private fun split(dir: String, ancestors: List<String>, audio: List<FileEntry>, others: List<FileEntry>): List<BookUnit> {
        if (audio.size < 2) {
            // This covers zero or one file. An empty list cannot occur from group, because keys
            // exist only for audio files.
            return listOf(BookUnit(dir, dir, audio.size == 1, audio, others, ancestors))
        }

        // Rule 1: one complete + chaptered file per distinctly-tagged book.
        val complete = audio.filter { f ->
            f.audio?.let { a -> (a.durationSec ?: 0.0) >= COMPLETE_BOOK_MIN_SEC && a.chapters.size >= COMPLETE_BOOK_MIN_CHAPTERS } ?: false
        }
        // Blank or missing album tags count as "", which fails the non-empty check. Any repeated
        // album also fails, so two parts of one tagged book never split.
        val allDistinct = complete.map { it.audio?.tags?.get("album")?.trim() ?: "" }.let { a -> a.all { it.isNotEmpty() } && a.distinct().size == complete.size }
        if (complete.size >= 2 && allDistinct) {
            val units = complete.map { BookUnit(it.relPath, dir, true, listOf(it), others, ancestors, dir) }
            val rest = audio - complete.toSet()
            // Units made by a split carry dir as their last argument. The leftover files keep the
            // plain dir as their id, while each complete file uses its relPath.
            return units + listOfNotNull(if (rest.isNotEmpty()) BookUnit(dir, dir, rest.size == 1, rest, others, ancestors, dir) else null)
        }

        // Rule 2: ≥2 distinct albums that are each "substantial".
        val byAlbum = audio.groupBy { it.audio?.tags?.get("album")?.trim() ?: "" }
        val strong = byAlbum.filter { (album, fs) ->
            album.isNotEmpty() && (fs.size >= ALBUM_SPLIT_MIN_FILES || fs.sumOf { it.audio?.durationSec ?: 0.0 } >= ALBUM_SPLIT_MIN_SEC)
        }
        if (strong.size >= 2) {
            // If album sizes tie, maxBy keeps the first album in groupBy order, which follows
            // track order, so the result stays deterministic.
            val largest = strong.maxBy { it.value.size }.key
            return strong.map { (album, fs) ->
                val merged = if (album == largest) fs + byAlbum.filterKeys { it !in strong }.values.flatten() else fs
                // The id appends the trimmed album to dir, so two strong albums always yield
                // distinct ids.
                BookUnit("$dir#$album", dir, merged.size == 1, TrackOrder.sort(merged), others, ancestors, dir)
            }
        }
        // When neither rule splits, the aggregate has at least two files, so its single-file flag
        // is always false.
        return listOf(BookUnit(dir, dir, false, audio, others, ancestors))
    }

    /** Returns the excluded path (cover-gallery / app-data root) if `dir` sits under one, else null. */
    private fun excludedUnder(
        nomediaDirs: Set<String>,
        excludedPrefix: LinkedHashMap<String, Excluded>,
        dir: String,
    ): String? {
        if (dir.isEmpty()) return null
        val segs = dir.split("/")
        for (i in segs.indices) {
            val prefix = segs.subList(0, i + 1).joinToString("/")
            val seg = segs[i]
            val kind = when {
                seg.startsWith(".") -> "hidden"
                seg.startsWith("!") -> "bang"
                // "@eaDir" gets the same "bang" kind, so it shares the '!' reason text and is
                // grouped with those folders in the report.
                seg == "@eaDir" -> "bang"
                prefix in nomediaDirs -> "nomedia"
                else -> null
            }
            if (kind != null) {
                excludedPrefix.getOrPut(prefix) {
                    val reason = when (kind) {
                        "hidden" -> "folder name starts with '.' (app data, not a book)"
                        "bang" -> "folder name starts with '!' or is @eaDir (app data, not a book)"
                        else -> "folder contains a .nomedia marker"
                    }
                    Excluded(prefix, reason, kind)
                }
                return prefix
            }
        }
        return null
    }

    /**
     * A book's unit is the "book folder". Disc/CD/part subdirectories (`CD1/`, `Disk2/`,
     * `Part 1/`, …) are climbed so all of the book's discs belong to ONE unit, not one unit
     * per disc folder.
     */
    private fun unitDirFor(dir: String): String {
        if (dir.isEmpty()) return ""
        var chosen = dir
        while (true) {
            val last = chosen.substringAfterLast('/')
            val parent = if (chosen.contains('/')) chosen.substringBeforeLast('/') else ""
            // A disc folder directly in the root is never climbed, since that would leave its
            // audio with an empty unit dir. For example, "Author/Book/CD 2/Part 1" climbs to
            // "Author/Book", but "CD1" alone stays "CD1".
            if (parent.isEmpty() || !FOLD_DIR.matches(last)) break
            chosen = parent
        }
        return chosen
    }

    // "CD 1" / "Disk2" / "Disc 3" / "Part 1" / "Część 2" / "Czesc 2" / "Cz.1"
    private val FOLD_DIR =
        Regex("^(cd|dis[ck]|part|cz\u0119\u015b\u0107|czesc|cz\\.?)\\s*\\d{1,3}$", RegexOption.IGNORE_CASE)

    // A "complete book" file: long enough AND carries a real chapter structure.
    private const val COMPLETE_BOOK_MIN_SEC = 10_800.0 // 3h
    private const val COMPLETE_BOOK_MIN_CHAPTERS = 3

    // Album-split thresholds.
    private const val ALBUM_SPLIT_MIN_FILES = 2
    private const val ALBUM_SPLIT_MIN_SEC = 3_600.0 // 1h
}
