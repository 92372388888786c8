/*
 * Turns an EvidencePack into labelled text lines for an LLM prompt. The folder, runtime and
 * offline-guess lines are always written, other sections only when their data is non-empty, and
 * the final trailing newline is trimmed.
 */
package galvinix.core.discover.llm

import galvinix.core.discover.EvidencePack
import java.util.Locale

/** Renders the evidence pack as the lines an LLM reads. */
object PackText {
    fun render(p: EvidencePack): String = buildString {
        appendLine("Folder: \"${p.folder}\"" + if (p.ancestors.isNotEmpty()) "  (inside: ${p.ancestors.joinToString(" / ")})" else "")
        appendLine("Runtime: ${hours(p.durationSec)}, ${p.fileCount} files")
        if (p.fileNames.isNotEmpty()) {
            // When the pack holds fewer names than fileCount, the rest are summarised, so 12 files
            // with 10 names end in "… (2 more)".
            appendLine("Files: " + p.fileNames.joinToString(" | ") +
                if (p.fileCount > p.fileNames.size) " | … (${p.fileCount - p.fileNames.size} more)" else "")
        }
        if (p.otherFiles.isNotEmpty()) {
            appendLine("Other files: " + p.otherFiles.joinToString(" | "))
        }
        if (p.tags.isNotEmpty()) {
            appendLine("Tags: " + p.tags.entries.joinToString(" | ") { "${it.key}: ${it.value}" })
        }
        if (p.chapterTitles.isNotEmpty()) {
            appendLine("Chapters: " + p.chapterTitles.joinToString(" | "))
        }
        // Missing guesses read "none" for title and authors, while a null series is left out
        // entirely.
        appendLine(
            "Offline engine: title guess ${p.offlineTitle?.let { "\"$it\"" } ?: "none"}" +
                ", author guess ${p.offlineAuthors.ifEmpty { listOf("none") }.joinToString(", ")}" +
                (p.offlineSeries?.let { ", series \"$it\"" } ?: "") +
                ", offline language guess: ${p.language ?: "unknown"}",
        )
        if (p.flags.isNotEmpty()) {
            appendLine("Offline engine said: ${p.flags.joinToString("; ")}")
        }
    }.trimEnd()

    /**
     * Locale.ROOT keeps a dot decimal separator, so 5400 seconds renders as "1.5 h".
     */
    fun hours(sec: Double): String = String.format(Locale.ROOT, "%.1f h", sec / 3600)
}
