package galvinix.core

import galvinix.core.model.AudioInfo
import galvinix.core.model.Chapter
import galvinix.core.model.FileEntry
import galvinix.core.model.FileKinds
import galvinix.core.model.Snapshot

/** Builders for the snapshots that the tests hand to the library, as a caller's scan would. */
object TestFiles {
    /**
     * The file kind comes from relPath through FileKinds.of, as a real scan would set it. Only
     * path, tags, duration and chapters vary between tests.
     */
    fun audio(
        relPath: String,
        tags: Map<String, String> = emptyMap(),
        durationSec: Double = 1800.0,
        chapters: List<Chapter> = emptyList(),
    ) = FileEntry(relPath, 1000, 0, FileKinds.of(relPath), AudioInfo(durationSec, 64000, "aac", tags, chapters))

    /** Any non-audio file; [text] is the sidecar's content when the scan read it. */
    fun file(relPath: String, text: String? = null) = FileEntry(relPath, 100, 0, FileKinds.of(relPath), text = text)

    /**
     * Root and scan time are fixed, so results never depend on where or when the tests run.
     */
    fun snapshot(vararg files: FileEntry) = Snapshot("/books", "2026-01-01T00:00:00Z", files.toList())
}
